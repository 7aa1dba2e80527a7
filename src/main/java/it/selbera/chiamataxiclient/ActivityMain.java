/*
 * Main screen of the taxi client, where the user builds a street address and starts a call. A
 * street comes from the route list, the history list, or a GPS fix that is geocoded and matched
 * against the local route database. The street number is typed, or filled from history or the
 * geocoder. Before a call, a registration chain must succeed: TaskRegister, then the version check
 * in onUpdateWithPlay, then the database version check or TaskDatabaseUpdate, ending in
 * onInitializeDone. A successful registration sets mRegistered and schedules its expiration, and a
 * search confirmed while unregistered is parked in mSearching until that chain ends.
 */
package it.selbera.chiamataxiclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;

import it.selbera.chiamataxiclient.TaskDatabaseUpdate.OnTaskDatabaseUpdateDoneListener;
import it.selbera.chiamataxiclient.TaskGeocode.OnTaskGeocodeDoneListener;
import it.selbera.chiamataxiclient.TaskPosition.OnTaskPositionDoneListener;
import it.selbera.chiamataxiclient.TaskRegister.OnTaskRegisterDoneListener;
import it.selbera.chiamataxiplay.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityMain extends ActivityChiamaTaxi
{
	/**
	 * Request codes tell onActivityResult which started screen is returning; the GPS code is
	 * matched whatever the result code, the others only on RESULT_OK.
	 */
	private final static int ACTIVITY_ROUTES_REQUEST_CODE = 1;
	private final static int ACTIVITY_HISTORY_REQUEST_CODE = 2;
	private final static int ACTIVITY_GPS_REQUEST_CODE = 3;
	private final static int ACTIVITY_SETTINGS_REQUEST_CODE = 4;
	private final static int ACTIVITY_LOCATION_ROUTES_REQUEST_CODE = 5;
	
	private EditText mRoute;
	private EditText mStreetNumber;
	private Button mHistory;
	private Button mPosition;
	private Button mSearch;
	
	/**
	 * True only after onInitializeDone(true) and until the expiration runnable fires or settings
	 * reset it; onSearchRegister reads it to decide whether to register again first.
	 */
	private boolean mRegistered;
	/**
	 * Set only by a successful register result; onUpdateWithPlay, onUpdateDatabase and
	 * onInitializeDone(true) read version data and the timeout from it, so they must run after
	 * that listener has stored it.
	 */
	private ControlCenterRegisterResponse mRegisterResponse;
	/**
	 * Created with the activity, so the expiration runnable is posted to the thread that built the
	 * activity and touches mRegistered there.
	 */
	private final Handler mRegisterExpirationHandler = new Handler();
	private final Runnable mRegisterExpirationRunnable = new Runnable() {
		@Override
		public void run() {
			onRegisterExpiration();
		}
	};
	
	/**
	 * Marks a confirmed search that is waiting for registration; onInitializeDone resumes it on
	 * success and clears it on every outcome.
	 */
	private boolean mSearching;
	
	private LocationManager mLocationManager;
	
	/**
	 * Set only by a pick from the route list, the history or a single geocode match; the text
	 * watchers never change it, so the field text and this route can differ.
	 */
	private Route mSelectedRoute;
	private DatabaseRoutes mDatabaseRoutes;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mRoute = (EditText)findViewById(R.id.activity_main_address_route);
		mStreetNumber = (EditText)findViewById(R.id.activity_main_address_streetnumber);
		mHistory = (Button)findViewById(R.id.activity_main_history);
		mPosition = (Button)findViewById(R.id.activity_main_position);
		mSearch = (Button)findViewById(R.id.activity_main_search);
		
		mRoute.addTextChangedListener(mRouteTextWatcher);
		// Touching the street field opens the route list instead of relying on typing alone.
		mRoute.setOnTouchListener(mRouteOnTouchListener);
		mStreetNumber.addTextChangedListener(mStreetNumberTextWatcher);
		
		mHistory.setOnClickListener(mHistoryOnClickListener);
		mPosition.setOnClickListener(mPositionOnClickListener);
		mSearch.setOnClickListener(mSearchOnClickListener);
		
		mRegistered = false;
		mSearching = false;
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		mSelectedRoute = null;
		mDatabaseRoutes = new DatabaseRoutes(this);
		
		// The route database is built before the registration chain starts, since onUpdateDatabase
		// later reads its update version.
		onBuild();
		onSearchRefreshEnable();
		onInitialize();
	}
	
	private void onBuild()
	{
		// Build failures are only printed; the activity carries on with whatever the database
		// holds.
		try
		{
			mDatabaseRoutes.build();
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu is inflated only when settings are enabled, but true is returned either way.
		if (ApplicationChiamaTaxi.SETTINGS_ENABLED)
		{
			getMenuInflater().inflate(R.menu.activity_main, menu);
		}
		return true; 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		switch (item.getItemId())
		{
			case R.id.menu_settings:
			{
				onSettings();
				
				result = true;
			}
			break;
			
			default:
			{
				result = super.onOptionsItemSelected(item);
			}
			break;
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ACTIVITY_GPS_REQUEST_CODE)
		{
			// The settings screen's result code is not used; the provider state is queried again,
			// and positioning starts on its own if GPS is now on.
			if (isGpsEnabled())
			{
				onPositionWithGpsEnabled();
			}
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == ACTIVITY_ROUTES_REQUEST_CODE
			||  requestCode == ACTIVITY_LOCATION_ROUTES_REQUEST_CODE)
			{
				//Route selezionato
				mSelectedRoute = (Route)data.getSerializableExtra(Route.class.getName());
				Log.i("ChiamaTaxi.ActivityMain.onActivityResult", mSelectedRoute.dump());
				
				mRoute.setText(mSelectedRoute.getRoute());
				
				//Leggo eventuale numero civico dalla history
				if (mStreetNumber.getText().length() == 0)
				{
					// A number already typed is kept; history only fills an empty field.
					History history = mDatabaseRoutes.getHistory(mSelectedRoute);
					if (history != null)
					{
						mStreetNumber.setText(history.streetnumber);
					}
				}
				
				// Focus moves to the view the layout names as next-focus-down for the street
				// field.
				View v = findViewById(mRoute.getNextFocusDownId());
				v.requestFocus();
			}
			else if (requestCode == ACTIVITY_HISTORY_REQUEST_CODE)
			{
				History history = (History)data.getSerializableExtra(History.class.getName());
				
				// A history entry carries both route and number, so both fields are overwritten,
				// even a number already typed.
				mSelectedRoute = history.route;
				mRoute.setText(mSelectedRoute.getRoute());
				mStreetNumber.setText(history.streetnumber);
				
				View v = findViewById(mRoute.getNextFocusDownId());
				v.requestFocus();
			}
			else if (requestCode == ACTIVITY_SETTINGS_REQUEST_CODE)
			{
				// Returning from settings drops the selected address and the registration, then
				// runs the whole registration chain again.
				mSelectedRoute = null;
				mRoute.setText(null);
				mStreetNumber.setText(null);
				
				mRegistered = false;
				
				onInitialize();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		// Removes a pending expiration so it cannot fire after the activity is gone.
		mRegisterExpirationHandler.removeCallbacks(mRegisterExpirationRunnable);
		super.onDestroy();
	}
	
	private void onScheduleRegisterExpiration(long timeout)
	{
		// Removing first keeps at most one expiration pending, so each successful registration
		// restarts the countdown from its full timeout.
		mRegisterExpirationHandler.removeCallbacks(mRegisterExpirationRunnable);
		mRegisterExpirationHandler.postDelayed(mRegisterExpirationRunnable, timeout);
	}
	
	private void onRegisterExpiration()
	{
		Log.i("ChiamaTaxi.ActivityMain.onRegisterExpiration", "Registration expired");
		mRegisterExpirationHandler.removeCallbacks(mRegisterExpirationRunnable);
		mRegistered = false;
	}
	
	private void onInitialize()
	{
		// Each attempt sends a new request; the outcome arrives in mOnTaskRegisterDoneListener on
		// completion.
		new TaskRegister(
			this,
			mOnTaskRegisterDoneListener).
				execute(new ControlCenterRegisterRequest());
	}
	
	private void onUpdateWithPlay()
	{
		// Four outcomes: failed check offers retry or giving up, updated goes straight to the
		// database check, mandatory forces update or exit, otherwise the update is optional.
		ControlCenterGetLastVersionResponse response = mRegisterResponse.getLastVersionResponse;
		
		if (!response.successo)
		{
			ApplicationChiamaTaxi.showConfirmDialog(
				this,
				getString(R.string.task_getlastversion_failure_title),
				String.format(
					getString(R.string.task_getlastversion_failure_message),
					response.errore),
				getString(R.string.task_getlastversion_failure_retry),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onInitialize();
					}
				},
				getString(R.string.task_getlastversion_failure_cancel),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Giving up ends initialization unsuccessfully: mRegistered stays false
						// and any pending search is dropped.
						onInitializeDone(false);
					}
				});
		}
		else if (response.updated)
		{
			onUpdateDatabase();
		}
		else if (response.mandatory)
		{
			ApplicationChiamaTaxi.showConfirmDialog(
				this,
				getString(R.string.task_getlastversion_update_mandatory_title),
				getString(R.string.task_getlastversion_update_mandatory_message),
				getString(R.string.task_getlastversion_update_mandatory_update),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Choosing to update leaves the chain here, so registration is not
						// completed by this path.
						update();
					}
				},
				getString(R.string.task_getlastversion_update_mandatory_exit),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			 
		}
		else
		{
			ApplicationChiamaTaxi.showConfirmDialog(
				this,
				getString(R.string.task_getlastversion_update_optional_title),
				getString(R.string.task_getlastversion_update_optional_message),
				getString(R.string.task_getlastversion_update_optional_update),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						update();
					}
				},
				getString(R.string.task_getlastversion_update_optional_cancel),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Declining the optional update continues the chain with the database
						// version check.
						onUpdateDatabase();
					}
				});
		}
	}
	
	private void update()
	{
		String packageName = getPackageName();
		
		try
		{
			// Tries the store app's market: scheme first; with no handler for it, the same package
			// id is opened as a web store page.
			startActivity(new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName)));
		}
		catch (ActivityNotFoundException e)
		{
			startActivity(new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
	
	private void onUpdateDatabase()
	{
		Long expectedVersion = mRegisterResponse.response.CurrentMaxAddressUpdateRowVersion.value;
		Long currentVersion = mDatabaseRoutes.getUpdateVersion();
		
		// Example: local version 41 and expected 42 start an update; 42 or more skips it; a null
		// local version, as before any update, also starts one.
		if (currentVersion != null && currentVersion >= expectedVersion)
		{
			//Nessun aggiornamento necessario
			onInitializeDone(true);
		}
		else
		{
			new TaskDatabaseUpdate(
				this,
				mOnTaskDatabaseUpdateDoneListener).
					execute(mRegisterResponse);
		}
	}
	
	@SuppressWarnings("unused")
	private void onBackup()
	{
		mDatabaseRoutes.clean();
		try
		{
			DatabaseRoutes.backup(null);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void onInitializeDone(boolean success)
	{
		if (success)
		{
			mRegistered = true;
			
			// Minutes are turned into milliseconds with long arithmetic, e.g. 15 minutes gives 60
			// * 1000 * 15 = 900000 ms.
			long timeout = 60L * 1000L * mRegisterResponse.response.SystemParameters.AddressUpdateTimeoutMinutes.value.longValue();
			
			onScheduleRegisterExpiration(timeout);
			
			if (mSearching)
			{
				// A search confirmed while unregistered is carried out now that registration
				// succeeded.
				onSearchConfirmed();
			}
		}
		
		// Cleared after failure too, so a failed initialization cannot trigger the call later.
		mSearching = false;
	}
	
	private void onSettings()
	{
		Intent it = new Intent(this, ActivitySettings.class);
		
		startActivityForResult(it, ACTIVITY_SETTINGS_REQUEST_CODE);
	}
	
	private boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		// False when there is no active network or it is not connected.
		return (info != null && info.isConnected());
	}
	
	private void onSearchRefreshEnable()
	{
		// Called on each text change in either field; it enables search unconditionally.
		mSearch.setEnabled(true);
	}
	
	private void onSearch()
	{
		// Connectivity is checked before the fields are validated, so an offline user sees only
		// the network error.
		if (!isNetworkAvailable())
		{
			ApplicationChiamaTaxi.showErrorDialog(
				this, 
				getString(R.string.activity_main_network_unavailable_title),
				getString(R.string.activity_main_network_unavailable_message));
			
			return;
		}
		
		// Validation requires a street picked from a list (the field can show restored text with
		// no pick behind it) and both fields non-empty. Their content is not checked against the
		// database here.
		if (mSelectedRoute == null || mRoute.getText().length() == 0 || mStreetNumber.getText().length() == 0)
		{
			ApplicationChiamaTaxi.showErrorDialog(
				this,
				getString(R.string.activity_main_validate_failure_title),
				getString(R.string.activity_main_validate_failure_message));
		}
		else
		{
			final Address address = new Address(
				mRoute.getText().toString(), 
				mStreetNumber.getText().toString().toUpperCase());
			
			SettingsChiamaTaxi settings = SettingsChiamaTaxi.getInstance();
			final String city = settings.getCity().toUpperCase(Locale.getDefault());
			
			ApplicationChiamaTaxi.showConfirmDialog(
				this,
				getString(R.string.search_confirm_title),
				String.format(
					getString(R.string.search_confirm_message),
					address.route, 
					address.streetnumber, 
					city),
				getString(R.string.search_confirm_confirm),
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Confirming goes through registration; cancelling does nothing.
						onSearchRegister();
					}
				},
				getString(R.string.search_confirm_cancel),
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
					}
				});
		}
	}
	
	private void onSearchRegister()
	{
		// With a valid registration the call starts at once; otherwise the search is flagged and
		// registration runs, and onInitializeDone resumes it.
		if (mRegistered)
		{
			onSearchConfirmed();
		}
		else
		{
			mSearching = true;
			
			onInitialize();
		}
	}
	
	private void onSearchConfirmed()
	{
		//Aggiorno history
		History history = new History(mSelectedRoute, mStreetNumber.getText().toString().toUpperCase());
		mDatabaseRoutes.setHistory(history);
		
		//Preparo indirizzo
		Address address = new Address(
				mSelectedRoute.getRoute(), 
				mStreetNumber.getText().toString());
		
		//Chiamo
		Intent it = new Intent(this, ActivityCall.class);
		it.putExtra("address", address);
		
		startActivityForResult(it, ACTIVITY_ROUTES_REQUEST_CODE);
	}
	
	private void onHistory()
	{
		Intent it = new Intent(this, ActivityHistory.class);		
		startActivityForResult(it, ACTIVITY_HISTORY_REQUEST_CODE);
	}
	
	private boolean isGpsEnabled()
	{
		// Only the GPS provider counts; other location providers are not considered.
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	private void onPosition()
	{
		if (!isGpsEnabled())
		{
			ApplicationChiamaTaxi.showConfirmDialog(
				this,
				getString(R.string.gps_disabled_title),
				getString(R.string.gps_disabled_message),
				getString(R.string.gps_disabled_settings),
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
                        // The location settings screen returns through the GPS request code, where
                        // onActivityResult re-checks the provider.
                        startActivityForResult(
					    	new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
				    		ACTIVITY_GPS_REQUEST_CODE);
					}
				},
				getString(R.string.gps_disabled_cancel),
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Non faccio niente
					}
				});
		}
		else
		{
			onPositionWithGpsEnabled();
		}
	}
	
	private void onPositionWithGpsEnabled()
	{
		new TaskPosition(
			this,
			mOnTaskPositionDoneListener).
				execute();
	}
	
	private void onPositionTimeout()
	{
		ApplicationChiamaTaxi.showConfirmDialog(
			this,
			getString(R.string.task_position_timeout_title),
			getString(R.string.task_position_timeout_message),
			getString(R.string.task_position_timeout_retry),
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Retry starts over from onPosition, so the GPS check runs again.
					onPosition();
				}
			},
			getString(R.string.task_position_timeout_dismiss),
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
	}
	
	private void onPositionDone(Location location)
	{
		onGeocode(location);
	}
	
	private void onGeocode(Location location)
	{
		new TaskGeocode(
			this,
			mOnTaskGeocodeDoneListener).
				execute(location);
	}
	
	private void onGeocodeDone(GeocodeResponse result)
	{
		SettingsChiamaTaxi settings = SettingsChiamaTaxi.getInstance();
		// The stored city is uppercased and compared exactly with the geocoded locality, so a
		// locality in another case or a null locality leads to the wrong-locality dialog.
		final String city = settings.getCity().toUpperCase(Locale.getDefault());
		
		if (!result.success)
		{
			ApplicationChiamaTaxi.showConfirmDialog(
				this,
				getString(R.string.task_geocode_failure_title),
				getString(R.string.task_geocode_failure_message),
				getString(R.string.task_geocode_failure_retry),
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onPosition();
					}
				},
				getString(R.string.task_geocode_failure_dismiss),
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
					}
				});
		}
		else if (!city.equals(result.locality))
		{
			ApplicationChiamaTaxi.showErrorDialog(
				this,
				getString(R.string.task_geocode_badlocality_title),
				String.format(
					getString(R.string.task_geocode_badlocality_message),
					city,
					result.locality),
				getString(R.string.task_geocode_badlocality_dismiss),
				null);
		}
		else
		{
			RouteSearchResult search = mDatabaseRoutes.getRoute(result.route);
			if (search.UnknownAddress)
			{
				// An unmatched street is reported without a listener, and processing goes on with
				// whatever routes the search returned.
				new TaskUnknownAddress(
					this,
					null).
						execute(new ControlCenterUnknownAddressRequest(result.route));
			}
			
			ArrayList<Route> routes = search.Routes;
			
			// Zero matches offer a retry, one match fills the fields, and several open a list
			// whose pick returns through the location routes code and is handled like a route list
			// pick.
			if (routes.size() == 0)
			{
				ApplicationChiamaTaxi.showConfirmDialog(
					this,
					getString(R.string.task_geocode_badroute_title),
					String.format(
						getString(R.string.task_geocode_badroute_message),
						result.route),
					getString(R.string.task_geocode_badroute_retry),
					new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onPosition();
						}
					},
					getString(R.string.task_geocode_badroute_dismiss),
					new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
						}
					});
			}
			else if (routes.size() == 1)
			{
				mSelectedRoute = routes.get(0);
				
				mRoute.setText(mSelectedRoute.getRoute());
				
				//Se il numero civico non è impostato prendo quello della posizione corrente
				//(se non in history)
				if (mStreetNumber.getText().length() == 0)
				{
					History history = mDatabaseRoutes.getHistory(mSelectedRoute);
					if (history != null)
					{
						mStreetNumber.setText(history.streetnumber);
					}
					else if (result.streetnumber != null)
					{
						mStreetNumber.setText(result.streetnumber);
					}
				}
				
				View v = findViewById(mRoute.getNextFocusDownId());
				v.requestFocus();
			}
			else
			{
				ExtraActivityLocationRoutes extraActivity = new ExtraActivityLocationRoutes(routes);				
				Intent intent = new Intent(this, ActivityLocationRoutes.class);
				intent.putExtra("extra", extraActivity);
				startActivityForResult(intent, ACTIVITY_LOCATION_ROUTES_REQUEST_CODE);
			}
		}
	}
	
	private OnTaskRegisterDoneListener mOnTaskRegisterDoneListener = new OnTaskRegisterDoneListener()
	{
		@Override
		public void onTaskRegisterDone(ControlCenterRegisterResponse risultato)
		{
			if (risultato.successo)
			{
				// User id and SIP info are saved to the settings before the version check runs.
				ApplicationChiamaTaxi.getSettings().setUserId(risultato.response.UserId.value);
				ApplicationChiamaTaxi.getSettings().setSipInfo(new SipInfo(risultato.response.SIPInfo));
				
				mRegisterResponse = risultato;
				onUpdateWithPlay();
			}
			else
			{
				ApplicationChiamaTaxi.showConfirmDialog(
					ActivityMain.this,
					getString(R.string.task_register_failure_title),
					String.format(
						getString(R.string.task_register_failure_message),
						risultato.errore),
					getString(R.string.task_register_failure_retry),
					new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onInitialize();
						}
					},
					getString(R.string.task_register_failure_cancel),
					new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Cancelling ends initialization unsuccessfully and drops any pending
							// search.
							onInitializeDone(false);
						}
					});
			}
		}
	};
	
	private final TextWatcher mRouteTextWatcher = new TextWatcher() 
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			onSearchRefreshEnable();
		}
	    
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	private final OnTouchListener mRouteOnTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Only the finger-up event opens the list, so one tap starts one screen.
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Intent intent = new Intent(v.getContext(), ActivityRoutes.class);
				startActivityForResult(intent, ACTIVITY_ROUTES_REQUEST_CODE);
			}
			
			// Returning false lets the EditText still handle the touch itself.
			return false;
		}
	};
	
	private final TextWatcher mStreetNumberTextWatcher = new TextWatcher() 
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			onSearchRefreshEnable();
		}
	    
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	private OnClickListener mHistoryOnClickListener = new OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	    	onHistory();
	    }
	};
	
	private OnClickListener mSearchOnClickListener = new OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	    	onSearch();
	    }
	};
	
	private OnClickListener mPositionOnClickListener = new OnClickListener() 
	{
	    public void onClick(View v) 
	    {
	    	onPosition();
	    }
	};

	private OnTaskPositionDoneListener mOnTaskPositionDoneListener = new OnTaskPositionDoneListener()
	{
		@Override
		public void onTaskPositionDone(Location location, boolean timeout)
		{
			// A timeout takes precedence; a null location without a timeout is ignored with no
			// message.
			if (timeout)
			{
				onPositionTimeout();
			}
			else if (location != null)
			{
				onPositionDone(location);
			}
		}
	};
	
	private OnTaskGeocodeDoneListener mOnTaskGeocodeDoneListener = new OnTaskGeocodeDoneListener()
	{
		@Override
		public void onTaskGeocodeDone(GeocodeResponse result)
		{
			onGeocodeDone(result);
		}
	};
	
	private OnTaskDatabaseUpdateDoneListener mOnTaskDatabaseUpdateDoneListener = new OnTaskDatabaseUpdateDoneListener()
	{
		@Override
		public void onTaskDatabaseUpdateDone(TaskDatabaseUpdateResponse risultato)
		{
			if (risultato.successo)
			{
				// A finished database update completes initialization and may resume a pending
				// search.
				onInitializeDone(true);
			}
			else
			{
				ApplicationChiamaTaxi.showConfirmDialog(
					ActivityMain.this,
					getString(R.string.task_databaseupdate_failure_title),
					String.format(
						getString(R.string.task_databaseupdate_failure_message),
						risultato.errore),
					getString(R.string.task_databaseupdate_failure_retry),
					new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Retry repeats the version comparison, which starts a new update task
							// if it is still needed.
							onUpdateDatabase();
						}
					},
					getString(R.string.task_databaseupdate_failure_cancel),
					new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onInitializeDone(false);
						}
					});
			}
		}
	};
}
