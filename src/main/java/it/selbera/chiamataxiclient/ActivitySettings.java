/*
 * Edits the control center URL, username, password and city held by the SettingsChiamaTaxi
 * singleton, and can clear the route database. onCreate fills the fields from the singleton. Save
 * first checks that all four are non-empty. If the URL differs from the stored one, it asks to
 * clear the database, shows a success dialog, and saves once that dialog is dismissed; otherwise
 * it saves at once. Every path that changes data sets RESULT_OK so the caller can react. A
 * recreated instance finishes at once without building the form.
 */
package it.selbera.chiamataxiclient;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.selbera.chiamataxiplay.R;

public class ActivitySettings extends ActivityChiamaTaxi {
	/**
	 * Set in onCreate; true when saved state exists, in which case the screen only finishes.
	 */
	private boolean mRestarted;

	private TextView mTitle;
	private EditText mControlCenterUrl;
	private EditText mControlCenterUsername;
	private EditText mControlCenterPassword;
	private EditText mCity;
	private Button mClearDatabase;
	private Button mSave;

	private View.OnClickListener mClearDatabaseOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onClearDatabase();
		}
	};

	private View.OnClickListener mSaveOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onSave();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRestarted = savedInstanceState != null;
		if (mRestarted)
			finish();
		else {
			setContentView(R.layout.activity_settings);

			mTitle = (TextView) findViewById(R.id.title);

			SettingsChiamaTaxi settings = SettingsChiamaTaxi.getInstance();
			mControlCenterUrl = (EditText) findViewById(R.id.activity_settings_callcenter_url);
			mControlCenterUsername = (EditText) findViewById(R.id.activity_settings_callcenter_username);
			mControlCenterPassword = (EditText) findViewById(R.id.activity_settings_callcenter_password);
			mCity = (EditText) findViewById(R.id.activity_settings_city);

			mClearDatabase = (Button) findViewById(R.id.activity_settings_cleardatabase);
			mSave = (Button) findViewById(R.id.activity_settings_save);

			mTitle.setText(R.string.activity_settings_title);

			mControlCenterUrl.setText(settings.getControlCenterUrl());
			mControlCenterUsername.setText(settings.getControlCenterUsername());
			mControlCenterPassword.setText(settings.getControlCenterPassword());
			mCity.setText(settings.getCity());

			mClearDatabase.setOnClickListener(mClearDatabaseOnClickListener);
			mSave.setOnClickListener(mSaveOnClickListener);
		}
	}

	/**
	 * Checks the fields in screen order, and the error == null guards keep later checks from
	 * replacing the first failure. Example: with URL and city both empty, only the URL field gets
	 * the message and the focus. Returns true only when all four fields have text.
	 */
	private boolean onValidate() {
		String error = null;
		EditText control = null;
		if (error == null && mControlCenterUrl.getText().length() == 0) {
			error = getString(R.string.activity_settings_callcenter_url_empty);
			control = mControlCenterUrl;
		}
		if (error == null && mControlCenterUsername.getText().length() == 0) {
			error = getString(R.string.activity_settings_callcenter_username_empty);
			control = mControlCenterUsername;
		}
		if (error == null && mControlCenterPassword.getText().length() == 0) {
			error = getString(R.string.activity_settings_callcenter_password_empty);
			control = mControlCenterPassword;
		}
		if (error == null && mCity.getText().length() == 0) {
			error = getString(R.string.activity_settings_city_empty);
			control = mCity;
		}

		// Only the first empty field is marked: it gets the error text and takes focus.
		if (error != null)
			ApplicationChiamaTaxi.showFormFieldError(control, null, getString(R.string.alert), error);

		return error == null;
	}

	/**
	 * The clear-database button always goes through the confirmation dialog first.
	 */
	private void onClearDatabase() {
		onClearDatabaseConfirm();
	}

	/**
	 * The cancel listener does nothing, so cancelling leaves the database and the screen as they
	 * are.
	 */
	private void onClearDatabaseConfirm() {
		ApplicationChiamaTaxi.showConfirmDialog(
				ActivitySettings.this,
				getString(R.string.activity_settings_cleardatabase_confirm_title),
				getString(R.string.activity_settings_cleardatabase_confirm_message),
				getString(R.string.activity_settings_cleardatabase_confirm_confirm),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClearDatabaseConfirmed();
					}
				} /* confirm */,
				getString(R.string.activity_settings_cleardatabase_confirm_cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				} /* cancel */);
	}

	private void onClearDatabaseConfirmed() {
		// RESULT_OK is set before clearing, so the caller sees a change even if the user then
		// leaves with Back instead of saving.
		setResult(RESULT_OK);

		// Uses a fresh DatabaseRoutes for this one clearDatabase call.
		DatabaseRoutes database = new DatabaseRoutes(this);
		database.clearDatabase();

		ApplicationChiamaTaxi.showInfoDialog(
				this,
				getString(R.string.activity_settings_cleardatabase_success_title),
				getString(R.string.activity_settings_cleardatabase_success_message));
	}

	/**
	 * Example: stored URL A and field text A go straight to onSaveConfirmed; field text B first
	 * asks to clear the route database.
	 */
	private void onSave() {
		if (onValidate()) {
			SettingsChiamaTaxi settings = SettingsChiamaTaxi.getInstance();

			String url = settings.getControlCenterUrl();
			if (!url.equals(mControlCenterUrl.getText().toString()))
				onSaveClearDatabaseConfirm();
			else
				onSaveConfirmed();
		}
	}

	/**
	 * Cancelling here drops the whole save: settings and database stay unchanged, and the screen
	 * stays open for more edits.
	 */
	private void onSaveClearDatabaseConfirm() {
		ApplicationChiamaTaxi.showConfirmDialog(
				ActivitySettings.this,
				getString(R.string.activity_settings_save_confirm_title),
				getString(R.string.activity_settings_save_confirm_message),
				getString(R.string.activity_settings_save_confirm_confirm),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSaveClearDatabaseConfirmed();
					}
				} /* confirm */,
				getString(R.string.activity_settings_save_confirm_cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				} /* cancel */);
	}

	/**
	 * Clears the database the same way as onClearDatabaseConfirmed. Then it saves from the dismiss
	 * listener, so finish runs only after the user has closed the success dialog.
	 */
	private void onSaveClearDatabaseConfirmed() {
		setResult(RESULT_OK);

		DatabaseRoutes database = new DatabaseRoutes(this);
		database.clearDatabase();

		ApplicationChiamaTaxi.showInfoDialog(
				this,
				getString(R.string.activity_settings_cleardatabase_success_title),
				getString(R.string.activity_settings_cleardatabase_success_message),
				null /* dismiss */,
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						onSaveConfirmed();
					}
				});
	}

	/**
	 * Every caller has passed onValidate, so all four stored values are non-empty. finish then
	 * returns RESULT_OK to the caller.
	 */
	private void onSaveConfirmed() {
		setResult(RESULT_OK);

		SettingsChiamaTaxi settings = SettingsChiamaTaxi.getInstance();
		settings.setControlCenterUrl(mControlCenterUrl.getText().toString());
		settings.setControlCenterUsername(mControlCenterUsername.getText().toString());
		settings.setControlCenterPassword(mControlCenterPassword.getText().toString());
		settings.setCity(mCity.getText().toString());

		finish();
	}
}
