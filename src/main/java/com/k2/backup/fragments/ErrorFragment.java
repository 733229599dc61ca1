/*
 * Error screen shown by DropBoxActivity, with retry and exit buttons. newInstance stores a caller
 * type and an error code, while newDropboxErrorInstance stores free error text under
 * DROP_BOX_ERROR. onCreateView switches on the caller type. Both handled cases inflate the same
 * layout, wire exit to finish the activity, and wire retry to pick its next step from the
 * activity's state. For DROP_BOX_ACTIVITY the message comes from the error code; for
 * DROP_BOX_ERROR it is the stored text.
 */
package com.k2.backup.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.k2.backup.DropBoxActivity;
import com.k2.backup.Enum.CallerType;
import com.k2.backup.R;

public class ErrorFragment extends Fragment
{
	/**
	 * Mapped to fixed messages in onCreateView; any other code leaves the layout's own text.
	 */
	public static final int ERROR_NO_INTERNET = 0;
	public static final int ERROR_AUTH_FAILED = 1;
	TextView errorText;
	Button retryButton;
	Button exitButton;
	private CallerType callerType;
	private int errorType;
	Context mContext;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param callerType the caller showing the error
	 * @param errorType  Type of error {@link ErrorFragment#ERROR_NO_INTERNET}
	 *                   or {@link ErrorFragment#ERROR_AUTH_FAILED}
	 * @return A new instance of fragment ErrorFragment.
	 */

	public static ErrorFragment newInstance(CallerType callerType, int errorType)
	{
		ErrorFragment fragment = new ErrorFragment();
		Bundle args = new Bundle();
		args.putInt("errorType", errorType);
		args.putSerializable("callerType", callerType);
		fragment.setArguments(args);
		return fragment;
	}

	public static ErrorFragment newDropboxErrorInstance(String errorText)
	{
		ErrorFragment fragment = new ErrorFragment();
		Bundle args = new Bundle();
		args.putString("errorText", errorText);
		args.putSerializable("callerType", CallerType.DROP_BOX_ERROR);
		fragment.setArguments(args);
		return fragment;
	}

	public ErrorFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getInt gives 0 when the key is absent. An instance from newDropboxErrorInstance
		// therefore reads as ERROR_NO_INTERNET, though that branch never uses it.
		Bundle args = getArguments();
		if(args != null)
		{
			callerType = (CallerType) args.getSerializable("callerType");
			errorType = args.getInt("errorType");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContext = getActivity();
		// Read again here. A null callerType would make the switch throw NullPointerException, so
		// the arguments must carry one.
		callerType = (CallerType) getArguments().getSerializable("callerType");
		View rootView = inflater.inflate(R.layout.fragment_error_dropbox, container, false);
		switch(callerType)
		{
			case DROP_BOX_ERROR:
				String error = getArguments().getString("errorText");
				// Replaces the view inflated above with a fresh copy of the same layout.
				rootView = inflater.inflate(R.layout.fragment_error_dropbox, container, false);
				errorText = (TextView) rootView.findViewById(R.id.dropbox_status_text);
				exitButton = (Button) rootView.findViewById(R.id.exit_button);
				retryButton = (Button) rootView.findViewById(R.id.retry_button);

				errorText.setText(error);
				retryButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Acts only when the host is a DropBoxActivity. Resuming a finished local
						// backup comes first, then restarting a restore download, and otherwise a
						// plain retry.
						if(mContext instanceof DropBoxActivity)
						{
							DropBoxActivity dropBoxActivity = (DropBoxActivity) getActivity();
							if(dropBoxActivity.mLocalBackupFinished)
								dropBoxActivity.localBackupComplete(true);
							else if(dropBoxActivity.restoreActive)
								dropBoxActivity.startDownload();
							else
								dropBoxActivity.retry();
						}
					}
				});
				exitButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						getActivity().finish();
					}
				});
				break;

			case DROP_BOX_ACTIVITY:
				errorType = getArguments().getInt("errorType");
				rootView = inflater.inflate(R.layout.fragment_error_dropbox, container, false);
				errorText = (TextView) rootView.findViewById(R.id.dropbox_status_text);
				exitButton = (Button) rootView.findViewById(R.id.exit_button);
				retryButton = (Button) rootView.findViewById(R.id.retry_button);

				exitButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						getActivity().finish();
					}
				});
				retryButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(mContext instanceof DropBoxActivity)
						{
							DropBoxActivity dropBoxActivity = (DropBoxActivity) getActivity();
							if(dropBoxActivity.mLocalBackupFinished)
								dropBoxActivity.localBackupComplete(true);
							else if(dropBoxActivity.restoreActive)
								dropBoxActivity.startDownload();
							else
								dropBoxActivity.retry();
						}
					}
				});
				// Sets the message from the code read just above.
				switch(errorType)
				{
					case ERROR_NO_INTERNET:
						errorText.setText("No internet access");
						break;
					case ERROR_AUTH_FAILED:
						errorText.setText("DropBox authentication failed");
						break;
					default:
						break;
				}
				break;
		}
		return rootView;
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
}
