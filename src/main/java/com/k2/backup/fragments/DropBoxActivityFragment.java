/*
 * Shows the progress of a Dropbox upload (backup) or download (restore) inside DropBoxActivity.
 * The factory methods set the "type" argument, and onCreateView copies it into the static
 * operationType that the receiver and the cancel button read. A broadcast receiver for
 * "dropBoxUpdate" is registered in onAttach and unregistered in onDetach. It turns each broadcast
 * into progress bar steps, status text and changes to the activity's flags, and on a finished
 * restore it passes the downloaded path to startInstallation. The cancel button asks for
 * confirmation while an operation is active and otherwise cancels directly.
 */
package com.k2.backup.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k2.backup.DropBoxActivity;
import com.k2.backup.Enum.CallerType;
import com.k2.backup.R;
import com.k2.backup.intentService.DropBoxDownloadService;
import com.k2.backup.util.Dialogs;

public class DropBoxActivityFragment extends Fragment
{

	/**
	 * Type of DropBox operation, Either backup or restore
	 */
	static String operationType = "backup";

	DropBoxActivity dropBoxActivity;
	ObjectAnimator cloudAnim;

	public static DropBoxActivityFragment newBackupInstance()
	{
		DropBoxActivityFragment fragment = new DropBoxActivityFragment();

		Bundle args = new Bundle();
		args.putString("type", "backup");
		fragment.setArguments(args);

		return fragment;
	}

	public static DropBoxActivityFragment newRestoreInstance()
	{
		DropBoxActivityFragment fragment = new DropBoxActivityFragment();

		Bundle args = new Bundle();
		args.putString("type", "restore");
		fragment.setArguments(args);

		return fragment;
	}

	private TextView dropBoxStatusText;
	private ProgressBar progress;
	private Button cancel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_drop_box, container, false);

		dropBoxStatusText = (TextView) rootView.findViewById(R.id.dropbox_status_text);
		progress = (ProgressBar) rootView.findViewById(R.id.upload_progress);
		cancel = (Button) rootView.findViewById(R.id.cancel_db_upload);
		dropBoxActivity = (DropBoxActivity) getActivity();

		// Overwrites the static default of "backup". getArguments() must not be null, so the
		// fragment has to be built through a factory method.
		operationType = getArguments().getString("type");

		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The confirmation dialog shows only while a backup or restore is running;
				// otherwise the activity cancels straight away.
				if(dropBoxActivity.backupActive || dropBoxActivity.restoreActive)
					Dialogs.cancelOperationDialog(getActivity(), CallerType.DROP_BOX_ACTIVITY, operationType);
				else
					dropBoxActivity.cancel();
			}
		});

		// Moves the icon to y=120 and back every 1.3 seconds with no end; it stops only when the
		// animator is cancelled on completion or in onDetach.
		cloudAnim = ObjectAnimator.ofFloat(rootView.findViewById(R.id.dropbox_icon), "y", 120);
		cloudAnim.setDuration(1300);
		cloudAnim.setRepeatCount(ObjectAnimator.INFINITE);
		cloudAnim.setRepeatMode(ObjectAnimator.REVERSE);
		cloudAnim.start();

		return rootView;
	}

	public void setStatusText(String text)
	{
		if(dropBoxStatusText != null)
			dropBoxStatusText.setText(text);
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Registered on the host activity for the whole attachment, even before the view exists,
		// and paired with the unregister in onDetach.
		getActivity().registerReceiver(progressUpdate, new IntentFilter("dropBoxUpdate"));
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		getActivity().unregisterReceiver(progressUpdate);
		super.onDetach();
		cloudAnim.cancel();
	}

	BroadcastReceiver progressUpdate = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcast protocol: a "nos" extra equal to "complete" marks the end. Without "nos",
			// the int extra "no" carries -69 for an error or else the current progress.
			String nos = intent.getStringExtra("nos");
			if(nos != null)
			{
				if(nos.equals("complete"))
				{
					String completeText = getString(R.string.upload_complete);
					// A finished restore also hides the cancel button and starts installing from
					// the "path" extra.
					if(operationType.equals("restore"))
					{
						completeText = getString(R.string.download_complete);
						completeText += ", " + getString(R.string.starting_install);
						cancel.setVisibility(View.INVISIBLE);

						String path = intent.getStringExtra("path");
						dropBoxActivity.startInstallation(path);
					}

					progress.setVisibility(View.GONE);
					setStatusText(completeText);
					cancel.setText(context.getString(R.string.done));
					cancel.setBackgroundResource(R.drawable.button_done);

					// Vibrates only when a backup finishes and vibration is enabled; this is
					// checked before backupActive is cleared just below.
					if(dropBoxActivity.backupActive && dropBoxActivity.vibrate_enabled)
						dropBoxActivity.myVib.vibrate(500);

					dropBoxActivity.backupActive = false;
					dropBoxActivity.downloadFinished = true;
					cloudAnim.cancel();
					DropBoxActivity.lastUploadedFileIndex = -1;
				}
			} else
			{
				// A missing "no" gives -1, which falls through to the progress branch.
				int no = intent.getIntExtra("no", -1);
				if(no == -69)
				{
					String errorText = intent.getStringExtra("errorText");
					dropBoxActivity.showError(-69, errorText);
				} else
				{
					if(operationType.equals("restore"))
					{
						// On a restore, every progress broadcast sets the bar's maximum again to
						// the size of the restore list.
						showProgress(DropBoxDownloadService.restoreAppList.size());
						String text = String.format(getString(R.string.downloading_from), "Dropbox");
						setStatusText(text);
					}
					int prog = progress.getProgress();
					// If "no" is missing, the current progress is kept. For example, progress 5
					// with no extra stays 5.
					prog = intent.getIntExtra("no", prog);
					progress.setProgress(prog);
				}
			}
		}
	};

	/**
	 * Makes the bar and cancel button visible if they are hidden, then sets the bar's maximum.
	 */
	public void showProgress(int max)
	{
		if(progress.getVisibility() != View.VISIBLE)
			progress.setVisibility(View.VISIBLE);

		if(cancel.getVisibility() != View.VISIBLE)
			cancel.setVisibility(View.VISIBLE);

		progress.setMax(max);
	}
}
