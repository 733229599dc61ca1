/*
 * Lists the app backups found in a backup folder named by the launching intent, and lets the user
 * check entries, pick a restore mode, filter, sort and start a restore. onCreate reads preferences
 * and intent extras, wires the views and runs BackGroundMagic. That task reads each backup's
 * backProp.json on a worker thread, then builds the adapter and applies the saved sort and filter
 * on the UI thread. The restore button gathers the checked rows into SELECTED_APPS and passes them
 * to RestoreService, showing ProgressFragment meanwhile. Results arrive as "AsyncUtil" broadcasts,
 * which are received only between onResume and onPause, and restoreActive blocks a second start
 * until cancelRestore runs.
 */
package com.k2.backup;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.k2.backup.Adapters.RestoreAppAdapter;
import com.k2.backup.DialogFragment.RestoreAppDialog;
import com.k2.backup.Enum.AsyncType;
import com.k2.backup.Enum.BackupType;
import com.k2.backup.Enum.CallerType;
import com.k2.backup.ObjectModels.RestoreAppModel;
import com.k2.backup.fragments.ProgressFragment;
import com.k2.backup.intentService.RestoreService;
import com.k2.backup.util.CMDProcessor;
import com.k2.backup.util.CommandFactory;
import com.k2.backup.util.Dialogs;
import com.k2.backup.util.FileUtils;
import com.k2.backup.util.JsonHelper;
import com.k2.backup.util.RestoreAppSizeComparatorAsc;
import com.k2.backup.util.RestoreAppSizeComparatorDsc;
import com.k2.backup.util.SuUtils;
import com.k2.backup.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RestoreActivity extends AppCompatActivity
{
	/**
	 * Set to this in onCreate so BackGroundMagic can hand the activity to the adapter, where a
	 * plain this would be the task.
	 */
	private RestoreActivity restoreActivity;

	/**
	 * Current restore mode. Starts as APP_DATA, is replaced by the saved "backup_mode" when
	 * present, and is cycled by the mode button.
	 */
	private BackupType restoreType;

	private PackageManager pm;

	private ListView appListView;
	private RestoreAppAdapter adapter;

	private PopupMenu sortPopup;
	private PopupMenu filterPopup;

	/**
	 * Filled with PATH only when a restore is started.
	 */
	public String RESTORE_DIR;

	private TextView appListError;
	private ProgressBar loading;

	private Context context;
	private Resources res;

	private FragmentManager fm;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private ProgressFragment progressFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private FrameLayout frameLayout;
	LinearLayout buttonPanel;
	private ImageView restoreModeState;
	private TextView restoreStateText;
	private FloatingActionButton startRestoreButton;

	/**
	 * Master list of every backup read from disk that has a package name; filters always read from
	 * it.
	 */
	private ArrayList<RestoreAppModel> CustomListViewValuesArr = new ArrayList<>();
	/**
	 * Rows currently shown, and the list that list positions index into. After filter case 0 or
	 * onPostExecute it is the same object as the master list, so sorting it reorders the master
	 * too.
	 */
	private ArrayList<RestoreAppModel> currentAppList = new ArrayList<>();
	/**
	 * Models for the checked rows, rebuilt from scratch each time a restore or system install
	 * starts.
	 */
	private ArrayList<RestoreAppModel> SELECTED_APPS = new ArrayList<>();
	/**
	 * Entry last tapped or long-pressed; backupDeleted removes this one from the lists.
	 */
	public RestoreAppModel currentRestoreAppModel = new RestoreAppModel();
	private ArrayList<String> appList = new ArrayList<>();

	public Vibrator myVib;
	private Animation slideUp, slideDown;
	private String NAME;
	/**
	 * Backup folder from the "path" extra; each backup is a subfolder of it.
	 */
	private String PATH = null;

	/**
	 * True from the start of a restore until cancelRestore; it is reset to false in onCreate.
	 */
	public boolean restoreActive = true;

	/**
	 * Last snapshot of the list's checked positions; typeDialog passes its size to the dialog.
	 */
	public SparseBooleanArray checkedApps = new SparseBooleanArray();
	/**
	 * Private "mode_preferences" file holding "backup_mode", "restore_app_sorting" and
	 * "restore_app_filter".
	 */
	private SharedPreferences sortingPreferences;
	public boolean vibrate_enabled;
	/**
	 * When set, a tap installs the backup's APK at once instead of toggling its check.
	 */
	private boolean easy_install_enabled;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sortingPreferences = getSharedPreferences("mode_preferences", Context.MODE_PRIVATE);

		easy_install_enabled = sp.getBoolean("easy_install_enabled", false);
		vibrate_enabled = sp.getBoolean("vibrate_enabled", true);
		boolean DARK_THEME = sp.getBoolean("dark_theme", false);

		progressFragment = new ProgressFragment();
		fragmentManager = getFragmentManager();

		// The theme is set before setContentView so the layout is inflated with it.
		if( !DARK_THEME )
		{
			setTheme(R.style.AppTheme_Light);
		}
		else
		{
			setTheme(R.style.AppTheme_Dark);
		}
		setContentView(R.layout.activity_backup_restore);
		toolbar = (Toolbar) findViewById(R.id.toolbar_activity_backup_restore);
		setSupportActionBar(toolbar);

		context = this;
		restoreActivity = this;
		res = getResources();
		fm = getFragmentManager();
		pm = getPackageManager();

		Intent data = getIntent();
		// NAME becomes the toolbar title; PATH must name the backup folder for the list to load.
		PATH = data.getStringExtra("path");
		NAME = data.getStringExtra("name");

		actionBar = getSupportActionBar();
		actionBar.setTitle(NAME);
		actionBar.setSubtitle(R.string.title_activity_restore);
		actionBar.setDisplayHomeAsUpEnabled(true);
		myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_slide_up);
		slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_slide_down);

		restoreActive = false;
		restoreType = BackupType.APP_DATA;
		appListView = (ListView) findViewById(R.id.list);
		buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
		frameLayout = (FrameLayout) findViewById(R.id.user_frame);
		startRestoreButton = (FloatingActionButton) findViewById(R.id.action_start);
		LinearLayout selectAll = (LinearLayout) buttonPanel.findViewById(R.id.select_all_button);
		LinearLayout selectNone = (LinearLayout) buttonPanel.findViewById(R.id.select_none_button);
		LinearLayout selectData = (LinearLayout) buttonPanel.findViewById(R.id.select_data_button);
		restoreModeState = (ImageView) buttonPanel.findViewById(R.id.data_state);
		restoreStateText = (TextView) buttonPanel.findViewById(R.id.mode_text);

		loading = (ProgressBar) findViewById(R.id.loading);
		appListError = (TextView) findViewById(R.id.error_text);

		// The top padding equals the toolbar height, leaving room for the toolbar above the first
		// row.
		appListView.setPadding(appListView.getPaddingLeft(), Util.getToolbarHeight(context), appListView.getPaddingRight(), appListView.getPaddingBottom());

		// Runs only when the scroll state changes. If the first visible row moved from 3 to 7, the
		// toolbar slides up by its own height; from 7 back to 3 it returns to 0; an equal position
		// leaves it as is.
		appListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			private int mLastFirstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				final int currentFirstVisibleItem = view.getFirstVisiblePosition();

				if( currentFirstVisibleItem > mLastFirstVisibleItem )
				{
					toolbar.animate().translationY( -toolbar.getHeight() ).setInterpolator(new AccelerateInterpolator(2)).start();
				}
				else if( currentFirstVisibleItem < mLastFirstVisibleItem )
				{
					toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
				}

				mLastFirstVisibleItem = currentFirstVisibleItem;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});

		// Backups are read off the UI thread; the list stays hidden behind the spinner until
		// onPostExecute.
		new BackGroundMagic().setContext(context).execute();


		// Checking every row needs the restore button, and clearing them all hides it.
		selectAll.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				for( int i = 0; i < appListView.getCount(); i++ )
				{
					appListView.setItemChecked(i, true);
				}
				showRestoreButton();
			}
		});

		selectNone.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				for( int i = 0; i < appListView.getCount(); i++ )
				{
					appListView.setItemChecked(i, false);
				}
				hideRestoreButton();
			}
		});

		// Cycles APP_ONLY to APP_DATA to DATA_ONLY and back to APP_ONLY. It updates the icon and
		// label and saves the enum name for the next launch.
		selectData.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				switch( restoreType )
				{

					case APP_ONLY:
						restoreType = BackupType.APP_DATA;
						break;
					case APP_DATA:
						restoreType = BackupType.DATA_ONLY;
						break;
					case DATA_ONLY:
						restoreType = BackupType.APP_ONLY;
						break;
				}

				changeModeUI(restoreType);

				sortingPreferences.edit().putString("backup_mode", restoreType.name()).apply();
			}
		});

		// The stored value is only ever written from restoreType.name(), so valueOf finds a
		// matching constant.
		String mode = sortingPreferences.getString("backup_mode", null);
		if( mode != null )
		{
			changeModeUI(BackupType.valueOf(mode));
			restoreType = BackupType.valueOf(mode);
		}


		startRestoreButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				Util.toastCust(context.getString(R.string.restore), context);
				return true;
			}
		});

		// Checks run in order: root access first, then a toybox or busybox install, then a chosen
		// mode.
		startRestoreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( !App.isRoot )
				{
					Dialogs.suDenied(context);
				}
				else if( !CMDProcessor.isToyBoxInstalled() && !CMDProcessor.isBusyBoxInstalled() )
				{
					Dialogs.noBusyboxDialog(context);
				}
				else if( App.isRoot )
				{
					if( restoreType != null )
					{
						// Each row is tested with get(i) below, because the array can also keep
						// positions whose value is false.
						checkedApps = appListView.getCheckedItemPositions();
						SELECTED_APPS.clear();

						// A restore starts only when none is running and the snapshot holds at
						// least one position.
						if( !restoreActive && checkedApps.size() > 0 )
						{
							Bundle args = new Bundle();
							// Tells ProgressFragment this is a restore of user apps, not system
							// apps.
							args.putBoolean("systemApp", false);
							args.putString("type","restore");
							progressFragment.setArguments(args);
							restoreActive = true;

							// The progress fragment takes over user_frame and the action bar is
							// hidden until cancelRestore shows it again.
							fragmentTransaction = fragmentManager.beginTransaction().replace(R.id.user_frame, progressFragment);
							fragmentTransaction.commit();

							if( !DARK_THEME )
							{
								frameLayout.setBackgroundColor(getResources().getColor(R.color.bg_light));
							}
							else
							{
								frameLayout.setBackgroundColor(getResources().getColor(R.color.bg_dark));
							}

							actionBar.hide();

							// Positions index currentAppList while it has rows, else the master
							// list. With the installed-only filter showing 3 of 10 backups,
							// position 2 is the third filtered entry.
							for( int i = 0; i < adapter.getCount(); i++ )
							{
								if( checkedApps.get(i) )
								{
									RestoreAppModel tempValues;
									if( currentAppList.size() > 0 )
									{
										tempValues = currentAppList.get(i);
									}
									else
									{
										tempValues = CustomListViewValuesArr.get(i);
									}
									SELECTED_APPS.add(tempValues);
								}
							}

							RESTORE_DIR = PATH;

							// The service gets the mode, the chosen models and the folder; the
							// button is hidden while the restore runs.
							RestoreService.performRestore(context, restoreType, SELECTED_APPS, PATH);
							startRestoreButton.setVisibility(View.GONE);
						}
						else
						{
							checkedApps.clear();

							if( checkedApps.size() < 1 )
							{
								Util.toastCust(context.getString(R.string.select_one_app), context);
							}
							else if( restoreActive )
							{
								Util.toastCust(context.getString(R.string.another_operation_running), context);
							}
						}
					}
					else
					{
						// A missing mode gets a toast and, if enabled, a 30 ms vibration.
						Util.toastCust(context.getString(R.string.select_restore_mode), context);
						if (vibrate_enabled)
							myVib.vibrate(30);
					}

				}
			}
		});
		// The button stays hidden until at least one row is checked.
		startRestoreButton.setVisibility(View.GONE);

	}

	/**
	 * Maps each finished AsyncType to its label plus a complete or failed toast; a missing
	 * "success" extra counts as success. The sender must put an AsyncType under "type", since
	 * switching on a null enum throws NullPointerException.
	 */
	BroadcastReceiver asyncComplete = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean success = intent.getBooleanExtra("success", true);
			AsyncType asyncType = (AsyncType) intent.getSerializableExtra("type");
			switch( asyncType )
			{
				case RESTORE_APP:
					if( success )
						Util.toastCust(context.getString(R.string.restore_app) + " " + context.getString(R.string.complete), context);
					else
						Util.toastCust(context.getString(R.string.restore_app) + " " + context.getString(R.string.failed), context);
					break;
				case RESTORE_DATA:
					if( success )
						Util.toastCust(context.getString(R.string.restore_data) + " " + context.getString(R.string.complete), context);
					else
						Util.toastCust(context.getString(R.string.restore_data) + " " + context.getString(R.string.failed), context);
					break;
				case RESTORE_APP_DATA:
					if( success )
						Util.toastCust(context.getString(R.string.restore_app_data) + " " + context.getString(R.string.complete), context);
					else
						Util.toastCust(context.getString(R.string.restore_app_data) + " " + context.getString(R.string.failed), context);
					break;
				case INSTALL:
					if( success )
						Util.toastCust(context.getString(R.string.install) + " " + context.getString(R.string.complete), context);
					else
						Util.toastCust(context.getString(R.string.install) + " " + context.getString(R.string.failed), context);
					break;
				case INSTALL_AS_SYSTEM:
					if( success )
						Util.toastCust(context.getString(R.string.restore_as_system) + " " + context.getString(R.string.complete), context);
					else
						Util.toastCust(context.getString(R.string.restore_as_system) + " " + context.getString(R.string.failed), context);
					// This dialog opens after a system install whether it succeeded or failed.
					Dialogs.systemRestoreComplete(context);
					break;
			}
		}
	};


	/**
	 * Allowed only when App.getStat("system_apps") is true; otherwise it opens the purchase
	 * dialog. It collects checked rows the same way the restore button does, but shows no progress
	 * fragment and leaves restoreActive unchanged.
	 */
	private void installAsSystem()
	{
		if( App.getStat("system_apps") )
		{
			SELECTED_APPS.clear();

			checkedApps = appListView.getCheckedItemPositions();

			if( !restoreActive && checkedApps.size() > 0 )
			{
				for( int i = 0; i < adapter.getCount(); i++ )
				{
					RestoreAppModel tempValues;
					if( checkedApps.get(i) )
					{
						if( currentAppList.size() > 0 )
						{
							tempValues = currentAppList.get(i);
						}
						else
						{
							tempValues = CustomListViewValuesArr.get(i);
						}

						SELECTED_APPS.add(tempValues);
					}
				}

				for( int i = 0; i < SELECTED_APPS.size(); i++ )
				{

					// One SuSynctask per selected app, each tagged INSTALL_AS_SYSTEM, a type that
					// asyncComplete has a case for.
					new SuUtils.SuSynctask().startTask(context, CommandFactory.getSystemRestoreCommand(SELECTED_APPS.get(i)), AsyncType.INSTALL_AS_SYSTEM).execute();
				}
			}
			else
			{
				if( checkedApps.size() < 1 )
				{
					Util.toastCust(context.getString(R.string.select_one_app), context);
				}
				else if( restoreActive )
				{
					Util.toastCust(context.getString(R.string.another_operation_running), context);
				}
			}
		}
		else
		{
			Dialogs.purchaseDialog(context, "system_apps_out");
		}
	}

	/**
	 * Runs on the BackGroundMagic worker thread and appends to the master list, which onPreExecute
	 * has already emptied. For folder P and entry a it reads P/a/backProp.json and builds a model
	 * with P/a as its path.
	 */
	private void populateAppList()
	{
		appList = FileUtils.getRestoreFileList(PATH);

		for( int i = 0; i < appList.size(); i++ )
		{
			String path = PATH + File.separator + appList.get(i);

			String json = FileUtils.readTextFromFile(path + File.separator + "backProp.json");

			RestoreAppModel tempValues = JsonHelper.getRestoreAppModel(json, pm, path);

			// An app whose backProp.json could not be read has no package and is left out.
			if( tempValues.getAPP_PACKAGE() != null )
			{
				CustomListViewValuesArr.add(tempValues);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The receiver is unregistered here and registered in onResume, so the two calls stay
		// paired. Results sent while the activity is paused produce no toast.
		unregisterReceiver(asyncComplete);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		registerReceiver(asyncComplete, new IntentFilter("AsyncUtil"));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items 1 and 2 of R.menu.restore get custom action views for filter and sort, so the code
		// depends on that item order.
		getMenuInflater().inflate(R.menu.restore, menu);


		View view = View.inflate(this, R.layout.menu_filter_view, null);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				filterPopup.show();
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				Util.toastCust(context.getString(R.string.filter), context);
				return true;
			}
		});

		// An action view takes the clicks itself, so each view shows its popup through its own
		// listener.
		menu.getItem(1).setActionView(view);

		// Popups are anchored to the action views and only exist after this method runs.
		createFilterPopupMenu(menu.getItem(1).getActionView());

		view = View.inflate(this, R.layout.menu_sort_view, null);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sortPopup.show();
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				Util.toastCust(context.getString(R.string.sort), context);
				return true;
			}
		});

		menu.getItem(2).setActionView(view);

		createSortPopupMenu(menu.getItem(2).getActionView());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean changed;

		int id = item.getItemId();

		// Only install-as-system is handled here; every other item goes to super.
		if( id == R.id.action_install_as_system )
		{
			installAsSystem();

			changed = true;
		}
		else
		{
			changed = super.onOptionsItemSelected(item);
		}

		return changed;
	}

	/**
	 * With easy install on, the tapped row's APK is installed and check state is untouched.
	 * Otherwise the tap toggles the check, and the button shows while at least one row is checked.
	 */
	public void onItemClick(int position)
	{
		if( easy_install_enabled )
		{
			if( currentAppList.size() > 0 )
			{
				currentRestoreAppModel = currentAppList.get(position);
			}
			else
			{
				currentRestoreAppModel = CustomListViewValuesArr.get(position);
			}

			SuUtils.installApk(context, currentRestoreAppModel);
		}
		else
		{
			if( appListView.isItemChecked(position) )
			{
				appListView.setItemChecked(position, false);
			}
			else
			{
				appListView.setItemChecked(position, true);
			}

			if( appListView.getCheckedItemCount() < 1 )
			{
				hideRestoreButton();
			}
			else
			{
				showRestoreButton();
			}

		}
	}

	/**
	 * Stores the pressed entry so the dialog's actions, such as backupDeleted, act on it, then
	 * opens the dialog.
	 */
	public void onItemLongClick(int position)
	{
		if( currentAppList.size() > 0 )
		{
			currentRestoreAppModel = currentAppList.get(position);
		}
		else
		{
			currentRestoreAppModel = CustomListViewValuesArr.get(position);
		}
		typeDialog(position);

	}


	public void typeDialog(int position)
	{
		// Relies on newInstance having set an arguments Bundle, which this method extends.
		// Retaining the instance keeps the dialog across configuration changes.
		RestoreAppDialog restoreAppDialog = RestoreAppDialog.newInstance(false);
		Bundle args = restoreAppDialog.getArguments();
		args.putInt("position", position);
		args.putInt("size", checkedApps.size());
		args.putString("path", PATH);

		restoreAppDialog.setRetainInstance(true);

		restoreAppDialog.setArguments(args);
		restoreAppDialog.show(fm, "Dialog Fragment");

	}



	/**
	 * Resets selection and progress state, cancels the service and closes the activity.
	 */
	public void cancelRestore()
	{
		SELECTED_APPS.clear();
		frameLayout.setBackgroundColor(Color.parseColor("#111111"));
		actionBar.show();

		fragmentTransaction = fragmentManager.beginTransaction().remove(progressFragment);
		fragmentTransaction.commit();
		checkedApps.clear();
		SELECTED_APPS.clear();

		restoreActive = false;
		RestoreService.cancel();

		for( int i = 0; i < appListView.getCount(); i++ )
		{
			appListView.setItemChecked(i, false);
		}

		finish();
	}

	/**
	 * Deletes the backup folder, then removes the model from both lists. When currentAppList is
	 * the master list, the first remove already dropped it and contains returns false. The
	 * activity closes once no backups remain.
	 */
	public void backupDeleted(String path)
	{
		FileUtils.deleteTarget(path);
		CustomListViewValuesArr.remove(currentRestoreAppModel);
		if( (currentAppList.size() > 0) && currentAppList.contains(currentRestoreAppModel) )
		{
			currentAppList.remove(currentRestoreAppModel);
		}
		adapter.notifyDataSetChanged();

		if( CustomListViewValuesArr.size() < 1 )
		{
			finish();
		}
	}


	/**
	 * Values 0, 1 and 2 are name, ascending size and descending size, matching the popup item
	 * order; other values do nothing. Names are compared in lower case, so "apple" sorts before
	 * "Banana".
	 */
	private void sort(int sortMode)
	{
		switch( sortMode )
		{
			case 0://App name

				Comparator<RestoreAppModel> nameComparator = new Comparator<RestoreAppModel>()
				{
					public int compare(RestoreAppModel object1, RestoreAppModel object2)
					{
						return object1.getAPP_NAME().toLowerCase().compareTo(object2.getAPP_NAME().toLowerCase());
					}
				};

				Collections.sort(currentAppList, nameComparator);
				adapter.notifyDataSetChanged();
				break;

			case 1://Size ascending


				RestoreAppSizeComparatorAsc ascComparator = new RestoreAppSizeComparatorAsc()
				{
					@Override
					public int compare(RestoreAppModel o1, RestoreAppModel o2)
					{
						return super.compare(o1, o2);
					}
				};

				Collections.sort(currentAppList, ascComparator);
				adapter.notifyDataSetChanged();
				break;

			case 2://Size descending


				RestoreAppSizeComparatorDsc dscComparator = new RestoreAppSizeComparatorDsc()
				{
					@Override
					public int compare(RestoreAppModel o1, RestoreAppModel o2)
					{
						return super.compare(o1, o2);
					}
				};

				Collections.sort(currentAppList, dscComparator);
				adapter.notifyDataSetChanged();
				break;

		}
	}



	/**
	 * The visibility checks make each slide animation run only on an actual change.
	 */
	private void hideRestoreButton()
	{
		if( startRestoreButton.getVisibility() == View.VISIBLE )
		{
			startRestoreButton.startAnimation(slideDown);
			startRestoreButton.setVisibility(View.GONE);
		}
	}



	private void showRestoreButton()
	{
		if( startRestoreButton.getVisibility() != View.VISIBLE )
		{
			startRestoreButton.startAnimation(slideUp);
			startRestoreButton.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * During a restore, Back asks whether to cancel instead of leaving.
	 */
	@Override
	public void onBackPressed()
	{
		if( restoreActive )
		{
			Dialogs.cancelOperationDialog(context, CallerType.RESTORE_ACTIVITY, "restore");
		}
		else
			finish();
	}


	/**
	 * A pick is always saved, but the list is re-sorted only when a different item is chosen. The
	 * saved order must be a valid item index, because it is used directly with getItem.
	 */
	private void createSortPopupMenu(View view)
	{
		sortPopup = new PopupMenu(this, view);
		sortPopup.inflate(R.menu.restore_app_sort);

		sortPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				sortingPreferences.edit().putInt("restore_app_sorting", item.getOrder()).apply();

				if( !item.isChecked() )
				{
					item.setChecked(true);
					sort(item.getOrder());
				}
				return true;
			}
		});

		int sort = sortingPreferences.getInt("restore_app_sorting", 0);

		sortPopup.getMenu().getItem(sort).setChecked(true);
	}


	/**
	 * Works like the sort popup, using the "restore_app_filter" key and filter().
	 */
	private void createFilterPopupMenu(View view)
	{
		filterPopup = new PopupMenu(this, view);
		filterPopup.inflate(R.menu.restore_app_filter);
		filterPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				sortingPreferences.edit().putInt("restore_app_filter", item.getOrder()).apply();

				if( !item.isChecked() )
				{
					item.setChecked(true);
					filter(item.getOrder());
				}
				return true;
			}
		});

		int filter = sortingPreferences.getInt("restore_app_filter", 0);

		//Selects last filter option when app restarts
		filterPopup.getMenu().getItem(filter).setChecked(true);
	}


	/**
	 * Each case builds a new list from the master and gives it a new adapter. Case 0 uses the
	 * master list itself, so later sorts reorder the master too.
	 */
	private void filter(int filter)
	{
		appListError.setVisibility(View.GONE);

		switch( filter )
		{
			case 0://No filter

				currentAppList = new ArrayList<>();
				currentAppList = CustomListViewValuesArr;
				adapter = new RestoreAppAdapter(this, currentAppList, res);
				appListView.setAdapter(adapter);
				break;

			case 1://Installed apps only

				currentAppList = new ArrayList<>();
				for( RestoreAppModel restoreAppModel : CustomListViewValuesArr )
				{
					if( restoreAppModel.isInstalled() )
					{
						currentAppList.add(restoreAppModel);
					}
				}
				adapter = new RestoreAppAdapter(this, currentAppList, res);
				appListView.setAdapter(adapter);
				break;

			case 2://Not installed apps only

				currentAppList = new ArrayList<>();
				for( RestoreAppModel restoreAppModel : CustomListViewValuesArr )
				{
					if( !restoreAppModel.isInstalled() )
					{
						currentAppList.add(restoreAppModel);
					}
				}
				adapter = new RestoreAppAdapter(this, currentAppList, res);
				appListView.setAdapter(adapter);
				break;

			case 3://Apks only

				// Apks only keeps backups with an APK and no data; case 4 is the reverse, and case
				// 5 needs both.
				currentAppList = new ArrayList<>();
				for( RestoreAppModel restoreAppModel : CustomListViewValuesArr )
				{
					if( !restoreAppModel.isData() && restoreAppModel.isApk() )
					{
						currentAppList.add(restoreAppModel);
					}
				}
				adapter = new RestoreAppAdapter(this, currentAppList, res);
				appListView.setAdapter(adapter);
				break;

			case 4://Data only

				currentAppList = new ArrayList<>();
				for( RestoreAppModel restoreAppModel : CustomListViewValuesArr )
				{
					if( restoreAppModel.isData() && !restoreAppModel.isApk() )
					{
						currentAppList.add(restoreAppModel);
					}
				}
				adapter = new RestoreAppAdapter(this, currentAppList, res);
				appListView.setAdapter(adapter);
				break;

			case 5://Both apk and data

				currentAppList = new ArrayList<>();
				for( RestoreAppModel restoreAppModel : CustomListViewValuesArr )
				{
					if( restoreAppModel.isData() && restoreAppModel.isApk() )
					{
						currentAppList.add(restoreAppModel);
					}
				}
				adapter = new RestoreAppAdapter(this, currentAppList, res);
				appListView.setAdapter(adapter);
				break;
		}

		// The new list takes the saved sort, which the sort popup may have applied to another list.
		sort(sortingPreferences.getInt("restore_app_sorting", 0));

		// An empty master list gets its own message ahead of the empty-filter message.
		if( CustomListViewValuesArr.size() < 1 )
		{
			appListError.setVisibility(View.VISIBLE);
			appListError.setText(R.string.no_restore_apps);
		}
		else if( currentAppList.size() < 1 )
		{
			appListError.setVisibility(View.VISIBLE);
			appListError.setText(R.string.no_restore_app_filter);
		}
	}


	/**
	 * Shows the icon and label of the given mode; only called on the UI thread.
	 */
	private void changeModeUI(BackupType restoreType)
	{
		switch( restoreType )
		{

			case APP_ONLY:
				restoreModeState.setImageResource(R.drawable.ic_app_nodata);
				restoreStateText.setText(context.getString(R.string.only_app));
				break;
			case APP_DATA:
				restoreModeState.setImageResource(R.drawable.ic_app_data);
				restoreStateText.setText(context.getString(R.string.app_plus_data));
				break;
			case DATA_ONLY:
				restoreModeState.setImageResource(R.drawable.ic_action_data);
				restoreStateText.setText(context.getString(R.string.only_data));
				break;
		}
	}



	/**
	 * Loads the backup list once from onCreate: onPreExecute and onPostExecute run on the UI
	 * thread, and doInBackground on a worker thread.
	 */
	private class BackGroundMagic extends AsyncTask<Void, Void, Void>
	{

		public BackGroundMagic setContext(Context context)
		{

			return this;
		}

		@Override
		protected void onPreExecute()
		{
			loading.setVisibility(View.VISIBLE);
			appListView.setVisibility(View.GONE);
			// The list is cleared on the UI thread before the worker starts filling it.
			CustomListViewValuesArr.clear();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			populateAppList();

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{

			loading.setVisibility(View.GONE);
			appListView.setVisibility(View.VISIBLE);

			currentAppList.clear();
			// The shown list starts as the master list itself, and the adapter is built on it.
			currentAppList = CustomListViewValuesArr;
			adapter = new RestoreAppAdapter(restoreActivity, currentAppList, res);
			appListView.setAdapter(adapter);
			buttonPanel.setVisibility(View.VISIBLE);

			int sort = sortingPreferences.getInt("restore_app_sorting", 0);
			int filter = sortingPreferences.getInt("restore_app_filter", 0);

			// filter rebuilds the shown list and applies the saved sort again, so the final order
			// matches the saved sort under the saved filter.
			sort(sort);
			filter(filter);
		}
	}

}
