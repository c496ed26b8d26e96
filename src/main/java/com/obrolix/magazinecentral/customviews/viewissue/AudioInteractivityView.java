/*
 * Builds a tappable play/pause button for one page audio item and drives playback through one
 * MediaPlayer kept in a static field on ViewIssueActivity, which every instance shares. The static
 * playerFilePath records which file that player was prepared for, so a tap on a view with a
 * different source replaces the player. Each view flips its own isPlaying flag and icon, and its
 * first start sends a single analytics event. setIconForPlayAudioButton only swaps the drawable
 * back to the play icon; it leaves isPlaying unchanged.
 */
package com.obrolix.magazinecentral.customviews.viewissue;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.MyApplication;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.viewissue.Interactivity;
import com.obrolix.magazinecentral.beans.viewissue.InteractivityItem;
import com.obrolix.magazinecentral.constants.Constants;

/**
 * This view is for audio interactivity in pages
 */
public class AudioInteractivityView extends RelativeLayout {

    Interactivity interActivity = null;
    InteractivityItem interactivityItem = null;
    Content content = null;
    String pageName = null;

    /**
     * Each view keeps its own play state and button.
     */
    public boolean isPlaying;
    public ImageButton playAudioButton;
    String audioFilePath = null;
    /** The file the shared player was made for. */
    private static String playerFilePath;
    RelativeLayout contentLayout;
    boolean isTracked=false;

    public AudioInteractivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioInteractivityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets up the button and hooks up the click handler, but touches no media. No player exists
     * until the first tap, so creating many of these views on a page costs no audio resources.
     */
    public AudioInteractivityView(Context context, Interactivity miInteractivity, Content myContent,String mPageName) {
        super(context);
        this.interActivity = miInteractivity;
        this.content = myContent;
        this.pageName = mPageName;
        // The items list must hold at least one entry, because only the first is read. This read
        // sits outside the try block, so an empty list makes the constructor throw.
        interactivityItem = miInteractivity.items.get(0);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with a null root, so the layout params on its XML root are
        // dropped. It is added after the button, so it is drawn on top of it.
        contentLayout = (RelativeLayout) inflater.inflate(R.layout.audio_interactive_view, null);
        contentLayout.setBackgroundColor(Color.TRANSPARENT);

        playAudioButton = (ImageButton) inflater.inflate(R.layout.mcbutton, null);
        playAudioButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(),R.drawable.play_audio));
        playAudioButton.setScaleType(ImageView.ScaleType.FIT_XY);
        playAudioButton.setAdjustViewBounds(true);


        // MATCH_PARENT in both directions makes the button fill the whole view, and FIT_XY
        // stretches the icon to that size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        playAudioButton.setLayoutParams(params);
        addView(playAudioButton);

        addView(contentLayout);

        // This try block only covers storing the source and attaching the listener. Failures
        // during playback are caught inside onClick.
        try {
            isPlaying=false;
            audioFilePath = interactivityItem.source;
            playAudioButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The player is created lazily on the first tap and shared through
                        // ViewIssueActivity. prepare() is synchronous. An existing player is
                        // reused while it holds this view's file; for another file it is
                        // released and made again. It is shared only once prepared, so a tap
                        // that fails here leaves the next tap to try again.
                        if (ViewIssueActivity.mediaPlayer == null || !audioFilePath.equals(playerFilePath)) {
                            MediaPlayer mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(audioFilePath);
                            mediaPlayer.prepare();
                            if (ViewIssueActivity.mediaPlayer != null) {
                                ViewIssueActivity.mediaPlayer.release();
                            }
                            ViewIssueActivity.mediaPlayer = mediaPlayer;
                            playerFilePath = audioFilePath;
                            // A newly prepared player sits at position zero, so isPlaying is
                            // cleared here and the branch below starts it. For example, if view B
                            // taps while the player holds view A's file, B's file is loaded, the
                            // old player is released, and B starts from the beginning.
                            isPlaying = false;
                        }

                        // The flag alternates on each tap, and the icon follows it: when paused it
                        // shows play_audio, and while playing it shows pause_audio.
                        if (isPlaying) {
                            ViewIssueActivity.mediaPlayer.pause();
                            playAudioButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(),R.drawable.play_audio));
                            isPlaying = false;
                        } else {
                            ViewIssueActivity.mediaPlayer.start();
                            playAudioButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(),R.drawable.pause_audio));
                            isPlaying = true;
                            // isTracked is per instance, so each view reports at most one event,
                            // on its first start, however many times it is paused and resumed.
                            if(!isTracked) {
                                String pageUrl;
                                // The two formats differ only in the orientation segment, "p" or
                                // "l". For example, publisher 12, product Mag, issue Issue1,
                                // app_type 3 and page 5 in portrait give
                                // "/12/Mag/Issue1/android/3/p/page5".
                                if (GlobalContent.orientation == Constants.OrientationType.portrait)
                                    pageUrl = String.format("/%s/%s/%s/android/%d/p/page%s", content.getPublisherId(), content.getProductName(), content.getName(), MyApplication.getAppContext().getResources().getInteger(R.integer.app_type), pageName);
                                else
                                    pageUrl = String.format("/%s/%s/%s/android/%d/l/page%s", content.getPublisherId(), content.getProductName(), content.getName(), MyApplication.getAppContext().getResources().getInteger(R.integer.app_type), pageName);
                                String eventLabel;
                                // The item's own text is used when it is non-empty. Otherwise the
                                // label falls back to a generic one that names the page.
                                if (interactivityItem.text.length() > 0)
                                    eventLabel = interactivityItem.text;
                                else
                                    eventLabel = String.format("Audio on Page : %s", pageName);
                                // Custom variable slot 1 is set before the event call, so the
                                // email value is in place when trackEvent runs.
                                MyApplication.setCustomVar(1, "primaryEmail", GlobalContent.getInstance().primaryEmail);
                                MyApplication.trackEvent("Android-Multimedia", eventLabel, pageUrl);
                                isTracked = true;
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception exec) {
            exec.printStackTrace();
        }
    }

    public void setIconForPlayAudioButton(){
        if(playAudioButton!=null){
            playAudioButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(),R.drawable.play_audio));
        }
    }
}
