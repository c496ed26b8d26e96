/*
 * Shows a prepared post and publishes it to the social network the user picks. The post's message,
 * image, link label and URLs arrive as a ContentValues extra and are shown for editing. A
 * quick-action popup can switch the target network before posting. Facebook goes through the SDK
 * share dialog, Pinterest through PDKClient login, then a board choice, then pin creation, and the
 * other networks through a SocialClass async task. Returns from login screens come back through
 * onActivityResult, and each posting path ends in updateStatus, which sets the activity result and
 * finishes.
 */
package com.obrolix.magazinecentral.activities.viewissue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.github.scribejava.apis.PinterestApi;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.MyApplication;
import com.obrolix.magazinecentral.adapters.CustomDialogListAdapter;
import com.obrolix.magazinecentral.asynctasks.SocialClass;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCDialogWithCustomView;
import com.obrolix.magazinecentral.customviews.MCEditText;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.interfaces.DialogSelectionListener;
import com.obrolix.magazinecentral.interfaces.SocialInterface;
import com.obrolix.magazinecentral.util.Utility;
import com.pinterest.android.pdk.PDKBoard;
import com.pinterest.android.pdk.PDKCallback;
import com.pinterest.android.pdk.PDKClient;
import com.pinterest.android.pdk.PDKException;
import com.pinterest.android.pdk.PDKResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.piruin.quickaction.ActionItem;
import me.piruin.quickaction.QuickAction;

/**
 * Dialog-style activity that serves as the SocialInterface callback target for SocialClass, which
 * calls login to ask for authorization and updateStatus to report the outcome. The contentValues
 * and socialType fields are the state shared by all posting paths.
 */
public class PostMessageActivity extends Activity implements SocialInterface, DialogSelectionListener {

    ImageView postImage = null;
    MCTextView postLink = null;
    MCEditText postMessage = null;
    /**
     * Post data read by several methods under the keys socialType, shareType, postMessage, name,
     * imagePath, shortUrl, longUrl, picture and pinItUrl.
     */
    ContentValues contentValues = null;
    /**
     * Created anew on each post to a network other than Facebook or Pinterest, and reused by
     * onActivityResult to resume the post after authorization.
     */
    SocialClass social = null;
    /**
     * Currently selected network, first taken from the extras and then replaced by the dropdown
     * choice; post and onActivityResult branch on it.
     */
    Constants.SocialType socialType = null;
    Constants.ShareType shareType = null;
    ShareDialog shareDialog;
    /**
     * Created in postToFacebook; onActivityResult forwards Facebook results to it so the
     * registered share callback fires.
     */
    CallbackManager callbackManager;
    Context applicationContext, activityContext;
    ImageButton shareButton = null;
    ProgressBar progressBar = null;
    Button postButton = null;
    PDKClient pdkClient;

    public PostMessageActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_message);
        try {
            applicationContext = getApplicationContext();
            activityContext = this;
            this.shareButton = (ImageButton) findViewById(R.id.shareDropDown);
            this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
            this.postButton = (Button) findViewById(R.id.postButton);
            this.postImage = (ImageView) findViewById(R.id.postImage);
            this.postLink = (MCTextView) findViewById(R.id.link);
            this.postMessage = (MCEditText) findViewById(R.id.message);
            // The intent extra wins, and the saved instance state is read only when the intent
            // carries no contentValues.
            this.contentValues = (ContentValues) getIntent().getParcelableExtra("contentValues");
            if (this.contentValues == null) {
                if (savedInstanceState != null) {
                    this.contentValues = (ContentValues) savedInstanceState.getParcelable("contentValues");
                }
            }
            // Both types are stored as enum ordinals, so an integer n selects values()[n] and must
            // come from the same enum the caller used.
            this.socialType = Constants.SocialType.values()[this.contentValues.getAsInteger("socialType")];
            shareType = Constants.ShareType.values()[this.contentValues.getAsInteger("shareType")];
            this.postMessage.setText(this.contentValues.getAsString("postMessage"));
            if (shareType == Constants.ShareType.link) {
                this.postLink.setText(this.contentValues.getAsString("name"));
            }
            // BitmapFactory.decodeFile returns null for a missing or undecodable file, which
            // leaves the image view empty rather than failing.
            this.postImage.setImageBitmap(BitmapFactory.decodeFile(this.contentValues.getAsString("imagePath")));
            if (this.socialType != null) {
                setShareImage(this.socialType);
            }
            // Configures the Pinterest client with the app id resource and connects it to this
            // activity before any login or board call is made.
            pdkClient = PDKClient.configureInstance(this, getResources().getString(R.string.pinterest_app_id));
            pdkClient.onConnect(this);
            PDKClient.setDebugMode(true);
            //Set the width and height of the activity
            WindowManager window = (WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;
            getWindow().setGravity(Gravity.CENTER);
            // Phones fill the screen. Tablets use a fraction of the screen width with wrapped
            // height: on a 1600 px wide screen that is 1120 px in portrait (0.7) or 720 px in
            // landscape (0.45).
            if (!Utility.isTabletDevice(this)) {
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                if (GlobalContent.orientation == Constants.OrientationType.portrait) {
                    getWindow().setLayout((int) (0.7 * screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    getWindow().setLayout((int) (0.45 * screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            // Keeps the dialog-style window open when the user touches outside it, so only the
            // post or cancel actions end it.
            this.setFinishOnTouchOutside(false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate reads as its fallback when the intent has no
        // contentValues.
        outState.putParcelable("contentValues", this.contentValues);
        super.onSaveInstanceState(outState);
    }

    /**
     * This method is invoked when the share image button is clicked
     */
    public void shareDropDownAction(View view) {
        // Each item's action id is the network's enum ordinal, which lets the click handler map it
        // straight back with values().
        ActionItem facebook_icon = new ActionItem(Constants.SocialType.facebook.ordinal(), "", R.drawable.s_facebook_icon);
        ActionItem twitter_icon = new ActionItem(Constants.SocialType.twitter.ordinal(), "", R.drawable.s_twitter_icon);
        ActionItem pinterest_icon = new ActionItem(Constants.SocialType.pinterest.ordinal(), "", R.drawable.s_pinterest_icon);
        ActionItem tumblr_icon = new ActionItem(Constants.SocialType.tumblr.ordinal(), "", R.drawable.s_tumblr_icon);
        ActionItem linkedin_icon = new ActionItem(Constants.SocialType.linkedin.ordinal(), "", R.drawable.s_linkedin_icon);
        final QuickAction mQuickAction = new QuickAction(this);
        mQuickAction.addActionItem(facebook_icon);
        mQuickAction.addActionItem(twitter_icon);
        mQuickAction.addActionItem(pinterest_icon);
        mQuickAction.addActionItem(tumblr_icon);
        mQuickAction.addActionItem(linkedin_icon);
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(ActionItem item) {
                socialType = Constants.SocialType.values()[item.getActionId()];
                // Also writes the choice into ViewIssueActivity's static field, so that class sees
                // the network selected here.
                ViewIssueActivity.socialType = socialType;
                setShareImage(socialType);
            }
        });
        mQuickAction.show(shareButton);
    }

    /**
     * Swaps the dropdown button icon to match the chosen network; any type without its own case
     * shows the Facebook icon.
     */
    public void setShareImage(Constants.SocialType type) {
        switch (type) {
            case facebook:
                this.shareButton.setImageResource(R.drawable.s_facebook_icon);
                break;
            case twitter:
                this.shareButton.setImageResource(R.drawable.s_twitter_icon);
                break;
            case pinterest:
                this.shareButton.setImageResource(R.drawable.s_pinterest_icon);
                break;
            case tumblr:
                this.shareButton.setImageResource(R.drawable.s_tumblr_icon);
                break;
            case linkedin:
                this.shareButton.setImageResource(R.drawable.s_linkedin_icon);
                break;
            default:
                this.shareButton.setImageResource(R.drawable.s_facebook_icon);
                break;
        }
    }

    /**
     * This method shows the progress bar
     */
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.animate();
    }

    /**
     * This method hides the progress bar
     */
    public void hideProgressBar() {
        progressBar.clearAnimation();
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * This method hides the key board if it is open.
     */
    public void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the message field's window token, so the keyboard opened for that editor is the one
        // dismissed.
        im.hideSoftInputFromWindow(this.postMessage.getWindowToken(), 0);
    }

    /**
     * This method is invoked when cancel button is clicked
     */
    public void close(View view) {
        // RESULT_FIRST_USER is 1, which keeps a user close apart from a failed post (0) and
        // success (-1).
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Sends the result code back to the calling activity and finishes
     */
    @Override
    public void updateStatus(boolean isSuccess) {
        // Every posting path finishes here: RESULT_OK on success, RESULT_CANCELED on failure.
        hideProgressBar();
        if (isSuccess) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * This method is invoked when post button is clicked
     */
    public void post(View view) {
        // Clears stored cookies before each post attempt, whichever network is selected.
        Utility.ClearCookies(MyApplication.getAppContext());
        hideKeyboard();
        showProgressBar();
        // Copies the edited text back into contentValues first, so every path below, including the
        // later Pinterest pin, posts the current text.
        contentValues.put("postMessage", this.postMessage.getText().toString());
        if (this.socialType == Constants.SocialType.facebook) {
            postToFacebook(contentValues);
        } else if (this.socialType == Constants.SocialType.pinterest) {
            postToPinterest(contentValues);
        } else {
            // A new task is built each time because an AsyncTask can execute only once; the
            // thread-pool executor lets it run alongside other tasks.
            social = new SocialClass(socialType, contentValues, shareType, this, activityContext);
            social.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * This method will be called when the application requires user authorization
     */
    @Override
    public void login(Intent intent) {
        // Request code 200 is the value onActivityResult checks before resuming a Twitter, Tumblr
        // or LinkedIn post.
        startActivityForResult(intent, 200);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_down_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For Pinterest every result goes to the PDK client whatever the request code, and its
        // login callbacks carry the flow on from there.
        if (this.socialType == Constants.SocialType.pinterest) {
            hideProgressBar();
            PDKClient.getInstance().onOauthResponse(requestCode, resultCode, data);
        } else if (requestCode == 200 && resultCode == RESULT_OK || this.socialType == Constants.SocialType.facebook) {
            switch (this.socialType) {
                case facebook:
                    super.onActivityResult(requestCode, resultCode, data);
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                    break;
                case twitter:
                    // Authorization has completed, so the same SocialClass instance built in post
                    // carries out the pending tweet.
                    social.postToTwitter();
                    hideProgressBar();
                    break;
                case tumblr:
                    social.postToTumblr();
                    break;
                case linkedin:
                    social.shareAPostInLinkedin();
                    hideProgressBar();
                    break;
                default:
                    break;
            }
        } else {
            hideProgressBar();
        }
    }

    /**
     * The method posts to Facebook
     */
    public void postToFacebook(ContentValues postParams) {
        try {
            // A fresh callback manager and dialog are made on every Facebook post, so the callback
            // registered below belongs to this attempt only.
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(PostMessageActivity.this);
            // The image share type posts the file at imagePath as a photo; any other share type
            // shares the longUrl as a link.
            if (shareType == Constants.ShareType.image) {
                File f = new File(postParams.getAsString("imagePath"));
                String method = "Photo";
                if (method.contentEquals("Photo")) {
                    if (ShareDialog.canShow(SharePhotoContent.class)) {
                        // When the image file is absent, or the photo cannot be built, no dialog
                        // is shown and the post ends as failed through updateStatus.
                        if (f.exists()) {
                            Bitmap bm = null;
                            try {
                                bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                                // The caption is the message, a newline, and a prompt followed by
                                // the short URL: message "Hi" with shortUrl "u" gives "Hi\n For
                                // Digital Edition, Click u".
                                SharePhoto photo = new SharePhoto.Builder()
                                        .setBitmap(bm)
                                        .setCaption(postParams.getAsString("postMessage") + "\n For Digital Edition, Click "
                                                + postParams.getAsString("shortUrl"))
                                        .build();
                                SharePhotoContent content = new SharePhotoContent.Builder()
                                        .addPhoto(photo)
                                        .build();
                                shareDialog.show(content);
                            } catch (Exception e) {
                                e.printStackTrace();
                                updateStatus(false);
                            }
                        } else {
                            updateStatus(false);
                        }
                    } else {
                        // With no suitable Facebook app the progress bar is hidden and an alert is
                        // shown, but the activity stays open, so the user can choose another
                        // network.
                        hideProgressBar();
                        MCAlertDialog.showAlertDialog(activityContext, getResources().getString(R.string.error_title), "Install Facebook Application");
                    }
                } else {
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        try {
                            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.fromFile(f))
                                    .setQuote(postParams.getAsString("postMessage") + "\n For Digital Edition, Click "
                                            + postParams.getAsString("shortUrl"))
                                    .build();
                            shareDialog.show(shareLinkContent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        hideProgressBar();
                        MCAlertDialog.showAlertDialog(activityContext, getResources().getString(R.string.error_title), "Install Facebook Application");
                    }
                }
            } else {
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    try {
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(postParams.getAsString("longUrl")))
                                .build();
                        shareDialog.show(linkContent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    hideProgressBar();
                    MCAlertDialog.showAlertDialog(activityContext, getResources().getString(R.string.error_title), "Install Facebook Application");
                }
            }
            // Registered after show; the outcome comes back through onActivityResult and the
            // callback manager, and success, cancel or error each end in updateStatus.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    updateStatus(true);
                }

                @Override
                public void onCancel() {
                    updateStatus(false);
                }

                @Override
                public void onError(FacebookException error) {
                    updateStatus(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The post starts with a Pinterest login; the pin content is read later from the contentValues
     * field in createNewPinInPinterest.
     */
    public void postToPinterest(ContentValues postParams) {
        logInIntoPinterest();
    }

    public void logInIntoPinterest() {
        try {
            showProgressBar();
            // The preferences file is named after the PinterestApi class, and its isLogged flag
            // records whether the latest login succeeded.
            final SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences(PinterestApi.class.getName(), Context.MODE_PRIVATE).edit();
            List<String> scopes = new ArrayList<String>();
            // Public read and write scopes are requested: read for listing the user's boards and
            // write for creating the pin.
            scopes.add(PDKClient.PDKCLIENT_PERMISSION_READ_PUBLIC);
            scopes.add(PDKClient.PDKCLIENT_PERMISSION_WRITE_PUBLIC);
            PDKClient.getInstance().login(this, scopes, new PDKCallback() {
                @Override
                public void onSuccess(PDKResponse response) {
                    sharedPreferencesEditor.putBoolean("isLogged", true);
                    sharedPreferencesEditor.commit();
                    // A successful login goes straight on to listing boards, which leads to pin
                    // creation once a board is chosen.
                    fetchAndDisplayPinterestBoards();
                }

                @Override
                public void onFailure(PDKException exception) {
                    sharedPreferencesEditor.putBoolean("isLogged", false);
                    sharedPreferencesEditor.commit();
                    Log.e(getClass().getName(), exception.getDetailMessage());
                    updateStatus(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchAndDisplayPinterestBoards() {
        // Comma-separated board attributes that the PDK request asks the API to return.
        String fields = "id,name,description,creator,image,counts,created_at";
        PDKClient.getInstance().getMyBoards(fields, new PDKCallback() {
            @Override
            public void onSuccess(PDKResponse response) {
                // With no boards, the progress bar is hidden and an alert is shown, and the
                // activity stays open instead of finishing.
                if (response.getBoardList().size() > 0) {
                    final List<PDKBoard> boards = response.getBoardList();
                    // Names are added in the same order as boards, so a list position indexes both
                    // lists alike.
                    List<String> boardNames = new ArrayList<String>();
                    for (PDKBoard board : boards) {
                        boardNames.add(board.getName());
                    }
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_dialog_with_list_view,null);
                    ListView listView = (ListView) layout.findViewById(R.id.custom_list_view);
                    listView.setAdapter(new CustomDialogListAdapter(activityContext, R.layout.custom_dialog_list_item, boardNames, Constants.SelectionType.PINTEREST_BOARD));
                    final MCDialogWithCustomView dialogWithListView = new MCDialogWithCustomView(activityContext, PostMessageActivity.this, Constants.SelectionType.PINTEREST_BOARD, "Choose Board", "Ok", layout);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dialogWithListView.dismiss();
                            // The dialog is dismissed before the pin request, and the board's uid
                            // is the board id that createPin expects.
                            createNewPinInPinterest(boards.get(position).getUid());
                        }
                    });
                    dialogWithListView.show();
                } else {
                    hideProgressBar();
                    MCAlertDialog.showAlertDialog(activityContext, getResources().getString(R.string.error_title), "No Pinterest Board(s) Found.");
                }
            }

            @Override
            public void onFailure(PDKException exception) {
                // A failed board fetch finishes the activity with RESULT_CANCELED.
                Log.e(getClass().getName(), exception.getDetailMessage());
                updateStatus(false);
            }
        });
    }

    public void createNewPinInPinterest(String boardId) {
        try {
            // The note is the edited message stored by post; picture and pinItUrl supply the pin's
            // image URL and its link.
            String note = contentValues.getAsString("postMessage");
            String imageUrl = contentValues.getAsString("picture");
            String link = contentValues.getAsString("pinItUrl");
            PDKClient.getInstance().createPin(note, boardId, imageUrl, link, new PDKCallback() {
                @Override
                public void onSuccess(PDKResponse response) {
                    // The response data is logged before the activity finishes with success.
                    Log.d(getClass().getName(), response.getData().toString());
                    updateStatus(true);
                }

                @Override
                public void onFailure(PDKException exception) {
                    Log.e(getClass().getName(), exception.getDetailMessage());
                    updateStatus(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Board selection is handled by the list item listener in fetchAndDisplayPinterestBoards, so
     * this DialogSelectionListener callback does nothing here.
     */
    @Override
    public void dialogSelectionCallback(Constants.SelectionType type) {

    }
}
