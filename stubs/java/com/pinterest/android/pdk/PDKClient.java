// Stands in for the Pinterest SDK's PDKClient (com.pinterest.android.pdk): login signs in at once,
// without a screen (it asks the Pinterest API for a token with the permissions), and getMyBoards
// and createPin call that API over HTTPS (the stub server stands in for api.pinterest.com). Each
// call runs on a thread of its own and answers its callback on the main thread.
package com.pinterest.android.pdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PDKClient {

    public static final String PDKCLIENT_PERMISSION_READ_PUBLIC = "read_public";
    public static final String PDKCLIENT_PERMISSION_WRITE_PUBLIC = "write_public";

    private static final String API = "https://api.pinterest.com/v1/";

    private static PDKClient instance = null;
    private static boolean debugMode = false;

    private final String appId;
    private String accessToken = null;

    private PDKClient(String appId) {
        this.appId = appId;
    }

    /**
     * The context is ignored here, while the SDK's client keeps it to reach its stored session.
     */
    public static PDKClient configureInstance(Context context, String appId) {
        instance = new PDKClient(appId);
        return instance;
    }

    /**
     * Null until configureInstance has run.
     */
    public static PDKClient getInstance() {
        return instance;
    }

    /**
     * When on, each failure is also logged.
     */
    public static void setDebugMode(boolean debugMode) {
        PDKClient.debugMode = debugMode;
    }

    /**
     * Would restore a saved session; none is saved here.
     */
    public void onConnect(Context context) {
    }

    public void login(Context context, final List<String> permissions, PDKCallback callback) {
        call("POST", "oauth/token", "grant_type=client_credentials&client_id=" + encode(appId)
                + "&scope=" + encode(TextUtils.join(",", permissions)), callback, new Answer() {
            public PDKResponse read(JSONObject body) throws Exception {
                accessToken = body.getString("access_token");
                return new PDKResponse(body, new ArrayList<PDKBoard>());
            }
        });
    }

    /**
     * Sign-in has no screen, so there is no screen's answer to take in.
     */
    public void onOauthResponse(int requestCode, int resultCode, Intent data) {
    }

    public void getMyBoards(String fields, PDKCallback callback) {
        call("GET", "me/boards/?fields=" + encode(fields), null, callback, new Answer() {
            public PDKResponse read(JSONObject body) throws Exception {
                JSONArray data = body.getJSONArray("data");
                List<PDKBoard> boards = new ArrayList<PDKBoard>();
                for (int i = 0; i < data.length(); i++) {
                    boards.add(new PDKBoard(data.getJSONObject(i).getString("id"), data.getJSONObject(i).getString("name")));
                }
                return new PDKResponse(data, boards);
            }
        });
    }

    /**
     * The SDK fails the callback at once when the note, board id or image URL is empty; here a
     * null goes out as an empty value, and only the server can refuse it.
     */
    public void createPin(String note, String boardId, String imageUrl, String link, PDKCallback callback) {
        call("POST", "pins/", "board=" + encode(boardId) + "&note=" + encode(note) + "&image_url=" + encode(imageUrl)
                + "&link=" + encode(link), callback, new Answer() {
            public PDKResponse read(JSONObject body) throws Exception {
                return new PDKResponse(body.getJSONObject("data"), new ArrayList<PDKBoard>());
            }
        });
    }

    private interface Answer {
        PDKResponse read(JSONObject body) throws Exception;
    }

    /**
     * Sends a form (or nothing) with the token, and hands the JSON answer, or why there is none,
     * to the callback on the main thread.
     */
    private void call(final String method, final String path, final String form, final PDKCallback callback, final Answer answer) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                PDKResponse response = null;
                String failure;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
                    connection.setRequestMethod(method);
                    if (accessToken != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    }
                    if (form != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    failure = code + " " + body.toString("UTF-8");
                    if (code < 300) {
                        response = answer.read(new JSONObject(body.toString("UTF-8")));
                    }
                } catch (Exception e) {
                    failure = e.toString();
                }
                final PDKResponse result = response;
                final String message = failure;
                main.post(new Runnable() {
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                            return;
                        }
                        if (debugMode) {
                            Log.d("PDKClient", message);
                        }
                        callback.onFailure(new PDKException(message));
                    }
                });
            }
        }).start();
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
