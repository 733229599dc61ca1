/*
 * Uploads a list of local files to Dropbox one at a time on the IntentService worker thread,
 * overwriting remote copies, and reports progress through a notification and through
 * "dropBoxUpdate" broadcasts limited to this app's package. startUpload must be the entry point:
 * it fills the static api, baseDir, context and notification builder that onHandleIntent and
 * uploadAFile read, posts the first notification, and then starts the service. Each file's outcome
 * goes into a text log that is written to the backup location after the loop. Any upload error
 * sets the shared cancelled flag and empties fileList, which ends the loop; cancel() can also set
 * the flag from outside.
 */
package com.k2.backup.intentService;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.k2.backup.App;
import com.k2.backup.DropBoxActivity;
import com.k2.backup.R;
import com.k2.backup.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DropBoxUploadService extends IntentService {
	private StringBuilder logBuilder;
	/**
	 * Sent as the "no" extra of an error broadcast in place of a file count.
	 */
	final static int failed = -69;
	/**
	 * Notification id shared by every notify call here, so each call replaces the same
	 * notification.
	 */
	static int id = 1;
	final static String TAG = "DropBoxUploadService";
	/**
	 * These are static so that startUpload, which runs in the caller, can hand them to the service
	 * instance without putting them in the Intent.
	 */
	static DropboxAPI<?> api;
	static String baseDir;
	String backupLocation;
	static Context context;
	static NotificationManager mNotifyManager;
	static NotificationCompat.Builder mBuilder;
	/**
	 * Replaced by the Intent's list in onHandleIntent; dropBoxUpdateError clears it to stop the
	 * upload loop.
	 */
	public static ArrayList<File> fileList;
	/**
	 * Read between files and reset to false at the start of every handled intent, so a cancel()
	 * made before the service reaches onHandleIntent is discarded.
	 */
	public static boolean cancelled = false;

	/**
	 * Only the backup location and the file list (as a Serializable) travel in the Intent; the
	 * rest is stored in static fields that onHandleIntent later reads. The progress bar starts at
	 * 0 of mFileList.size().
	 */
	public static void startUpload(Context mContext, String mBaseDir,ArrayList<File> mFileList,
			DropboxAPI<?> mApi, String backupLocation) {
		Intent intent = new Intent(mContext, DropBoxUploadService.class);
		intent.setAction("startUpload");
		intent.putExtra("backupLocation", backupLocation);
		DropBoxUploadService.baseDir = mBaseDir;
		DropBoxUploadService.context = mContext;
		DropBoxUploadService.api = mApi;
		intent.putExtra("fileList",mFileList);
		mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(context);
		String text = String.format(context.getString(R.string.uploading_to),"Dropbox");
		mBuilder.setContentTitle(context.getString(R.string.app_name))
    	.setContentText(text)
    	.setOngoing(true)
    	.setAutoCancel(true)
    	.setSmallIcon(R.drawable.ic_launcher);

		mBuilder.setProgress(mFileList.size(), 0, false);
		mNotifyManager.notify(id,mBuilder.build());
		context.startService(intent);
	}

	public DropBoxUploadService() {
		super("DropBoxUploadService");
	}

	/**
	 * Runs on the IntentService worker thread, and queued intents are handled one after another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			Log.d(TAG,"Started");
			cancelled = false;
			if(action.equals("startUpload")) {
				backupLocation = intent.getStringExtra("backupLocation");
				fileList = (ArrayList<File>) intent.getSerializableExtra("fileList");
				logBuilder = new StringBuilder();
				File file;
				// The loop bound is read again on each pass, so clearing fileList in
				// dropBoxUpdateError makes the next check fail and ends the loop.
				for (int i = 0; i < fileList.size(); i++) {
					file = fileList.get(i);
					Log.d(TAG,"Last uploaded app - " + DropBoxActivity.lastUploadedFileIndex);
					Log.d(TAG,file.getName());
					if (!isCancelled()) {
						// Resume rule: with lastUploadedFileIndex = 2, indices 0 and 1 are skipped
						// and index 2 is sent again, replacing the remote copy. A negative index
						// uploads everything.
						if (DropBoxActivity.lastUploadedFileIndex < 0 || i >= DropBoxActivity.lastUploadedFileIndex) {
							Log.d(TAG,"Started");
							uploadAFile(file);
							// Recorded after uploadAFile returns, whether or not the upload
							// succeeded.
							DropBoxActivity.lastUploadedFileIndex = i;
						} else {
							Log.d(TAG,"Skipped");
						}
						// The broadcast and the notification update also run for skipped files, so
						// the count still moves past them.
						Intent not =  new Intent("dropBoxUpdate");
						not.putExtra("no", i+1);
						not.setPackage(App.getContext().getPackageName());
						App.getContext().sendBroadcast(not);
						// The notification matches the broadcast: after the third file it shows 3.
						mBuilder.setProgress(fileList.size(), i+1, false).setContentInfo("Dropbox");

						mNotifyManager.notify(id,mBuilder.build());
					} else {
						Log.d(TAG,"Cancel skip");
					}
				}

				// Written even after a cancel or an error, holding the entries gathered so far.
				FileUtils.createLogFile(logBuilder,"dropBoxUploadLog.txt",backupLocation);
				// On cancel or error the completion notice is skipped, and onDestroy then removes
				// the notification.
				if(!isCancelled()) {
					Intent not =  new Intent("dropBoxUpdate");
					not.putExtra("nos", "complete");
					not.setPackage(App.getContext().getPackageName());
					App.getContext().sendBroadcast(not);
					mBuilder.setContentText(context.getText(R.string.upload_complete))
							.setOngoing(false)
							.setContentInfo("")
							.setProgress(0, 0, false);
					mNotifyManager.notify(id, mBuilder.build());
				}
			}
		}
	}

	/**
	 * Uploads one file synchronously and records the outcome in logBuilder. Every failure is
	 * turned into an error broadcast through dropBoxUpdateError, which also stops the whole run.
	 */
	private void uploadAFile(File mFile){
		logBuilder.append("\n\n/**\n * ");
		if (mFile != null) logBuilder.append(mFile.toString());
		logBuilder.append("\n */");
		logBuilder.append("\n\nStarting upload");

		// try-with-resources closes the stream once the upload finishes or fails.
		try (FileInputStream fis = new FileInputStream(mFile)) {
			String path = mFile.getPath();
			// Remote path is the local path relative to the base directory
			if (path.contains(baseDir)) path = path.replace(baseDir,"");

			// With baseDir /sdcard/Backup, the file /sdcard/Backup/apps/a.apk is sent to
			// /apps/a.apk. replace removes every occurrence of baseDir, not only a leading one.
			DropboxAPI.UploadRequest mRequest = api.putFileOverwriteRequest(path, fis, mFile.length(),
					new ProgressListener() {
						@Override
						public long progressInterval() {
							// Report progress every second
							return 1000;
						}

						@Override
						public void onProgress(long progress, long total) {
						}
					});
			// Building the request does not transfer anything; upload() blocks until the transfer
			// ends and throws on failure.
			if (mRequest != null) {
				mRequest.upload();
				logBuilder.append("\nSuccess");
				Log.d(TAG,"Upload success");
			}

		} catch (DropboxUnlinkedException e) {
			// This session wasn't authenticated properly or user unlinked
			logBuilder.append("This app wasn't authenticated properly.");
			dropBoxUpdateError("Authentication error");

		} catch (DropboxFileSizeException e) {
			// File size too big to upload via the API
			logBuilder.append("This file is too big to upload");
			dropBoxUpdateError("File too big to upload");

		} catch (DropboxPartialFileException e) {
			// The operation was canceled
			logBuilder.append("Upload canceled");
			dropBoxUpdateError("Upload canceled");

		} catch (DropboxServerException e) {
			// Server-side exception
			if (e.error == DropboxServerException._401_UNAUTHORIZED) {
				dropBoxUpdateError("Authentication error");
				// Unauthorized
			} else if (e.error == DropboxServerException._403_FORBIDDEN) {
				dropBoxUpdateError("Access denied");
				// Not allowed to access this
			} else if (e.error == DropboxServerException._404_NOT_FOUND) {
				dropBoxUpdateError("404 not found");
				// path not found
			} else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
				dropBoxUpdateError("Dropbox storage limit exceeded");
				// user is over quota
			} else {
				dropBoxUpdateError("Unknown error");

			}
			// The log prefers userError when it is present and falls back to the raw error text.
			if (e.body.userError != null) {
				logBuilder.append(e.body.userError);
			} else {
				logBuilder.append(e.body.error);
			}
		} catch (DropboxIOException e) {
			// Network error
			logBuilder.append("Network error.  Try again.");
			dropBoxUpdateError("Network error, please check your connection");
		} catch (DropboxParseException e) {
			// Response from Dropbox could not be parsed
			logBuilder.append("Dropbox error.  Try again.");
			dropBoxUpdateError("Dropbox error, please try again later");
		} catch (DropboxException e) {
			// Unknown error
			logBuilder.append("Unknown error.  Try again.");
			dropBoxUpdateError("Unknown error");
		} catch (IOException e) {
			// The local file is missing or unreadable
			e.printStackTrace();
			logBuilder.append("Unable to read the file.");
			dropBoxUpdateError("Unable to read file");
		}
	}

	@Override
	public void onDestroy() {
		// Runs once the queue is empty or after stopSelf. A cancelled run removes all of this
		// app's notifications, including the progress one.
		mBuilder.setOngoing(false);
		if (isCancelled()) {
			mNotifyManager.cancelAll();
		}
		super.onDestroy();
		Log.d(TAG,"Destroyed");
	}
	/**
	 * Marks the run cancelled and empties fileList, so the loop in onHandleIntent stops after the
	 * current file. It then broadcasts the error text with "no" set to failed and asks the service
	 * to stop.
	 */
	private void dropBoxUpdateError(String error) {
		Intent not =  new Intent("dropBoxUpdate");
		not.putExtra("no", failed);
		cancel();
		fileList.clear();
		not.putExtra("errorText", error);
		not.setPackage(App.getContext().getPackageName());
		App.getContext().sendBroadcast(not);
		stopSelf();
	}

	public static boolean isCancelled(){
		return cancelled;
	}
	/**
	 * Static so that code outside the service can stop an upload; it takes effect at the next
	 * per-file check.
	 */
	public static void cancel(){
		cancelled = true;
	}
}
