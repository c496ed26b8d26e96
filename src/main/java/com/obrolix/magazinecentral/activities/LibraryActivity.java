/*
 * Displays the downloaded issues in a grid and reacts to download and archive events broadcast
 * locally. onCreate binds the adapter and shows either the grid or an empty-state message, based
 * on GlobalContent's library list. It then registers one receiver for seven actions, and onDestroy
 * unregisters it. Archiving goes through a confirmation dialog that removes the issue's database
 * row, its folder and its cached cover images, then refreshes the shared list and the grid.
 * Download events update only the visible cell whose view holder holds the matching content id.
 */
package com.obrolix.magazinecentral.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import android.widget.Toast;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.adapters.LibraryIssuesGridViewAdapter;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.database.DBHelper;

import java.io.File;

@SuppressWarnings("SameParameterValue")
public class LibraryActivity extends AppCompatActivity
{
	public static final String TAG = "LibraryActivity";
	private Context activityContext;
	private DBHelper dbHelper;
	private MCTextView no_issues_found_message;
	private GridView library_issues_grid_view;
	private LibraryIssuesGridViewAdapter libraryIssuesGridViewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);

		try
		{
			activityContext = this;
			library_issues_grid_view = (GridView) findViewById(R.id.library_issues_grid_view);
			no_issues_found_message = (MCTextView) findViewById(R.id.no_issues_found_message_in_library);

			dbHelper = new DBHelper(activityContext);

			libraryIssuesGridViewAdapter = new LibraryIssuesGridViewAdapter(activityContext, this);
			library_issues_grid_view.setAdapter(libraryIssuesGridViewAdapter);

			// Called here and again after an archive or refresh, so visibility follows the shared
			// library list.
			checkForLibraryIssues();

			// Registered after the adapter and views exist, since the receiver uses both.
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
		// One unregister call removes the receiver from every filter it was added under.
		unRegisterAllBroadcasts();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The dialogs are static singletons, so they are closed here to keep them from outliving
		// this window.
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
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	public void closeActivity(View view)
	{
		onBackPressed();
	}

	public void goToHomePage(View view)
	{
		// Unlike the home action in DownloadManagerActivity, this only goes back one screen.
		onBackPressed();
	}

	public void showDownloadManager(View view)
	{
		Intent intent = new Intent(activityContext, DownloadManagerActivity.class);
		startActivity(intent);
		// Forward screens slide in from the right, mirroring the back animation.
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	public void showLibrarySearch(View view)
	{
		Intent intent = new Intent(activityContext, LibrarySearchActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	public void checkForLibraryIssues()
	{
		// Only visibility changes here; callers also notify the adapter to redraw the cells.
		if (GlobalContent.getInstance().getLibraryIssuesList().size() > 0)
		{
			library_issues_grid_view.setVisibility(View.VISIBLE);
			no_issues_found_message.setVisibility(View.GONE);
		}
		else
		{
			no_issues_found_message.setVisibility(View.VISIBLE);
			library_issues_grid_view.setVisibility(View.GONE);
		}
	}

	/**
	 * Order on confirm: the database row first, then the issue files and cover images, then the
	 * shared contents are updated so the visibility check and adapter see the shorter list.
	 */
	public void archiveIssue(final String contentId)
	{
		try
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext, R.style.AppCompatAlertDialogStyle);
			builder.setTitle("Are you sure you want to archive this magazine ?");
			builder.setMessage("This magazine will be removed from your device. You may download it again at anytime for free.");
			// Not cancelable, so only the two buttons can close the dialog.
			builder.setCancelable(false);

			builder.setPositiveButton("Archive", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					MCProgressDialog.showProgressDialog(activityContext, "Deleting Issue, Please wait..");

					dbHelper.deleteContent(contentId);

					// The issue path is the shared folder prefix with the id appended directly, so
					// the prefix must end with a separator.
					File deletingFile = new File(GlobalContent.issueFolderPath + contentId);
					deleteFile(deletingFile);

					// Two cover sizes are cached per issue under Catalog; a file that does not
					// exist simply fails to delete and no error is raised.
					deletingFile = new File(getFilesDir() + "/Catalog/" + contentId + "_370.jpeg");
					deleteFile(deletingFile);

					deletingFile = new File(getFilesDir() + "/Catalog/" + contentId + "_200.jpeg");
					deleteFile(deletingFile);

					Toast.makeText(activityContext, "Issue deleted successfully..!", Toast.LENGTH_LONG).show();

					// Must run before checkForLibraryIssues, which reads the library list from
					// GlobalContent.
					GlobalContent.getInstance().updateDownloadedContents();

					checkForLibraryIssues();
					libraryIssuesGridViewAdapter.notifyDataSetChanged();

					MCProgressDialog.hideProgressDialog();
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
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

	/**
	 * Deletes recursively, children first, because File.delete fails on a non-empty directory; a
	 * plain file skips the loop. This overloads Context.deleteFile(String) and does not replace
	 * it.
	 */
	public void deleteFile(File deletingFile)
	{
		if (deletingFile.isDirectory())
		{
			for (File child : deletingFile.listFiles())
				deleteFile(child);
		}

		deletingFile.delete();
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

				// Archive requests are handled before the per-cell loop, so they need no visible
				// cell.
				if (intent.getAction().equals("com.obrolix.ArchiveIssue"))
					archiveIssue(contentId);
				else if (intent.getAction().equals("com.obrolix.RefreshView"))
				{
					checkForLibraryIssues();
					libraryIssuesGridViewAdapter.notifyDataSetChanged();
				}
				else
				{
					if (library_issues_grid_view != null)
					{
						// Only cells currently laid out are children; off-screen issues update
						// when the adapter rebinds them.
						for (int i = 0; i < library_issues_grid_view.getChildCount(); i++)
						{
							LibraryIssuesGridViewAdapter.LibraryIssueViewViewHolder libraryIssueViewViewHolder = (LibraryIssuesGridViewAdapter.LibraryIssueViewViewHolder) library_issues_grid_view.getChildAt(i).getTag();

							// Ids are matched case-insensitively.
							if (libraryIssueViewViewHolder.getContentId().equalsIgnoreCase(contentId))
							{
								final ImageView download_status_icon = libraryIssueViewViewHolder.download_status_icon;
								final ImageView delete_magazine_icon = libraryIssueViewViewHolder.delete_magazine_icon;
								final ProgressBar download_progress_bar = libraryIssueViewViewHolder.download_progress_bar;

								if (intent.getAction().equals("com.obrolix.DownloadProgressReceive"))
								{
									float total = intent.getFloatExtra("total", 1f);
									float downloaded = intent.getFloatExtra("downloaded", 0f);
									// The default total of 1 avoids dividing by zero; for example,
									// downloaded 3 of total 4 gives 75.
									int progress = (int) (downloaded / total * 100);

									if (contentId.equals(GlobalContent.currentDownloadingIssue.getId()))
									{
										download_progress_bar.setVisibility(View.VISIBLE);
										download_progress_bar.setProgress(progress);
										download_status_icon.setImageResource(R.drawable.icon_downloading);
										// The delete icon stays hidden while a download is active
										// and returns on finish.
										delete_magazine_icon.setVisibility(View.INVISIBLE);
									}
								}
								else if (intent.getAction().equals("com.obrolix.DownloadFinish"))
								{
									download_progress_bar.setVisibility(View.INVISIBLE);
									download_status_icon.setImageResource(R.drawable.icon_preview);
									delete_magazine_icon.setVisibility(View.VISIBLE);
								}
								else if (intent.getAction().equals("com.obrolix.PauseDownload"))
								{
									// Pausing hides the bar and resets it to 0; the next progress
									// event shows it again at the real value.
									download_progress_bar.setVisibility(View.INVISIBLE);
									download_progress_bar.setProgress(0);
									download_status_icon.setImageResource(R.drawable.icon_downloading);
									delete_magazine_icon.setVisibility(View.INVISIBLE);
								}
								else if (intent.getAction().equals("com.obrolix.ResumeDownload"))
								{
									download_progress_bar.setVisibility(View.VISIBLE);
									download_status_icon.setImageResource(R.drawable.icon_downloading);
									delete_magazine_icon.setVisibility(View.INVISIBLE);
								}
								else if (intent.getAction().equals("com.obrolix.CancelDownload"))
									libraryIssuesGridViewAdapter.notifyDataSetChanged();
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
		// One receiver under seven filters; onReceive tells the actions apart.
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.DownloadProgressReceive"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.DownloadFinish"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.ArchiveIssue"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.PauseDownload"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.ResumeDownload"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.CancelDownload"));
		LocalBroadcastManager.getInstance(activityContext).registerReceiver(broadcastReceiver, new IntentFilter("com.obrolix.RefreshView"));
	}

	private void unRegisterAllBroadcasts()
	{
		LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(broadcastReceiver);
	}
}
