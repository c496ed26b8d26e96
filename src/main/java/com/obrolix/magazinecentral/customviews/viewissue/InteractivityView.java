/*
 * Builds a page overlay for one multimedia item: a play button that either hands the video to
 * other components by broadcast or plays it inline in this view. The constructor reads the first
 * item of the interactivity. For an "E" or "S" source it adds only a centred play button, and for
 * type 5 no player either; otherwise it builds an overridden VideoView inside the layout, plus a
 * close button. Tapping play calls playVideo, which picks a broadcast action or calls
 * playLocalVideo. The VideoView overrides share state with the outer class: pause stores
 * stopPosition and sets isPaused, resume reads both, and isTracked and isClosed gate tracking and
 * replay.
 */
package com.obrolix.magazinecentral.customviews.viewissue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.MyApplication;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.viewissue.Interactivity;
import com.obrolix.magazinecentral.beans.viewissue.InteractivityItem;
import com.obrolix.magazinecentral.constants.Constants;

@SuppressWarnings("ALL")
public class InteractivityView extends RelativeLayout { 
	/**
	 * Stays null when the constructor takes the handoff branch, so the inline playback code must
	 * not run in that case.
	 */
	public VideoView videoView = null;
	public Interactivity interactivity = null;
    /**
     * Set by the VideoView pause override and cleared by its resume; playLocalVideo reads it to
     * choose between resume and start.
     */
    public boolean isPaused;
	ImageButton playButton = null;
	ImageButton closeButton = null;
	RelativeLayout layout;
	/**
	 * Becomes true after the first analytics event, so restarting the same view never sends a
	 * second one.
	 */
	boolean isTracked = false;
    Content content= null;
    String pageName = null;
    /**
     * Set by the close button; after that playLocalVideo does nothing, because the child views
     * have been removed.
     */
    boolean isClosed = false;
    /**
     * Playback position in milliseconds, saved on pause before stopPlayback releases the player,
     * and used by resume to seek back.
     */
    public int stopPosition = 0;


    public InteractivityView(Context context, AttributeSet attrs) {
	    super(context, attrs);
    }

    public InteractivityView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
    }	
	
	/**
	 * Requires interactivity.items to hold at least one item; get(0) throws on an empty list. Only
	 * the first item is ever used.
	 */
	public InteractivityView(Context context, Interactivity interactivity, 
            Content content, String pageName) {
		super(context);
        this.interactivity = interactivity;
        this.content = content;
        this.pageName = pageName;
        InteractivityItem item = interactivity.items.get(0);
		LayoutInflater inflater = LayoutInflater.from(context);
		layout = (RelativeLayout)inflater.inflate(R.layout.interactive_view, null);
		layout.setBackgroundColor(Color.TRANSPARENT);
		playButton = (ImageButton)inflater.inflate(R.layout.mcbutton, null);
		playButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), R.drawable.blue_play));
		playButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				playVideo();
			}
		});
		addView(playButton);

        // For an "E" or "S" vSource, or type 5, no inline VideoView is built. Playback is handed
        // off through playVideo, and only the play button and the empty layout are added. Any
        // other vSource is played in place by playLocalVideo, so it gets the player below.
        if((item.vSource != null && (item.vSource.equalsIgnoreCase("E") || item.vSource.equalsIgnoreCase("S"))) ||
                interactivity.type == 5) {
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            playButton.setAdjustViewBounds(true);
            LayoutParams playLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            playLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            playButton.setLayoutParams(playLayoutParams);
            addView(layout);
        } else {
            LayoutParams playLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            playLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            playButton.setLayoutParams(playLayoutParams);
            layout.setAlpha(0.0f);
            try{
                videoView = new VideoView(context){

                        // Pausing also tears the player down: the position is captured first,
                        // because stopPlayback would lose it. The play button is then shown again
                        // and the close button hidden, relying on closeButton having been assigned
                        // later in the constructor.
                        @Override
                        public void pause() {
                            super.pause();
                            stopPosition = videoView.getCurrentPosition();
                            isPaused = true;
                            layout.setBackgroundColor(Color.TRANSPARENT);
                            videoView.setVisibility(View.INVISIBLE);
                            videoView.stopPlayback();
                            playButton.setVisibility(View.VISIBLE);
                            closeButton.setVisibility(View.INVISIBLE);
                        }

                    @Override
                    public void start(){
                        super.start();
                        // For example, portrait with publisher "P1", product "Mag", issue "Issue",
                        // app_type 2 and pageName "4" gives "/P1/Mag/Issue/android/2/p/page4";
                        // landscape uses "l" in place of "p".
                        if(!isTracked) {
                            String path;
                            if(GlobalContent.orientation == Constants.OrientationType.portrait) {
                                path = String.format("/%s/%s/%s/android/%d/p/page%s",
                                        content.getPublisherId(),
                                        content.getProductName(),
                                        content.getName(),
                                        MyApplication.getAppContext().getResources()
                                                .getInteger(R.integer.app_type),
                                        pageName);
                            } else {
                                path = String.format("/%s/%s/%s/android/%d/l/page%s",
                                        content.getPublisherId(),
                                        content.getProductName(),
                                        content.getName(),
                                        MyApplication.getAppContext().getResources()
                                                .getInteger(R.integer.app_type),
                                        pageName);
                            }

                            String title ;
                            // An empty item text falls back to a title naming the page, e.g.
                            // "Video on Page : 4".
                            if(item.text.length() > 0){
                                title = item.text;
                            } else {
                                title = String.format("Video on Page : %s", pageName);
                            }
                            MyApplication.setCustomVar(1, "primaryEmail",
                                    GlobalContent.getInstance().primaryEmail);
                            MyApplication.trackEvent("Android-Multimedia", title, path);
                            isTracked = true;
                        }
                    }

                    @Override
                    public void resume(){
                        super.resume();
                        isPaused = false;
                        // Seeks back to the position saved by pause. The start that follows goes
                        // through the override above, but isTracked is already true, so no new
                        // event is sent.
                        videoView.seekTo(stopPosition);
                        videoView.start();
                        layout.setAlpha(1.0f);
                    }
                };
            } catch (Exception ignored){
            }
            videoView.setVisibility(View.INVISIBLE);
            videoView.setTag(pageName);
            layout.setAlpha(0.7f);
            videoView.setVideoPath(item.source);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The four parent-edge rules stretch the player over the whole view, not just its
            // content size.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoView.setLayoutParams(layoutParams);

            MediaController mc = new MediaController(context);
            videoView.setMediaController(mc);
            // Stays disabled until playLocalVideo first shows and enables it.
            videoView.setEnabled(false);
            layout.addView(videoView);
            addView(layout);
            closeButton =(ImageButton)inflater.inflate(R.layout.mcbutton, null);
            closeButton.setImageDrawable(ContextCompat.getDrawable(MyApplication.getAppContext(), R.drawable.close));
            LayoutParams closeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton.setLayoutParams(closeLayoutParams);
            closeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Flagging the close before removing all views, the play button included,
                    // makes any later playLocalVideo call a no-op.
                    isClosed = true;
                    removeAllViews();
                }
            });
            addView(closeButton);		
        }
	}

	public void playVideo()
    {
        InteractivityItem item = null;
        if(interactivity.items.size() > 0) {
            item = interactivity.items.get(0);
        }
        // Routing, each case sending the item source as the "source" extra: "E" sends
        // PlayExternalVideo; "S" sends PlayYoutubeVideo when the source contains "youtube" and
        // PlayVideoInWebView otherwise; any other or null vSource goes to playLocalVideo. Matching
        // ignores case.
        if(item.vSource != null){
            if(item.vSource.equalsIgnoreCase("E")) {
                Intent intent = new Intent("PlayExternalVideo");
                intent.putExtra("source", item.source);
                getContext().sendBroadcast(intent);
            }
            else if (item.vSource.equalsIgnoreCase("S")) {
                if(item.source.contains("youtube"))
                {
                    Intent intent = new Intent("PlayYoutubeVideo");
                    intent.putExtra("source", item.source);
                    getContext().sendBroadcast(intent);
                }
                else  {
                    Intent intent = new Intent("PlayVideoInWebView");
                    intent.putExtra("source", item.source);
                    getContext().sendBroadcast(intent);
                }
            }
            else {
                playLocalVideo(item);
            }
        } else {
            playLocalVideo(item);
        }
    }

    public void playLocalVideo(InteractivityItem item) {
        // Type 5 never plays inline: it broadcasts PlayModalVideo even when vSource is neither "E"
        // nor "S", which fits the constructor building no VideoView for that type.
        if(interactivity.type == 5) {
            Intent intent = new Intent("PlayModalVideo");
            intent.putExtra("source", item.source);
            getContext().sendBroadcast(intent);
        } else {
            if(!isClosed){
                // After a pause the player has been stopped, so resume is needed: with
                // stopPosition 12000 it seeks to 12 s and restarts. Otherwise start begins from
                // the top and sends the one-time tracking event.
                if(isPaused) {
                    videoView.resume();
                } else {
                    videoView.start();
                }
                // Shows the player and close button in place of the play button, which is the
                // reverse of what the pause override does.
                layout.setAlpha(1.0f);
                layout.setBackgroundColor(Color.TRANSPARENT);
                videoView.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                videoView.setEnabled(true);
            }
        }
    }
}
