/*
 * Shows and edits the sync preferences kept in the "LaunchPrefs" shared preferences: a last-sync
 * label, a switch for syncing at launch, a spinner for how far ahead events are cached, and a
 * button that wipes the main database. onCreate opens one Editor that both listeners write into,
 * and nothing is saved until onPause commits it. The spinner's last two entries stand for the two
 * special AbstractLoadingService cache modes, while every earlier entry is read as a plain day
 * count. Confirming a restore deletes the database, returns RESULT_CLEAR_DATA to the starting
 * activity and finishes.
 */
package com.zenvevia.amp.lib.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jraf.android.backport.switchwidget.Switch;

public class SyncSettingsActivity extends AMPActivity
{
	private SharedPreferences settings;
	/**
	 * Single editor shared by the switch and spinner listeners; their writes stay pending until
	 * onPause commits them.
	 */
	private SharedPreferences.Editor editor;
	@Inject private LoadingService loadingService;
	private static final String TAG = "SyncSettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.activity_sync_setting);
		ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
		sv.setBackgroundColor(Color.WHITE);
		// Mode 0 is Context.MODE_PRIVATE; the same file supplies LastSync and SyncLaunch below.
		settings = getSharedPreferences("LaunchPrefs", 0);
		editor = settings.edit();
		setLastSync();
		setupSyncSwitch();
		setupEventSpinner();
		setupRestoreContentButton();
	}

	private void setLastSync()
	{
		// A value of 0, which is also the default when the key is missing, means no sync has been
		// recorded, so the label keeps its layout text.
		long time = settings.getLong("LastSync", 0);
		if (time != 0)
		{
			TextView lastSync = (TextView) findViewById(R.id.last_sync);
			// Unpadded month, day and 12-hour hour with an AM/PM marker, using the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm aa");
			lastSync.setText(getString(R.string.last_sync) + sdf.format(new Date(time)));
		}
	}

	private void setupSyncSwitch()
	{
		Switch syncSwitch = (Switch) findViewById(R.id.sync_launch_switch);
		// Defaults to true, so launch sync is on until the user turns it off.
		boolean sync = settings.getBoolean("SyncLaunch", true);
		syncSwitch.setChecked(sync);
		syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					editor.putBoolean("SyncLaunch", true);
					Log.d(TAG, "sync launch");
				} else
				{
					editor.putBoolean("SyncLaunch", false);
					Log.d(TAG, "don't sync launch");
				}
			}
		});
	}

	private void setupEventSpinner()
	{
		Spinner spinner = (Spinner) findViewById(R.id.event_sync_spinner);
		// The layout passed here only reaches the ArrayAdapter superclass; SpinnerAdapter.getView
		// inflates days_spinner itself.
		ArrayAdapter<String> adapter = new SpinnerAdapter(this, R.array.event_sync_options, R.layout.cell_version);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		setSpinnerDefault(spinner, adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Position mapping with n entries: n-1 stores CACHE_NEXT_MONTH, n-2 stores
				// CACHE_REST_OF_MONTH, and any other entry is parsed, so if position 1 held "14",
				// 14 would be stored.
				if (position == parent.getCount() - 1)
				{
					editor.putInt("NumDaysToCache", AbstractLoadingService.CACHE_NEXT_MONTH);
				} else if (position == parent.getCount() - 2)
				{
					editor.putInt("NumDaysToCache", AbstractLoadingService.CACHE_REST_OF_MONTH);
				} else
				{
					// Needs each non-special entry to be a decimal string, or parseInt throws
					// NumberFormatException.
					Integer intVal = Integer.parseInt((String) parent.getItemAtPosition(position));
					editor.putInt("NumDaysToCache", intVal);
				}

				Log.d(TAG, "selected position:" + position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	/**
	 * Reverses the listener's mapping: it turns the loading service's current setting back into a
	 * spinner position.
	 */
	private void setSpinnerDefault(Spinner spinner, ArrayAdapter<String> adapter)
	{
		int futureDays = loadingService.getFutureDays();
		if (futureDays == AbstractLoadingService.CACHE_REST_OF_MONTH)
		{
			spinner.setSelection(adapter.getCount() - 2);
		} else if (futureDays == AbstractLoadingService.CACHE_NEXT_MONTH)
		{
			spinner.setSelection(adapter.getCount() - 1);
		} else
		{
			// ArrayAdapter.getPosition returns -1 when the day count matches no entry.
			spinner.setSelection(adapter.getPosition(Integer.toString(futureDays)));
		}
	}

	/* Adapter for Dropdown */
	private class SpinnerAdapter extends ArrayAdapter<String>
	{

		public SpinnerAdapter(Context context, int stringArray, int textViewResourceId)
		{
			// Expands the string-array resource into the adapter's entries.
			super(context, textViewResourceId, getResources().getStringArray(stringArray));
		}

		@Override
		public String getItem(int position)
		{
			return super.getItem(position);
		}

		/**
		 * Reuses the row view and gives it a light gray background for the open dropdown.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			View view = getView(position, convertView, parent);
			view.setBackgroundColor(Color.rgb(239, 239, 239));
			return view;
		}

		/**
		 * Holder pattern: the TextView lookup runs only when a row is first inflated, and recycled
		 * rows reuse the tagged holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextHolder dayHolder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(LibraryApplication.context).inflate(R.layout.days_spinner, null);
				dayHolder = new TextHolder();
				dayHolder.text = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(dayHolder);
			} else
			{
				dayHolder = (TextHolder) convertView.getTag();
			}
			// The two special entries are shown verbatim; others go through the days plural, so
			// "14" is passed as quantity 14 and as the format argument.
			if (position == this.getCount() - 1 || position == this.getCount() - 2)
			{
				dayHolder.text.setText(this.getItem(position));
			} else
			{
				int value = Integer.parseInt(this.getItem(position));
				dayHolder.text.setText(getResources().getQuantityString(R.plurals.days_plural, value, value));
			}
			return convertView;
		}

		private class TextHolder
		{
			TextView text;
		}

	}

	private void setupRestoreContentButton()
	{
		Button button = (Button) findViewById(R.id.restore_content_button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showResetAlert();
			}
		});
	}

	private void showResetAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.restore_content_title);
		builder.setMessage(R.string.restore_content_message);
		builder.setPositiveButton(R.string.continue_dialog, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The database is deleted as soon as the user confirms, before the activity
				// finishes.
				DatabaseService ds = Factory.getMainDatabase();
				ds.deleteDatabase();
				Log.d(TAG, "deleting database and starting loading activity, stting result");
				setResult(MainActivity.RESULT_CLEAR_DATA);
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Commit is synchronous and persists every change buffered by the listeners since onCreate.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		editor.commit();
		Log.d(TAG, "commiting pref");
	}
}
