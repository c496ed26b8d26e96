// Stands in for the social networks' servers (Twitter, Tumblr, LinkedIn, the Pinterest API).
package com.obrolix.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the social networks' servers that the app's sign-in and posting code calls, which
 * can't be reached here: Twitter (api.twitter.com, upload.twitter.com), Tumblr (www.tumblr.com,
 * api.tumblr.com), LinkedIn (www.linkedin.com, api.linkedin.com) and the Pinterest API
 * (api.pinterest.com) that the PDKClient stand-in calls. Only the endpoints the code calls.
 * <p>
 * Sign-in: the OAuth 1.0a dance (request token, a sign-in page that signs the member in at once and
 * redirects to the callback the request token named, access token) and LinkedIn's OAuth 2 code and
 * token. Every token, verifier, code and id is made here, at random or by counting, and only those
 * made here are accepted; the consumer key, client id and redirect a token was asked with must come
 * back with it. OAuth signatures are not checked. The member is stubs/data/social.json's.
 * <p>
 * Posting: each post received is kept in POSTS, which tests in the same JVM read.
 */
public final class SocialServers {

    static final Set<String> HOSTS = Set.of("api.twitter.com", "upload.twitter.com", "www.tumblr.com", "api.tumblr.com",
            "www.linkedin.com", "api.linkedin.com", "api.pinterest.com");

    /**
     * One post a network received: a tweet, a Tumblr post, a LinkedIn share or a pin.
     */
    public static final class Post {
        public final String network;
        public final String id;
        public final String text;
        /** The link posted with it, or null. */
        public final String link;
        /** The image's address (a pin), or null. */
        public final String imageUrl;
        /** The image's bytes when they were sent, or null. */
        public final byte[] image;
        /** The Tumblr blog or the name of the Pinterest board it went to, or null. */
        public final String board;

        Post(String network, String text, String link, String imageUrl, byte[] image, String board) {
            this.network = network;
            this.id = String.valueOf(ids.incrementAndGet());
            this.text = text;
            this.link = link;
            this.imageUrl = imageUrl;
            this.image = image;
            this.board = board;
        }
    }

    /** Every post received, oldest first. */
    public static final List<Post> POSTS = new CopyOnWriteArrayList<>();

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong ids = new AtomicLong(1000);
    private static final Gson GSON = new Gson();
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** The member's name (Tumblr's user) and LinkedIn id, and the member's Pinterest boards, by id. */
    private static String member;
    private static final String MEMBER_ID = make().substring(0, 10);
    private static final Map<String, String> boards = new LinkedHashMap<>();

    /** OAuth 1.0a request tokens, each with its network, consumer key, callback and verifier. */
    private static final Map<String, Map<String, String>> requestTokens = new ConcurrentHashMap<>();
    /** Access tokens (OAuth 1.0a, LinkedIn and Pinterest), each with its network (and scope). */
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** LinkedIn codes, each with the client id and redirect it was given for. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Uploaded media (Twitter) and registered assets (LinkedIn), by id; empty until uploaded. */
    private static final Map<String, byte[]> media = new ConcurrentHashMap<>();

    private SocialServers() {
    }

    static synchronized StubServer.Response answer(String host, StubServer.Request request) throws IOException {
        if (member == null) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/social.json"))) {
                JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
                member = data.get("Member").getAsString();
                for (JsonElement board : data.getAsJsonArray("PinterestBoards")) {
                    boards.put(make().substring(0, 12), board.getAsString());
                }
            }
        }
        String network = host.substring(host.indexOf('.') + 1, host.lastIndexOf('.'));
        Map<String, String> oauth = oauthParameters(request);
        String path = request.path;
        if (path.startsWith("/oauth/") && !network.equals("linkedin") && !network.equals("pinterest")) {
            return signIn(network, path.substring(7), request, oauth);
        }
        switch (network + " " + request.method + " " + path) {
            case "linkedin GET /uas/oauth2/authorization":
                if (!"code".equals(request.query.get("response_type")) || request.query.get("redirect_uri") == null) {
                    return text(400, "error=invalid_request");
                }
                String code = make();
                codes.put(code, request.query.get("client_id") + " " + request.query.get("redirect_uri"));
                return redirect(request.query.get("redirect_uri"), "code=" + code + "&state=" + encode(request.query.get("state")));
            case "linkedin POST /oauth/v2/accessToken":
                String given = codes.remove(request.query.getOrDefault("code", ""));
                if (!"authorization_code".equals(request.query.get("grant_type"))
                        || given == null || !given.equals(request.query.get("client_id") + " " + request.query.get("redirect_uri"))) {
                    return json(400, "error", "invalid_grant");
                }
                return json(200, "access_token", grant("linkedin"), "expires_in", 5184000);
            case "pinterest POST /v1/oauth/token":
                // The PDKClient stand-in's sign-in without a screen: the member grants the scope
                // asked for at once.
                Map<String, String> asked = form(request.body);
                if (asked.get("client_id") == null || asked.get("scope") == null) {
                    return json(400, "error", "invalid_request");
                }
                return json(200, "access_token", grant("pinterest " + asked.get("scope")), "scope", asked.get("scope"));
        }
        String grant = accessTokens.get(oauth.containsKey("oauth_token") ? oauth.get("oauth_token")
                : request.headers.getOrDefault("Authorization", "").replaceFirst("^Bearer ", ""));
        if (grant == null || !grant.startsWith(network)) {
            return json(401, "error", "invalid or missing token");
        }
        switch (network + " " + request.method + " " + path) {
            case "twitter POST /1.1/media/upload.json":
                byte[] uploaded = multipart(request).get("media");
                if (uploaded == null) {
                    return json(400, "error", "no media");
                }
                String mediaId = String.valueOf(ids.incrementAndGet());
                media.put(mediaId, uploaded);
                return json(200, "media_id_string", mediaId);
            case "twitter POST /1.1/statuses/update.json":
                Map<String, String> tweet = form(request.body);
                byte[] image = tweet.containsKey("media_ids") ? media.remove(tweet.get("media_ids")) : null;
                if (tweet.get("status") == null || tweet.containsKey("media_ids") && image == null) {
                    return json(400, "error", "no status, or unknown media");
                }
                return json(200, "id_str", keep(new Post(network, tweet.get("status"), null, null, image, null)).id);
            case "tumblr GET /v2/user/info":
                JsonObject user = new JsonObject();
                user.addProperty("name", member);
                JsonObject info = new JsonObject();
                info.add("user", user);
                return json(200, "response", info);
            case "linkedin GET /v2/me":
                return json(200, "id", MEMBER_ID, "localizedFirstName", member);
            case "linkedin POST /v2/assets":
                JsonObject register = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8)).getAsJsonObject()
                        .getAsJsonObject("registerUploadRequest");
                if (!"registerUpload".equals(request.query.get("action")) || !register.get("owner").getAsString().equals("urn:li:person:" + MEMBER_ID)) {
                    return json(403, "error", "not the member's");
                }
                String asset = String.valueOf(ids.incrementAndGet());
                media.put(asset, new byte[0]);
                JsonObject upload = new JsonObject();
                upload.addProperty("uploadUrl", "https://api.linkedin.com/mediaUpload/" + asset);
                JsonObject mechanism = new JsonObject();
                mechanism.add("com.linkedin.digitalmedia.uploading.MediaUploadHttpRequest", upload);
                JsonObject value = new JsonObject();
                value.add("uploadMechanism", mechanism);
                value.addProperty("asset", "urn:li:digitalmediaAsset:" + asset);
                return json(200, "value", value);
            case "linkedin POST /v2/ugcPosts":
                return linkedinShare(JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8)).getAsJsonObject());
            case "pinterest GET /v1/me/boards/":
                if (!grant.contains("read_public")) {
                    return json(403, "error", "no read access");
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> board : boards.entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", board.getKey());
                    item.addProperty("name", board.getValue());
                    list.add(item);
                }
                return json(200, "data", list);
            case "pinterest POST /v1/pins/":
                Map<String, String> pin = form(request.body);
                if (!grant.contains("write_public") || !boards.containsKey(pin.getOrDefault("board", "")) || pin.get("image_url") == null) {
                    return json(400, "error", "no such board, no image or no write access");
                }
                Post pinned = keep(new Post(network, pin.get("note"), pin.get("link"), pin.get("image_url"), null, boards.get(pin.get("board"))));
                JsonObject data = new JsonObject();
                data.addProperty("id", pinned.id);
                data.addProperty("url", "https://www.pinterest.com/pin/" + pinned.id + "/");
                return json(201, "data", data);
        }
        if (network.equals("linkedin") && request.method.equals("PUT") && path.startsWith("/mediaUpload/")
                && media.containsKey(path.substring(13))) {
            media.put(path.substring(13), request.body);
            return new StubServer.Response(201, null, new byte[0]);
        }
        String blog = path.replaceFirst("^/v2/blog/(.*)/post$", "$1");
        if (network.equals("tumblr") && request.method.equals("POST") && blog.equals(member + ".tumblr.com")) {
            boolean photo = request.headers.getOrDefault("Content-Type", "").startsWith("multipart/");
            Map<String, String> fields = photo ? null : form(request.body);
            Map<String, byte[]> parts = photo ? multipart(request) : null;
            Post post = photo ? new Post(network, new String(parts.get("caption"), StandardCharsets.UTF_8), null, null, parts.get("data"), blog)
                    : new Post(network, fields.get("description"), fields.get("url"), null, null, blog);
            JsonObject created = new JsonObject();
            created.addProperty("id", keep(post).id);
            return json(201, "response", created);
        }
        return json(404, "error", "not found");
    }

    /**
     * Twitter's and Tumblr's /oauth/request_token, sign-in page (authorize or authenticate) and
     * /oauth/access_token.
     */
    private static StubServer.Response signIn(String network, String step, StubServer.Request request, Map<String, String> oauth) {
        if (step.equals("request_token") && oauth.containsKey("oauth_callback")) {
            String token = make();
            Map<String, String> pending = new HashMap<>();
            pending.put("network", network);
            pending.put("consumer", oauth.get("oauth_consumer_key"));
            pending.put("callback", oauth.get("oauth_callback"));
            requestTokens.put(token, pending);
            return text(200, "oauth_token=" + token + "&oauth_token_secret=" + make() + "&oauth_callback_confirmed=true");
        }
        String token = step.equals("access_token") ? oauth.get("oauth_token") : request.query.get("oauth_token");
        Map<String, String> pending = token == null ? null : requestTokens.get(token);
        if (pending == null || !pending.get("network").equals(network)) {
            return text(401, "Invalid or expired token");
        }
        if (step.equals("authorize") || step.equals("authenticate")) {
            String verifier = make();
            pending.put("verifier", verifier);
            return redirect(pending.get("callback"), "oauth_token=" + token + "&oauth_verifier=" + verifier);
        }
        if (step.equals("access_token") && pending.get("consumer").equals(oauth.get("oauth_consumer_key"))
                && oauth.get("oauth_verifier") != null && oauth.get("oauth_verifier").equals(pending.get("verifier"))) {
            requestTokens.remove(token);
            return text(200, "oauth_token=" + grant(network) + "&oauth_token_secret=" + make() + "&screen_name=" + member);
        }
        return text(401, "Invalid request token or verifier");
    }

    private static StubServer.Response linkedinShare(JsonObject share) {
        JsonObject content = share.getAsJsonObject("specificContent").getAsJsonObject("com.linkedin.ugc.ShareContent");
        JsonObject item = content.getAsJsonArray("media").get(0).getAsJsonObject();
        byte[] image = item.has("media") ? media.get(item.get("media").getAsString().replace("urn:li:digitalmediaAsset:", "")) : null;
        if (!share.get("author").getAsString().equals("urn:li:person:" + MEMBER_ID) || item.has("media") && (image == null || image.length == 0)) {
            return json(422, "message", "not the member's, or the image was not uploaded");
        }
        Post post = keep(new Post("linkedin", content.getAsJsonObject("shareCommentary").get("text").getAsString(),
                item.has("originalUrl") ? item.get("originalUrl").getAsString() : null, null, image, null));
        StubServer.Response response = json(201, "id", "urn:li:share:" + post.id);
        response.headers.put("X-RestLi-Id", "urn:li:share:" + post.id);
        return response;
    }

    private static Post keep(Post post) {
        POSTS.add(post);
        return post;
    }

    private static String grant(String network) {
        String token = make();
        accessTokens.put(token, network);
        return token;
    }

    /** A fresh random token. */
    private static String make() {
        return new BigInteger(130, RANDOM).toString(32);
    }

    /** The OAuth 1.0a parameters of the Authorization header, decoded. */
    private static Map<String, String> oauthParameters(StubServer.Request request) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String header = request.headers.getOrDefault("Authorization", "");
        if (header.startsWith("OAuth ")) {
            Matcher matcher = OAUTH_PARAM.matcher(header);
            while (matcher.find()) {
                parameters.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
            }
        }
        return parameters;
    }

    /** An application/x-www-form-urlencoded body. */
    private static Map<String, String> form(byte[] body) throws IOException {
        return StubServer.decodeForm(new String(body, StandardCharsets.UTF_8), new HashMap<>());
    }

    /** A multipart/form-data body's parts by name; read as ISO-8859-1, one char per byte. */
    private static Map<String, byte[]> multipart(StubServer.Request request) {
        String boundary = request.headers.get("Content-Type").replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(request.body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
            if (end > 0 && name.find() && name.start() < end) {
                String content = part.substring(end + 4).replaceFirst("\r\n$", "");
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static StubServer.Response redirect(String to, String query) {
        StubServer.Response response = new StubServer.Response(302, null, new byte[0]);
        response.headers.put("Location", to + (to.contains("?") ? "&" : "?") + query);
        return response;
    }

    private static StubServer.Response text(int code, String body) {
        return new StubServer.Response(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object of the given names and values. */
    private static StubServer.Response json(int code, Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
        }
        return new StubServer.Response(code, "application/json; charset=utf-8", GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
    }
}
