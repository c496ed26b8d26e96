/*
 * Shows a grid of issues that are downloading and keeps each cell in step with download events
 * sent as local broadcasts. onCreate binds the adapter and shows either the grid or an empty
 * message, based on GlobalContent's downloading list. It then registers one receiver under seven
 * actions, and onDestroy unregisters it. The receiver updates only cells whose view holder carries
 * the event's content id. The cancel flow loops through it: a confirmation event opens a dialog,
 * and the dialog's Okay button broadcasts the cancel action that the same receiver then handles by
 * refreshing the grid.
 */
package com.obrolix.magazinecentral.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.adapters.DownloadManagerIssuesGridViewAdapter;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.database.DBHelper;

@SuppressWarnings("SameParameterValue")
public class DownloadManagerActivity extends AppCompatActivity
{
	private Context activityContext;
	private DBHelper dbHelper;
	private MCTextView no_downloads_are_in_progress_message;
	private GridView downloading_issues_grid_view;
	private DownloadManagerIssuesGridViewAdapter downloadManagerIssuesGridViewAdapter;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager);

		try
		{
			activityContext = this;

			downloading_issues_grid_view = (GridView) findViewById(R.id.downloading_issues_grid_view);
			no_downloads_are_in_progress_message = (MCTextView) findViewById(R.id.no_downloads_are_in_progress_message);

			dbHelper = new DBHelper(activityContext);

			handler = new Handler();

			downloadManagerIssuesGridViewAdapter = new DownloadManagerIssuesGridViewAdapter(activityContext, DownloadManagerActivity.this);
			downloading_issues_grid_view.setAdapter(downloadManagerIssuesGridViewAdapter);

			// Runs after the views are found. It reads the shared downloading list here, and later
			// only on refresh, finish or cancel events.
			checkForDownloadingIssues();

			// Registered last, so no event reaches the receiver before the adapter and views
			// exist; if an earlier step throws, registration is skipped and the later unregister
			// has nothing to remove.
			registerAllBroadcasts();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the receiver from all of its action filters in one call.
		unRegisterAllBroadcasts();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The progress and alert dialogs are static singletons, so they are closed here to keep
		// them from outliving this window.
		if (MCProgressDialog.isProgressDialogShown)
			MCProgressDialog.hideProgressDialog();

		if (MCAlertDialog.isAlertDialogShown)
		{
			if (MCAlertDialog.alertDialog != null)
				MCAlertDialog.alertDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Applied after super so the exit uses the slide-back animation instead of the default.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Has the View parameter that an XML onClick handler needs.
	 */
	public void closeActivity(View view)
	{
		onBackPressed();
	}

	public void goToHomePage(View view)
	{
		Intent intent = new Intent(activityContext, MainActivity.class);
		// CLEAR_TOP finishes any activities above an existing MainActivity and brings it forward;
		// finish() then closes this screen even if MainActivity was not in the stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	public void checkForDownloadingIssues()
	{
		// Only visibility is toggled here; the adapter still needs notifyDataSetChanged to redraw
		// its cells.
		if (GlobalContent.getInstance().getDownloadingContents().size() > 0)
		{
			downloading_issues_grid_view.setVisibility(View.VISIBLE);
			no_downloads_are_in_progress_message.setVisibility(View.GONE);
		}
		else
		{
			no_downloads_are_in_progress_message.setVisibility(View.VISIBLE);
			downloading_issues_grid_view.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for confirmation, then marks the content as no longer downloading and broadcasts a
	 * cancel request carrying both the id and the serialized content.
	 */
	public void cancelIssueDownload(final Content content)
	{
		try
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext, R.style.AppCompatAlertDialogStyle);
			builder.setTitle("Are you sure you want to cancel downloading this magazine?");
			builder.setMessage("This magazine will be removed from the download queue");
			// Not cancelable, so only the two buttons can close the dialog.
			builder.setCancelable(false);

			builder.setPositiveButton("Okay", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MCProgressDialog.showProgressDialog(activityContext, "Cancelling Issue Downloading, Please wait..");
					content.setContentState(Constants.ContentState.ContentStateNone);

					Intent sendIntent = new Intent("com.obrolix.CancelDownload");
					sendIntent.putExtra("contentId", content.getId());
					sendIntent.putExtra("content", content);
					// LocalBroadcastManager.sendBroadcast delivers asynchronously on the main
					// thread, so the progress dialog below is hidden before any receiver reacts,
					// including this activity's own.
					LocalBroadcastManager.getInstance(activityContext).sendBroadcast(sendIntent);

					MCProgressDialog.hideProgressDialog();
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();

			// The message view exists only after show(), which is why the styling comes after it.
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_dialog_text_font_size));

			Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (nbutton != null)
				nbutton.setTextColor(ContextCompat.getColor(activityContext, R.color.gray));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Read before branching; it is null for actions sent without an id.
				String contentId = intent.getStringExtra("contentId");

				// A refresh applies whatever the id is, unlike the per-cell actions below.
				if (intent.getAction().equals("com.obrolix.RefreshView"))
				{
					checkForDownloadingIssues();
					downloadManagerIssuesGridViewAdapter.notifyDataSetChanged();
				}
				else
				{
					if (downloading_issues_grid_view != null)
					{
						// GridView children are only the cells currently laid out, so off-screen
						// issues get no direct update and rely on the adapter rebinding them.
						for (int i = 0; i < downloading_issues_grid_view.getChildCount(); i++)
						{
							DownloadManagerIssuesGridViewAdapter.DownloadManagerIssueViewViewHolder downloadIssueViewViewHolder = (DownloadManagerIssuesGridViewAdapter.DownloadManagerIssueViewViewHolder) downloading_issues_grid_view.getChildAt(i).getTag();

							// Ids are matched case-insensitively.
							if (downloadIssueViewViewHolder.getContentId().equalsIgnoreCase(contentId))
							{
								final ProgressBar download_progress_bar = downloadIssueViewViewHolder.download_progress_bar;
								final ImageView download_status_icon = downloadIssueViewViewHolder.download_status_icon;
								final ImageView pause_or_resume_download_icon = downloadIssueViewViewHolder.pause_or_resume_download_icon;

								if (intent.getAction().equals("com.obrolix.DownloadProgressReceive"))
								{
									float total = intent.getFloatExtra("total", 1f);
									float downloaded = intent.getFloatExtra("downloaded", 0f);
									// The default total of 1 avoids dividing by zero when the
									// extra is missing; for example, downloaded 2.5 of total 10
									// gives 25, and the int cast truncates any fraction.
									int progress = (int) (downloaded / total * 100);

									// Progress is drawn only for the issue that GlobalContent
									// marks as currently downloading.
									if (contentId.equals(GlobalContent.currentDownloadingIssue.getId()))
									{
										download_progress_bar.setVisibility(View.VISIBLE);
										download_progress_bar.setProgress(progress);
										download_status_icon.setImageResource(R.drawable.icon_downloading);
									}
								}
								else if (intent.getAction().equals("com.obrolix.DownloadFinish"))
								{
									checkForDownloadingIssues();
									downloadManagerIssuesGridViewAdapter.notifyDataSetChanged();
								}
								else if (intent.getAction().equals("com.obrolix.PauseDownload"))
								{
									pause_or_resume_download_icon.setImageResource(R.drawable.icon_continue_download);
									download_progress_bar.setVisibility(View.VISIBLE);
									download_status_icon.setImageResource(R.drawable.icon_downloading);
								}
								else if (intent.getAction().equals("com.obrolix.ResumeDownload"))
								{
									pause_or_resume_download_icon.setImageResource(R.drawable.icon_pause_download);
									download_progress_bar.setVisibility(View.VISIBLE);
									download_status_icon.setImageResource(R.drawable.icon_downloading);
								}
								else if (intent.getAction().equals("com.obrolix.CancelDownloadConfirmation"))
								{
									// The dialog opens only when the target cell is visible; the
									// content comes from the intent, not from the grid.
									Content content = (Content) intent.getSerializableExtra("content");
									cancelIssueDownload(content);
								}
								else if (intent.getAction().equals("com.obrolix.CancelDownload"))
								{
									checkForDownloadingIssues();
									downloadManagerIssuesGridViewAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	private void registerAllBroadcasts()
	{
		// One receiver is registered under seven separate filters, and the action checks inside
		// onReceive tell them apart.
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.DownloadProgressReceive"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.DownloadFinish"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.PauseDownload"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.ResumeDownload"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.CancelDownload"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.CancelDownloadConfirmation"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.RefreshView"));
	}

	private void unRegisterAllBroadcasts()
	{
		LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(broadcastReceiver);
	}
}
