/*
 * Shows device build details, SELinux mode, app counts, BusyBox/ToyBox status and storage use for
 * the data partition and /system. onCreateView fills the build details at once and starts
 * BackGroundMagic, which does the slow probes off the UI thread and writes the results into the
 * views in onPostExecute. getSysStorage runs "df /system" and passes its output to getSystemStats;
 * the three numbers it returns land in sysTotal, sysUsed and sysFree for onPostExecute to read.
 * The root check runs only when the button is tapped, and it opens at most one su session per
 * process because the session and its answer are kept in static fields.
 */
package com.k2.backup.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k2.backup.R;
import com.k2.backup.util.CMDProcessor;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.PMUtils;
import com.k2.backup.util.Util;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Diagnostics extends Fragment
{
	public static final String ARG_SECTION_NUMBER = null;

	private final String mManufacturer = android.os.Build.MANUFACTURER;
	public final String mModel = android.os.Build.MODEL;
	private final String mDevice = android.os.Build.DEVICE;
	private final String mBoard = android.os.Build.BOARD;
	private final String mBootLoader = android.os.Build.BOOTLOADER;
	private final String mBuild = android.os.Build.DISPLAY;
	private final String mHardware = android.os.Build.HARDWARE;
	private final String mBrand = android.os.Build.BRAND;
	private final String mId = android.os.Build.ID;
	private final String mProduct = android.os.Build.PRODUCT;
	/**
	 * Passed to cpu() to pick the label shown on the CPU line.
	 */
	int cores = Runtime.getRuntime().availableProcessors();
	private boolean mBusyBox = false, mToyBox = false;
	private String mAccessRoot = "";
	TextView mSysFree, mDataFree, mSysMax, mDataMax, mSysUsed, mDataUsed, mDeviceText, mAppText, mRootText, mBusyboxText, mSeLinux;
	private Button rootCheck;
	/**
	 * Static, so they are shared by every instance; the background task writes them and
	 * onPostExecute reads them.
	 */
	private static String SYSTEM_TOTAL, SYSTEM_USED, SYSTEM_FREE, DATA_TOTAL, DATA_USED, DATA_FREE;
	Context context;
	private long dataAvail;
	private long dataTotal;

	/**
	 * Filled by getSysStorage in whatever units df prints; onPostExecute uses them directly as
	 * progress bar values.
	 */
	public int sysFree;
	public int sysTotal;
	public int sysUsed;
	ProgressBar data, internal;
	/**
	 * Static, so once opened the session outlives this fragment, and later taps reuse the stored
	 * answer instead of asking su again.
	 */
	private static Shell.Interactive rootSession;
	// The answer of the root session's opening, kept for later checks so none runs su on the UI thread.
	private static boolean rooted;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_diagnostics, container, false);
		context = getActivity();

		mDeviceText = (TextView) rootView.findViewById(R.id.device);
		mAppText = (TextView) rootView.findViewById(R.id.app);
		mRootText = (TextView) rootView.findViewById(R.id.root_stat);
		mBusyboxText = (TextView) rootView.findViewById(R.id.busybox_stat);
		data = (ProgressBar) rootView.findViewById(R.id.dataProg);
		internal = (ProgressBar) rootView.findViewById(R.id.internalProg);
		mSysFree = (TextView) rootView.findViewById(R.id.sysFree);
		mSysMax = (TextView) rootView.findViewById(R.id.sysTotal);
		mSysUsed = (TextView) rootView.findViewById(R.id.sysUsed);
		mDataFree = (TextView) rootView.findViewById(R.id.dataFree);
		mDataMax = (TextView) rootView.findViewById(R.id.dataTotal);
		mDataUsed = (TextView) rootView.findViewById(R.id.dataUsed);
		rootCheck = (Button) rootView.findViewById(R.id.check_root);
		mSeLinux = (TextView) rootView.findViewById(R.id.se_linux_stat);

		mDeviceText.setText(context.getString(R.string.manufacturer) + ": " + mManufacturer.toUpperCase() + "\n" +
				context.getString(R.string.model) + ": " + mModel + "\n" +
				context.getString(R.string.board) + ": " + mBoard + "\n" +
				context.getString(R.string.bootloader) + ": " + mBootLoader + "\n" +
				context.getString(R.string.build) + ": " + mBuild + "\n" +
				context.getString(R.string.brand) + ": " + mBrand.toUpperCase() + "\n" +
				context.getString(R.string.cpu) + ": " + cpu(cores));

		// mAccessRoot is still empty at this point, so the line stays blank and hidden until
		// openRootShell fills it.
		mRootText.setText(mAccessRoot);

		mRootText.setVisibility(View.GONE);

		// Any state other than enforcing is reported as permissive.
		if(CMDProcessor.isSELinuxEnforcing())
		{
			mSeLinux.setText(context.getString(R.string.enforcing));
		} else
		{
			mSeLinux.setText(context.getString(R.string.permissive));
		}

		rootCheck.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// openRootShell sets the text either at once or later from its callback. Hiding
				// the button means this view cannot start a second check.
				openRootShell();
				mRootText.setVisibility(View.VISIBLE);
				rootCheck.setVisibility(View.GONE);
			}
		});

		// The context is handed in explicitly because the task reads its own context field, not
		// the fragment's.
		new BackGroundMagic().setContext(context).execute();

		return rootView;
	}

	/**
	 * Only core counts of 1, 2, 4, 6 and 8 have labels; any other count, such as 3, gives
	 * "Unknown".
	 */
	public String cpu(int core)
	{
		String cpuInfo;
		switch(core)
		{
			case 1:
				cpuInfo = context.getString(R.string.cpu1);
				break;

			case 2:
				cpuInfo = context.getString(R.string.cpu2);
				break;

			case 4:
				cpuInfo = context.getString(R.string.cpu4);
				break;

			case 6:
				cpuInfo = context.getString(R.string.cpu6);
				break;

			case 8:
				cpuInfo = context.getString(R.string.cpu8);
				break;

			default:
				cpuInfo = "Unknown";
				break;
		}
		return cpuInfo;
	}

	public void storage()
	{
		// The data partition is measured through StatFs. doInBackground treats the two results as
		// bytes, dividing them by 1024 * 1024.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		dataAvail = FileUtils.getAvailableInternalMemorySize(stat);
		dataTotal = FileUtils.getTotalInternalMemorySize(stat);
	}

	public void getSysStorage()
	{
		CMDProcessor cmd = new CMDProcessor();
		// runWaitFor blocks until df exits, so this must run off the UI thread, as it does from
		// doInBackground.
		CMDProcessor.CommandResult result = cmd.sh.runWaitFor("df /system");
		String res = result.stdout;
		// Index 0, 1 and 2 are taken as total, used and free, following df's column order. Any
		// field not found stays 0, and onPostExecute then leaves the system bar alone.
		int[] sizes = getSystemStats(res);
		sysTotal = sizes[0];
		sysUsed = sizes[1];
		sysFree = sizes[2];

		//Convert the sizes to readable file size
		SYSTEM_TOTAL = Util.readableFileSize(sizes[0]);
		SYSTEM_USED = Util.readableFileSize(sizes[1]);
		SYSTEM_FREE = Util.readableFileSize(sizes[2]);
	}

	private void openRootShell()
	{

		// Once a session exists, the cached result answers the check without prompting su again.
		if(rootSession != null)
		{
			if(rooted)
				mRootText.setText(context.getText(R.string.rooted));
			else
				mRootText.setText(context.getText(R.string.unrooted));
		} else
		{
			// The dialog can't be cancelled, so it blocks the screen until the open callback
			// dismisses it.
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setTitle("Please wait");
			dialog.setMessage("Offering blood sacrifice to the root gods...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();

			// Requests an su shell with a 5-second watchdog. The listener fires once the open
			// attempt ends, and any non-zero exit code is treated as unrooted.
			rootSession = new Shell.Builder().useSU().setWantSTDERR(true).setWatchdogTimeout(5)
					.setMinimalLogging(true).open(new Shell.OnCommandResultListener()
					{
						@Override
						public void onCommandResult(int commandCode, int exitCode, List<String> output)
						{
							dialog.dismiss();
							// Exit code 0 means the su session opened, which already answers the check.
							rooted = exitCode == 0;
							if(exitCode != 0)
							{
								mRootText.setText(context.getText(R.string.unrooted));
							} else
							{
								mRootText.setText(context.getText(R.string.rooted));
							}
						}
					});
		}
	}

	/**
	 * The lookbehind and the trailing \s+ match only whole numeric fields. For "/dev/block/x
	 * 1032088 654320 377768 63% /system" the result is {1032088, 654320, 377768}; "63" fails
	 * because '%' follows it. A number that ends the string with no trailing whitespace is not
	 * counted. A field above int range makes parseInt throw NumberFormatException.
	 */
	public int[] getSystemStats(String output)
	{
		int[] sizes = new int[3];
		int i = 0;
		// Only whole fields count, so digits ending the device name (mmcblk0p12) are not a size.
		Pattern p = Pattern.compile("(?<=\\s)(\\d+)\\s+");
		Matcher m = p.matcher(output);
		// Matching goes on after three values, but later matches are ignored.
		while(m.find())
			if(i < 3)
				sizes[i++] = Integer.parseInt(m.group().trim());
		return sizes;
	}

	/**
	 * doInBackground runs on a worker thread and stores its results in fields. onPostExecute then
	 * copies them into the views on the UI thread.
	 */
	private class BackGroundMagic extends AsyncTask<Void, Void, Void>
	{
		int dataTotalMb;
		int dataAvailMb;
		int dataUsedMb;
		private String appCountData = "";
		/**
		 * Shadows the fragment's context field; it is set through setContext before execute().
		 */
		private Context context = null;

		public BackGroundMagic setContext(Context context)
		{
			this.context = context;
			return this;
		}

		@Override
		protected void onPreExecute()
		{
			// Placeholders that stay until onPostExecute replaces them, and stay for good on any
			// bar it skips.
			mAppText.setText(context.getString(R.string.loading));
			mSysMax.setText(context.getString(R.string.loading));
			mSysUsed.setText(context.getString(R.string.loading));
			mSysFree.setText(context.getString(R.string.loading));
			mDataMax.setText(context.getString(R.string.loading));
			mDataFree.setText(context.getString(R.string.loading));
			mDataUsed.setText(context.getString(R.string.loading));
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			storage();
			getSysStorage();
			// PMUtils is called here so the package manager queries stay off the UI thread.
			appCountData = context.getString(R.string.user_apps) + ": " + PMUtils.getUserAppsCount(context) + "\n" +
					context.getString(R.string.system_apps) + ": " + PMUtils.getSystemAppsCount(context);

			//convert max, free and used to readable formats
			long dataDifference = dataTotal - dataAvail;

			// dataTotal / (1024 * 1024) is long division and already whole, so the MB figure is
			// truncated. For example, 3,500,000,000 bytes gives 3337.
			dataTotalMb = Math.round(dataTotal / (1024 * 1024));
			dataAvailMb = Math.round(dataAvail / (1024 * 1024));
			// Derived from the two truncated values, so it can differ by 1 from the byte
			// difference converted to MB.
			dataUsedMb = dataTotalMb - dataAvailMb;

			DATA_TOTAL = Util.readableFileSize(dataTotal);
			DATA_FREE = Util.readableFileSize(dataAvail);
			DATA_USED = Util.readableFileSize(dataDifference);

			//BusyBox
			mBusyBox = CMDProcessor.isBusyBoxInstalled();
			// Both tools are probed, but onPostExecute reports BusyBox first if both are present.
			mToyBox = CMDProcessor.isToyBoxInstalled();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			mAppText.setText(appCountData);
			if(mBusyBox)
			{
				mBusyboxText.setText(context.getString(R.string.busyboxed));
			} else if(mToyBox)
			{
				mBusyboxText.setText(context.getString(R.string.toyboxed));
			} else
			{
				mBusyboxText.setText(context.getString(R.string.warning_busybox_toybox));
			}
			// The data bar and labels are set only when a positive total and a non-negative used
			// value were computed.
			if(dataTotalMb > 0)
				if(dataUsedMb >= 0)
				{
					data.setMax(dataTotalMb);
					data.setProgress(dataUsedMb);
					mDataMax.setText("Total: " + DATA_TOTAL);
					mDataFree.setText("Free: " + DATA_FREE);
					mDataUsed.setText("Used: " + DATA_USED);
				}

			// The system bar also needs sysUsed above zero; a zero parse leaves the loading text
			// in place.
			if(sysTotal > 0 && sysUsed > 0)
			{
				internal.setMax(sysTotal);
				internal.setProgress(sysUsed);
				mSysMax.setText("Total: " + SYSTEM_TOTAL);
				mSysUsed.setText("Used: " + SYSTEM_USED);
				mSysFree.setText("Free: " + SYSTEM_FREE);
			}
		}
	}
}
