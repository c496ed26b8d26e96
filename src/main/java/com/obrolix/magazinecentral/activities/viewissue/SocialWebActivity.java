/*
 * Runs an in-app browser sign-in for Twitter, Tumblr or LinkedIn and saves the resulting
 * credentials to shared preferences. onCreate picks the network from the intent's socialType
 * ordinal. It builds the authorization URL, from an OAuth 1.0a request token for Twitter and
 * Tumblr or a random state value for LinkedIn. It loads that URL unless the matching preferences
 * already record isLogged. CustomWebClient watches each navigation for the provider's callback
 * URL: for OAuth 1.0a it swaps the verifier for an access token on the spot, while for LinkedIn it
 * hands the code to two chained Volley requests. The success paths write the tokens and isLogged
 * to the preferences file named after the provider's API class, set RESULT_OK and finish.
 */
package com.obrolix.magazinecentral.activities.viewissue;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.scribejava.apis.LinkedInApi;
import com.github.scribejava.apis.TumblrApi;
import com.github.scribejava.apis.TwitterApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.google.gson.Gson;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.MyApplication;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.forlinkedintesting.AccessTokenResponseBean;
import com.obrolix.magazinecentral.forlinkedintesting.UserData;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocialWebActivity extends Activity {

    WebView webView = null;
    /**
     * The service and request token are built in onCreate and reused by the web client, because
     * the access-token exchange must go through the same OAuth 1.0a service and request token that
     * produced the authorization URL.
     */
    OAuth10aService service = null;
    OAuth1RequestToken requestToken = null;
    public String apiKey = null;
    public String apiSecret = null;
    /**
     * Name of the preferences file for the chosen network, which is the fully qualified name of
     * its scribejava API class; it both gates the login in onCreate and receives the saved tokens.
     */
    public String sharedPreferencesKey = null;
    /**
     * Set only when the switch recognizes the network; the web client compares it to decide which
     * callback a URL belongs to.
     */
    Constants.SocialType socialType = null;
    ProgressBar progressBar = null;
    /**
     * Random value sent as the LinkedIn state parameter and checked against the redirect, so a
     * code that does not come back with it is refused.
     */
    private String linkedinState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_web);

        try {
            Context context = MyApplication.getAppContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            getWindow().setGravity(Gravity.CENTER);

            // Allowing all thread operations lets getRequestToken and getAccessToken, which make
            // blocking network calls, run here on the main thread.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            Intent intent = getIntent();
            apiKey = intent.getStringExtra("apiKey");
            apiSecret = intent.getStringExtra("apiSecret");

            String authUrl = null;
            // The extra is an ordinal into SocialType, so a missing extra selects ordinal 0. An
            // index past the last constant throws and lands in the outer catch, leaving nothing
            // loaded.
            Constants.SocialType requestedType = Constants.SocialType.values()[intent.getIntExtra("socialType",0)];
            switch (requestedType){
                case twitter:
                    service = new ServiceBuilder(getResources().getString(R.string.twitter_api_key))
                            .apiSecret(getResources().getString(R.string.twitter_api_secret))//apiSecret
                            .callback("http://twitter/open")
                            .build(TwitterApi.instance());
                    // Fetching the request token is a network round trip; the token is kept so the
                    // verifier returned on the callback can be exchanged against it.
                    requestToken = service.getRequestToken();
                    authUrl = service.getAuthorizationUrl(requestToken);
                    sharedPreferencesKey = TwitterApi.class.getName();
                    socialType = Constants.SocialType.twitter;
                    break;
                case tumblr:
                    service = new ServiceBuilder(getResources().getString(R.string.tumblr_api_key))
                            .apiSecret(getResources().getString(R.string.tumblr_api_secret))
                            .callback("tumblr:open")
                            .build(TumblrApi.instance());
                    requestToken = service.getRequestToken();
                    authUrl = service.getAuthorizationUrl(requestToken);
                    sharedPreferencesKey = TumblrApi.class.getName();
                    socialType = Constants.SocialType.tumblr;
                    break;
                case linkedin:
                    try {
                        sharedPreferencesKey = LinkedInApi.class.getName();
                        socialType = Constants.SocialType.linkedin;
                        // Linkedin Login
                        linkedinState = new BigInteger(130, new SecureRandom()).toString(32);
                        // LinkedIn uses an OAuth 2 authorization-code flow rather than a
                        // scribejava service, so the URL is assembled by hand; the redirect_uri
                        // here must match the one sent again with the token request.
                        authUrl = String.format("https://www.linkedin.com/uas/oauth2/"
                                        + "authorization?response_type=code&client_id=%s&redirect_uri=%s&state=%s&scope="
                                        + "w_member_social r_emailaddress r_liteprofile", getResources().getString(R.string.linkedin_api_key), "http://www.magazinecentral/redirecturi/", linkedinState);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }

            // Preferences are read only to skip the web view when the network is already linked;
            // in that case nothing loads and the screen just waits for onDone.
            SharedPreferences pref = getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
            if(!(pref.getBoolean("isLogged", false))) {
                progressBar = ((ProgressBar) findViewById(R.id.progressBar));
                progressBar.animate();
                webView = (WebView) findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                // The client must be attached before loadUrl so that the provider's callback
                // redirect is caught by it rather than loaded.
                webView.setWebViewClient(new CustomWebClient());
                webView.loadUrl(authUrl);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Leaving by hand reports RESULT_CANCELED, whatever state the login reached.
     */
    public void onDone(View view){
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Watches navigations inside the login page; the API-level overloads forward to the String
     * forms, so one code path serves every Android version.
     */
    public class CustomWebClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        /**
         * Returns whatever the base client returns, so no resource is replaced.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each navigation shows the progress bar again, and onPageFinished hides it once the
            // page is done.
            if(!progressBar.isShown()) {
                progressBar.animate();
                progressBar.setVisibility(View.VISIBLE);
            }

            // Tumblr's callback uses the custom scheme set in onCreate, so a URL starting with
            // tumblr is the return from authorization.
            if(socialType == Constants.SocialType.tumblr && url.startsWith("tumblr")){
                try {
                    // "tumblr:open?..." is an opaque URI, whose query Uri won't read; as
                    // "tumblr://open?..." it is hierarchical.
                    Uri uri = Uri.parse(url.replaceFirst("^tumblr:(?!//)", "tumblr://"));
                    uri.getQueryParameter("oauth_token");
                    String oathVerifier = uri.getQueryParameter("oauth_verifier");
                    // getAccessToken is a blocking call that trades the stored request token and
                    // the verifier for the access token and secret.
                    OAuth1AccessToken accessToken = service.getAccessToken(SocialWebActivity.this.requestToken, oathVerifier);
                    SharedPreferences pref = SocialWebActivity.this.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("ACCESS_TOKEN", accessToken.getToken());
                    editor.putString("ACCESS_SECRET", accessToken.getTokenSecret());

                    // A signed call to user/info fetches the account name; for example, a name of
                    // reader is stored as blogName reader.tumblr.com.
                    final OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.tumblr.com/v2/user/info");
                    service.signRequest(accessToken, request);

                    com.github.scribejava.core.model.Response response = service.execute(request);
                    JSONObject jObject = new JSONObject(response.getBody());
                    String myBlogURL = jObject.getJSONObject("response").getJSONObject("user").getString("name") + ".tumblr.com";
                    editor.putString("blogName", myBlogURL);
                    editor.putBoolean("isLogged", true);
                    // commit writes synchronously, so the values are stored before the activity
                    // finishes and the caller reads them.
                    editor.commit();
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                // The result stays at RESULT_CANCELED only for that exact callback string; any
                // other tumblr URL sets RESULT_OK.
                if(!url.equals("tumblr:open#_=_"))
                    setResult(RESULT_OK);

                // This branch does not return true, so after finishing it falls through to the
                // base client's answer.
                finish();
            }
            else if(socialType == Constants.SocialType.twitter && url.startsWith("http://twitter")){
                try{
                    Uri uri = Uri.parse(url);
                    uri.getQueryParameter("oauth_token");
                    String oathVerifier = uri.getQueryParameter("oauth_verifier");
                    OAuth1AccessToken accessToken = service.getAccessToken(SocialWebActivity.this.requestToken, oathVerifier);

                    // Credentials are saved and the activity closed only for the configured
                    // twitter/open callback; other URLs with this prefix are consumed without
                    // closing.
                    if(uri.toString().contains("twitter/open")) {
                        SharedPreferences pref = SocialWebActivity.this.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("ACCESS_TOKEN", accessToken.getToken());
                        editor.putString("ACCESS_SECRET", accessToken.getTokenSecret());
                        editor.putBoolean("isLogged", true);
                        editor.commit();

                        setResult(RESULT_OK);
                        SocialWebActivity.this.finish();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
            else if(url.contains("http://www.magazinecentral/redirecturi/")){
                if(url.contains("code")){
                    Uri redirectUri = Uri.parse(url);
                    String returnedState = redirectUri.getQueryParameter("state");
                    String returnedCode = redirectUri.getQueryParameter("code");
                    // A missing state, a state that differs from the one sent, or no code closes
                    // the activity without saving anything; for example, state abc returned when
                    // linkedinState is xyz is refused.
                    if (linkedinState == null || !linkedinState.equals(returnedState) || returnedCode == null) {
                        finish();
                        return true;
                    }
                    // The code is percent-encoded because it is placed inside the query string of
                    // the token URL.
                    String secretCode = Uri.encode(returnedCode);
                    String accessTokenUrl = String.format("https://www.linkedin.com/oauth/v2/"
                                    + "accessToken?grant_type=%s&code=%s&redirect_uri=%s&client_id=%s&client_secret=%s",
                            "authorization_code",secretCode,"http://www.magazinecentral/redirecturi/",
                            getResources().getString(R.string.linkedin_api_key), getResources().getString(R.string.linkedin_api_secret));
                    // The exchange continues asynchronously; returning true keeps the WebView from
                    // loading the redirect address itself.
                    fetchJsonResultFromLinkedinServer(accessTokenUrl);
                    return true;
                }
                else{
                    // A redirect without a code, such as an error response, closes the activity
                    // without setting a result.
                    finish();
                }
            }

            // Any URL not matched above loads normally in the WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (url.contains("verifier")) {
                // The URL carries the OAuth verifier, so only its arrival is logged
                Log.d(SocialWebActivity.class.getSimpleName(), "OAuth verifier received");
            }
            // An exact match on LinkedIn's cancel redirect closes the screen as soon as that page
            // starts loading.
            switch (url) {
                case "http://www.magazinecentral/redirecturi/?error=user_cancelled_login&error_description=The+user+cancelled+LinkedIn+login":
                    finish();
                    break;
            }
            super.onPageStarted(view, url, favicon);

        }

        public void onPageFinished(WebView view, String url) {
            // Hides the bar that shouldOverrideUrlLoading showed, so it is visible only while a
            // page loads.
            if(progressBar.isShown()){
                progressBar.clearAnimation();
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (url.contains("verifier")) {
                Log.d(SocialWebActivity.class.getSimpleName(), "OAuth verifier received");
            }
            super.onPageFinished(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError rerror) {
            // Converts the request-based error callback into the older four-argument form, so both
            // report through one method.
            onReceivedError(view, rerror.getErrorCode(), rerror.getDescription().toString(), request.getUrl().toString());
        }
    }

    /**
     * Sends the token request as a POST with its parameters already in the URL. The parsed access
     * token goes straight to getUrnIdOfOwnerLinkedin, so the profile lookup only starts once the
     * token is known.
     */
    public void fetchJsonResultFromLinkedinServer(String url){
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        AccessTokenResponseBean accessTokenResponseBean = new Gson().fromJson(response.toString(), AccessTokenResponseBean.class);
                        getUrnIdOfOwnerLinkedin(accessTokenResponseBean.getAccessToken());
                    }
                }, new Response.ErrorListener() {
            // Nothing is done on error, so a failed exchange leaves the activity open until the
            // user leaves it.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // OAuth 2 token endpoints take form-encoded requests, which this header declares.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // A new request queue is created for each call and the request is added to it; Volley
        // delivers the callbacks on the main thread.
        Volley.newRequestQueue(this).add(request_json);
    }

    /**
     * Looks up the member with the access token sent as a Bearer header. It then stores the token,
     * the member id as URN_ID and isLogged in the LinkedIn preferences file before returning
     * RESULT_OK.
     */
    public void getUrnIdOfOwnerLinkedin(final String AuthToken){
        JsonObjectRequest request_json = new JsonObjectRequest(Request.Method.GET, "https://api.linkedin.com/v2/me", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Gson maps the profile JSON onto UserData, whose id becomes the stored
                        // URN_ID.
                        UserData userData = new Gson().fromJson(response.toString(), UserData.class);

                        SharedPreferences pref = SocialWebActivity.this.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("ACCESS_TOKEN",AuthToken);
                        editor.putString("URN_ID",userData.getId() );
                        editor.putBoolean("isLogged", true);
                        editor.commit();

                        setResult(RESULT_OK);
                        SocialWebActivity.this.finish();
                    }
                }, new Response.ErrorListener() {
            // As with the token request, an error leaves the activity open with nothing saved.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer "+AuthToken);
                return params;
            }
        };

        Volley.newRequestQueue(this).add(request_json);
    }
}
