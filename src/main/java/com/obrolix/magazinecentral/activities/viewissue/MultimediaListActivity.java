/*
 * Shows a full-screen list of an issue's audio and video pages, taken from the static
 * _multimediaPages list that is filled before launch. onCreate picks which pages to list: while
 * the content is still downloading, only pages whose first item is streamed or whose local file
 * already exists; otherwise, all of them. The adapter builds one row per page, with a thumbnail
 * for local videos and a play button that logs an analytics event and then opens
 * VideoPlayerActivity or sends a play broadcast. It also shows a title that, when tapped, closes
 * the screen and returns that page's index. closeWithResult clears the shared list, so it must be
 * filled again before the next launch.
 */
package com.obrolix.magazinecentral.activities.viewissue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.MyApplication;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.viewissue.Interactivity;
import com.obrolix.magazinecentral.beans.viewissue.InteractivityItem;
import com.obrolix.magazinecentral.beans.viewissue.Page;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.constants.Constants.OrientationType;
import com.obrolix.magazinecentral.customviews.MCTextView;

import java.io.File;
import java.util.ArrayList;

public class MultimediaListActivity extends Activity {

	MultimediaAdapter listAdapter = null;
	ListView listView = null;
	/**
	 * Shared across instances: read once in onCreate and emptied by closeWithResult.
	 */
	public static ArrayList<Page> _multimediaPages = new ArrayList<Page>();
	/**
	 * Filled only while the content is downloading; otherwise the full shared list is shown.
	 */
	private ArrayList<Page> downloadedItems = new ArrayList<Page>();
	Content content = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multimedia_list_activity);

		// Stretches the window to match its parent in both directions, whatever size the window's
		// theme gives it.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		getWindow().setLayout(params.width, params.height);

		// Any exception here, such as a page with no activities or items making get(0) throw, is
		// only printed and leaves the screen as far as it got.
		try {
			content = (Content) getIntent().getSerializableExtra("content");

			listView = (ListView) findViewById(R.id.multimediaListView);

			if (_multimediaPages.size() > 0) {

				if (GlobalContent.getInstance().getCurrentStateOfMagazine(
						content) == Constants.ContentState.ContentStateDownloading) {

					// While downloading, list only streamed items and local files that already exist
					for (Page p : _multimediaPages) {
						// Only the first item of the first activity decides whether a page is
						// listed.
						String vSource = p.getActivities().get(0).items.get(0).vSource;
						String source = p.getActivities().get(0).items.get(0).source;
						// An empty vSource means source is a local path, so a file that is not on
						// disk yet keeps its page out of the list; streamed items are kept
						// regardless.
						if (vSource == null || vSource.isEmpty()) {
							if (new File(source).exists()) {
								downloadedItems.add(p);
							}

						} else {
							downloadedItems.add(p);
						}

					}

					listAdapter = new MultimediaAdapter(
							MultimediaListActivity.this, downloadedItems);
				} else {
					listAdapter = new MultimediaAdapter(
							MultimediaListActivity.this, _multimediaPages);
				}
				listView.setAdapter(listAdapter);
			} else {
				// With no pages at all, the alert text replaces the list.
				TextView alertText = (TextView) findViewById(R.id.alertText);
				alertText.setTextColor(Color.BLACK);
				alertText.setVisibility(View.VISIBLE);

				listView.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public class MultimediaAdapter extends ArrayAdapter<Object> {

		LayoutInflater inflater = null;
		/**
		 * The adapter keeps its own list, so later changes to the list passed in do not alter its
		 * rows.
		 */
		ArrayList<Page> pages = new ArrayList<Page>();

		public MultimediaAdapter(Context context, ArrayList<Page> _pages) {
			// The superclass gets no items; rows come from pages through the overridden getCount
			// and getView.
			super(context, R.layout.multimedia_list_item);

			inflater = LayoutInflater.from(context);

			pages.addAll(_pages);
		}

		@Override
		public int getCount() {

			// An empty list still reports one row, which getView draws as the "please wait"
			// placeholder, e.g. while downloading with nothing filtered in yet.
			if (pages.size() == 0) {
				return 1;
			}
			return pages.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Page.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is not reused.
			View view = null;
			Interactivity interactivity = null;
			int multimediaType;
			String title = "";
			final Page page;

			if (pages.size() == 0) {
				view = inflater.inflate(R.layout.empty_multimedia_item, null);
				MCTextView itemText = (MCTextView) view
						.findViewById(R.id.multimediaListItemText);
				itemText.setText(""
						+ "Please wait until all the multimedia items downloads");
				itemText.setTextColor(Color.BLACK);

			} else {
				page = pages.get(position);
				interactivity = page.getActivities().get(0);
				multimediaType = interactivity.type;
				title = interactivity.title;

				final InteractivityItem interactivityItem = interactivity.items
						.get(0);
				final String videoPath = interactivityItem.source;
				Log.e("MultimediaList", " " + videoPath);
				view = inflater.inflate(R.layout.multimedia_list_item, null);

				// Types 3 and 5 get a thumbnail, but only for local files (empty vSource);
				// createVideoThumbnail returns null if it cannot decode one, which leaves the
				// preview empty.
				if (multimediaType == 3 || multimediaType == 5) {
					if (interactivityItem.vSource == null
							|| interactivityItem.vSource.isEmpty()) {
						try {
							Bitmap bitmap = ThumbnailUtils
									.createVideoThumbnail(
											videoPath,
											Thumbnails.MINI_KIND);
							ImageView videoPreviewImageView = (ImageView) view
									.findViewById(R.id.videoPreviewImageView);
							videoPreviewImageView.setImageBitmap(bitmap);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				ImageButton playButton = (ImageButton) view
						.findViewById(R.id.multimediaPlayButton);

				playButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The analytics path differs only in its "p" or "l" segment by
						// orientation, e.g. imageName "12" in portrait ends in "/p/page12".
						String page_link = "";
						if (GlobalContent.orientation == OrientationType.portrait) {
							page_link = String
									.format("/%s/%s/%s/android/%d/p/page%s",
											content.getPublisherId(),
											content.getProductName(),
											content.getName(),
											MyApplication
													.getAppContext()
													.getResources()
													.getInteger(
															R.integer.app_type),
											page.imageName);
						} else {
							page_link = String
									.format("/%s/%s/%s/android/%d/l/page%s",
											content.getPublisherId(),
											content.getProductName(),
											content.getName(),
											MyApplication
													.getAppContext()
													.getResources()
													.getInteger(
															R.integer.app_type),
											page.imageName);
						}

						String view_name;

						// The event label is the item's text, or else a fallback naming the page,
						// worded as Audio for type 4 and as Video for any other type.
						if (interactivityItem.text.length() > 0) {
							view_name = interactivityItem.text;
						} else {
							if (multimediaType == 4) {
								view_name = String.format(
										"Audio on Page : %s", page.imageName);
							} else {
								view_name = String.format(
										"Video on Page : %s", page.imageName);
							}
						}
						// The custom variable is set before trackEvent so that it goes with this
						// event.
						MyApplication.setCustomVar(1, "primaryEmail",
								GlobalContent.getInstance().primaryEmail);
						MyApplication.trackEvent("Android-Multimedia",
								view_name, page_link);

						// Dispatch order: an empty vSource plays the local path in
						// VideoPlayerActivity, "E" broadcasts PlayExternalVideo, and "S"
						// broadcasts PlayYoutubeVideo when the source contains "youtube" or
						// PlayVideoInWebView otherwise. Any other vSource value falls back to the
						// local player.
						if (interactivityItem.vSource == null
								|| interactivityItem.vSource.isEmpty()) {
							Intent videoPlayer = new Intent(
									MultimediaListActivity.this,
									VideoPlayerActivity.class);
							videoPlayer.putExtra("videoUrl", videoPath);
							startActivity(videoPlayer);
							
						} else {
							if (interactivityItem.vSource
									.equalsIgnoreCase("E")) {

								Intent in = new Intent("PlayExternalVideo");
								in.putExtra("source", interactivityItem.source);
								getContext().sendBroadcast(in);

							} else if (interactivityItem.vSource
									.equalsIgnoreCase("S")) {

								if (interactivityItem.source
										.contains("youtube")) {
									Intent in = new Intent("PlayYoutubeVideo");
									in.putExtra("source",
											interactivityItem.source);
									getContext().sendBroadcast(in);

								} else {
									Intent in = new Intent("PlayVideoInWebView");
									in.putExtra("source",
											interactivityItem.source);
									getContext().sendBroadcast(in);
								}

							}else{
								Intent videoPlayer = new Intent(
										MultimediaListActivity.this,
										VideoPlayerActivity.class);
								videoPlayer.putExtra("videoUrl", videoPath);
								startActivity(videoPlayer);
							}
						}
					}
				});

				Button playIconButtonText = (Button) view
						.findViewById(R.id.playIconButtonText);
				MCTextView itemText = (MCTextView) view
						.findViewById(R.id.multimediaListItemText);

				// The row title falls back to the same wording as the event label, but it starts
				// from the interactivity's title rather than the item's text.
				if (multimediaType == 4) {

					if (title.isEmpty()) {
						title = String.format("Audio on Page : %s",
								page.imageName);
					}

					playIconButtonText.setText("Audio");
				} else {
					if (title.isEmpty()) {
						title = String.format("Video on Page : %s",
								page.imageName);
					}

					playIconButtonText.setText("Video");

				}

				itemText.setText(title);
				itemText.setTextColor(Color.BLACK);
				// The row position is stored in the tag so that the click handler can look the
				// page up again.
				itemText.setTag(position);
				itemText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int tagValue = Integer.parseInt(v.getTag().toString());
						// Tapping the title returns this page to the caller instead of playing it.
						closeWithResult(pages.get(tagValue));
					}
				});
			}
			return view;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Finishes without setting a result and leaves the shared list untouched; the transition keeps
	 * the underlying screen still while this one slides down.
	 */
	public void close(View view) {
		finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
	}

	public void closeWithResult(Page page) {

		// Emptying the shared list means a later launch shows the alert text unless the list is
		// filled again.
		_multimediaPages.clear();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("isDone", false);
		returnIntent.putExtra("index", page.index);
		// Result code 500 carries the chosen page's index, with isDone set to false.
		setResult(500, returnIntent);
		finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
	}

}
