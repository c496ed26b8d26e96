/*
 * Shares a post to Twitter, Tumblr or LinkedIn as a background task. doInBackground first checks
 * the kept sign-in: without one it returns null, and onPostExecute turns that into a sign-in
 * request carrying the network's key and secret. With one, post sends the message and either the
 * image bytes or the link, and the true or false result reaches the interface. The public post
 * methods reuse the fields given to the constructor, so they must be called on that same instance
 * after sign-in. Each step reads the sign-in fresh from preferences instead of holding it in a
 * field.
 */
package com.obrolix.magazinecentral.asynctasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.github.scribejava.apis.LinkedInApi;
import com.github.scribejava.apis.TumblrApi;
import com.github.scribejava.apis.TwitterApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.httpclient.jdk.JDKHttpClient;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.viewissue.SocialWebActivity;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.interfaces.SocialInterface;
import com.obrolix.magazinecentral.util.MCSharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the message of PostMessageActivity to Twitter, Tumblr or LinkedIn, with the clip image
 * (imagePath) for an image share or the issue link (longUrl, titled by name) for a link share.
 * It uses the sign-in that SocialWebActivity keeps in the preferences file named after the
 * network's scribejava API class. Without one it asks for a sign-in through SocialInterface.login;
 * a post's outcome goes to SocialInterface.updateStatus, and any failure to reach the network is
 * reported as false.
 */
public class SocialClass extends AsyncTask<Void, Void, Boolean> {

    private Constants.SocialType socialType;
    /**
     * Supplies postMessage, imagePath, longUrl and name; post reads these keys on every attempt,
     * so the values must be present before it runs.
     */
    private ContentValues contentValues;
    /**
     * Only ShareType.image makes post read the image file; every other value sends the link
     * instead.
     */
    private Constants.ShareType shareType;
    private SocialInterface socialInterface;
    private Context context;

    public SocialClass(Constants.SocialType socialType, ContentValues contentValues, Constants.ShareType shareType,
                       SocialInterface socialInterface, Context context) {
        this.socialType = socialType;
        this.contentValues = contentValues;
        this.shareType = shareType;
        this.socialInterface = socialInterface;
        this.context = context;
    }

    /**
     * Posts when a sign-in is kept. Null means the user must sign in first.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        // The null return keeps "not signed in" apart from "post failed", and onPostExecute relies
        // on that difference.
        if (!signIn(socialType).getBoolean("isLogged")) {
            return null;
        }
        return post(socialType);
    }

    @Override
    protected void onPostExecute(Boolean isPosted) {
        // A non-null value, true or false, is a finished attempt; only null leads to the sign-in
        // intent below.
        if (isPosted != null) {
            socialInterface.updateStatus(isPosted);
            return;
        }
        Intent intent = new Intent(context, SocialWebActivity.class);
        // The enum is passed by its ordinal, so the receiver has to map the int back using the
        // same constant order.
        intent.putExtra("socialType", socialType.ordinal());
        intent.putExtra("apiKey", context.getString(apiKeyId(socialType)));
        intent.putExtra("apiSecret", context.getString(apiSecretId(socialType)));
        socialInterface.login(intent);
    }

    /**
     * The next three are called on the main thread once SocialWebActivity returns; the network
     * calls there are allowed by the thread policy SocialWebActivity set.
     */
    public void postToTwitter() {
        socialInterface.updateStatus(post(Constants.SocialType.twitter));
    }

    public void postToTumblr() {
        socialInterface.updateStatus(post(Constants.SocialType.tumblr));
    }

    public void shareAPostInLinkedin() {
        socialInterface.updateStatus(post(Constants.SocialType.linkedin));
    }

    /**
     * LinkedIn goes through plain bearer-token HTTP calls, while Twitter and Tumblr build a new
     * OAuth 1.0a service for each call. Any exception is caught and becomes false. That covers an
     * unreadable image path, a response body that is not the expected JSON, and a network error.
     */
    private boolean post(Constants.SocialType type) {
        try {
            MCSharedPreferences signIn = signIn(type);
            String message = contentValues.getAsString("postMessage");
            // A missing or unreadable imagePath makes readFile throw, so an image share then
            // reports false without sending anything.
            byte[] image = shareType == Constants.ShareType.image ? readFile(contentValues.getAsString("imagePath")) : null;
            String link = contentValues.getAsString("longUrl");
            if (type == Constants.SocialType.linkedin) {
                // The author URN joins the kept id to a fixed prefix; an id of abc gives
                // urn:li:person:abc.
                return shareInLinkedin(signIn.getString("ACCESS_TOKEN"), "urn:li:person:" + signIn.getString("URN_ID"), message, image, link);
            }
            // LinkedIn has already returned above, so every type other than twitter that reaches
            // this line is treated as Tumblr.
            DefaultApi10a api = type == Constants.SocialType.twitter ? TwitterApi.instance() : TumblrApi.instance();
            OAuth10aService service = new ServiceBuilder(context.getString(apiKeyId(type)))
                    .apiSecret(context.getString(apiSecretId(type)))
                    .build(api);
            // Signing needs both the token and its secret from the same sign-in.
            OAuth1AccessToken accessToken = new OAuth1AccessToken(signIn.getString("ACCESS_TOKEN"), signIn.getString("ACCESS_SECRET"));
            OAuthRequest request;
            if (type == Constants.SocialType.twitter) {
                request = new OAuthRequest(Verb.POST, "https://api.twitter.com/1.1/statuses/update.json");
                if (image != null) {
                    // The image is uploaded first; the tweet then carries its media id.
                    OAuthRequest upload = new OAuthRequest(Verb.POST, "https://upload.twitter.com/1.1/media/upload.json");
                    upload.initMultipartPayload();
                    upload.addFileByteArrayBodyPartPayloadInMultipartPayload(image, "media", "clip.jpeg");
                    Response uploaded = execute(service, accessToken, upload);
                    // A failed upload ends the share before any tweet is sent, so a tweet never
                    // goes out without its image.
                    if (!uploaded.isSuccessful()) {
                        return false;
                    }
                    request.addBodyParameter("status", message);
                    // The media id is read as a string from the upload reply; if that field is
                    // missing, the JSON call throws and post returns false.
                    request.addBodyParameter("media_ids", new JSONObject(uploaded.getBody()).getString("media_id_string"));
                } else {
                    // A link tweet adds the link after one space, so "New issue" becomes "New
                    // issue " followed by the URL.
                    request.addBodyParameter("status", message + " " + link);
                }
            } else {
                // The target blog comes from the kept sign-in and forms part of the URL path.
                request = new OAuthRequest(Verb.POST, "https://api.tumblr.com/v2/blog/" + signIn.getString("blogName") + "/post");
                if (image != null) {
                    // Multipart fields stay out of the OAuth signature.
                    request.initMultipartPayload();
                    request.addFileByteArrayBodyPartPayloadInMultipartPayload("photo".getBytes("UTF-8"), "type");
                    request.addFileByteArrayBodyPartPayloadInMultipartPayload(message.getBytes("UTF-8"), "caption");
                    request.addFileByteArrayBodyPartPayloadInMultipartPayload(image, "data", "clip.jpeg");
                } else {
                    // Unlike the multipart branch, these form parameters are included in what
                    // signRequest signs, so they must all be added before execute.
                    request.addBodyParameter("type", "link");
                    request.addBodyParameter("url", link);
                    request.addBodyParameter("title", contentValues.getAsString("name"));
                    request.addBodyParameter("description", message);
                }
            }
            // Signing happens inside execute, after every parameter has been added, so the
            // signature covers the finished request.
            return execute(service, accessToken, request).isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Signing must come before sending; a request sent unsigned would lack its OAuth Authorization
     * header.
     */
    private Response execute(OAuth10aService service, OAuth1AccessToken accessToken, OAuthRequest request) throws Exception {
        service.signRequest(accessToken, request);
        return service.execute(request);
    }

    /**
     * Shares a UGC post as the member; an image is registered and uploaded first.
     */
    private boolean shareInLinkedin(String token, String owner, String message, byte[] image, String link) throws Exception {
        // This one media entry ends up holding either an uploaded asset URN or the original link,
        // depending on the branch below.
        JSONObject media = new JSONObject().put("status", "READY");
        if (image != null) {
            JSONObject register = new JSONObject().put("registerUploadRequest", new JSONObject()
                    .put("recipes", new JSONArray().put("urn:li:digitalmediaRecipe:feedshare-image"))
                    .put("owner", owner)
                    .put("serviceRelationships", new JSONArray().put(new JSONObject()
                            .put("relationshipType", "OWNER").put("identifier", "urn:li:userGeneratedContent"))));
            Response registered = sendToLinkedin(Verb.POST, "https://api.linkedin.com/v2/assets?action=registerUpload",
                    token, "application/json", register.toString().getBytes("UTF-8"));
            if (!registered.isSuccessful()) {
                return false;
            }
            // The registration reply gives both the address for the upload and the asset URN that
            // the post later references.
            JSONObject value = new JSONObject(registered.getBody()).getJSONObject("value");
            String uploadUrl = value.getJSONObject("uploadMechanism")
                    .getJSONObject("com.linkedin.digitalmedia.uploading.MediaUploadHttpRequest").getString("uploadUrl");
            // The raw image bytes are sent with PUT to the URL returned above, using the same
            // bearer token and headers.
            if (!sendToLinkedin(Verb.PUT, uploadUrl, token, "application/octet-stream", image).isSuccessful()) {
                return false;
            }
            media.put("media", value.getString("asset"));
        } else {
            media.put("originalUrl", link);
        }
        // The media category must match what the media entry holds: IMAGE for an uploaded asset
        // and ARTICLE for an originalUrl.
        JSONObject shareContent = new JSONObject()
                .put("shareCommentary", new JSONObject().put("text", message))
                .put("shareMediaCategory", image != null ? "IMAGE" : "ARTICLE")
                .put("media", new JSONArray().put(media));
        JSONObject share = new JSONObject()
                .put("author", owner)
                .put("lifecycleState", "PUBLISHED")
                .put("specificContent", new JSONObject().put("com.linkedin.ugc.ShareContent", shareContent))
                .put("visibility", new JSONObject().put("com.linkedin.ugc.MemberNetworkVisibility", "PUBLIC"));
        return sendToLinkedin(Verb.POST, "https://api.linkedin.com/v2/ugcPosts", token, "application/json",
                share.toString().getBytes("UTF-8")).isSuccessful();
    }

    /**
     * A new JDK client is made for each call with no user agent. Every LinkedIn request carries
     * the bearer token, the Rest.li protocol header and the given content type.
     */
    private Response sendToLinkedin(Verb verb, String url, String token, String contentType, byte[] body) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("X-Restli-Protocol-Version", "2.0.0");
        headers.put("Content-Type", contentType);
        return new JDKHttpClient().execute(null, headers, verb, url, body);
    }

    private byte[] readFile(String path) throws Exception {
        File file = new File(path);
        // The array is sized to the file's length before reading, and readFully then has to fill
        // all of it.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            // The stream is closed even when readFully throws, and the exception still reaches
            // post, which turns it into false.
            in.close();
        }
        return bytes;
    }

    /**
     * The sign-in SocialWebActivity keeps, in the preferences named after the network's API class.
     */
    private MCSharedPreferences signIn(Constants.SocialType type) {
        // Any type that is not twitter or tumblr maps to LinkedIn. The preferences name is the
        // class's full name, such as com.github.scribejava.apis.TwitterApi.
        Class api = type == Constants.SocialType.twitter ? TwitterApi.class
                : type == Constants.SocialType.tumblr ? TumblrApi.class : LinkedInApi.class;
        return new MCSharedPreferences(context, api.getName());
    }

    private int apiKeyId(Constants.SocialType type) {
        // Uses the same fallthrough as signIn: any type other than twitter or tumblr gets the
        // LinkedIn key resource.
        return type == Constants.SocialType.twitter ? R.string.twitter_api_key
                : type == Constants.SocialType.tumblr ? R.string.tumblr_api_key : R.string.linkedin_api_key;
    }

    private int apiSecretId(Constants.SocialType type) {
        // Mirrors apiKeyId, so a key and its secret always come from the same network.
        return type == Constants.SocialType.twitter ? R.string.twitter_api_secret
                : type == Constants.SocialType.tumblr ? R.string.tumblr_api_secret : R.string.linkedin_api_secret;
    }
}
