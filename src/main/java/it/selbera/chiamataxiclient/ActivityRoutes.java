/*
 * Shows a searchable list of routes from DatabaseRoutes and returns the one the user picks to the
 * calling activity. onCreate builds a RouteCursorAdapter over a first query and attaches a
 * TextWatcher that runs the adapter's filter on every change of the search field. The filter calls
 * runQueryOnBackgroundThread to query DatabaseRoutes with the typed text, and the resulting cursor
 * is swapped in through changeCursor. The microphone button starts a speech recognizer, and
 * onActivityResult writes its best match into the search field, which refilters the list the same
 * way. Tapping a row loads that Route by row id and finishes with RESULT_OK.
 */
package it.selbera.chiamataxiclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.selbera.chiamataxiplay.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityRoutes extends ActivityChiamaTaxi {
	/**
	 * CursorAdapter already provides getFilter; that filter passes the constraint to
	 * runQueryOnBackgroundThread and hands the returned cursor to changeCursor.
	 */
	public class RouteCursorAdapter extends CursorAdapter implements Filterable {
		public RouteCursorAdapter(Context context, Cursor c) {
			// The false argument turns off auto-requery, so the adapter never requeries by itself;
			// new data only arrives through filtering.
			super(context, c, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The adapter has already moved the cursor to this item's row, so Route reads the
			// fields of that row only.
			Route route = new Route(cursor);
			((TextView) view.findViewById(R.id.listitem_route_route)).setText(route.getRoute());
			((TextView) view.findViewById(R.id.listitem_route_zipcode)).setText(route.zipcode);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.listitem_route, parent, false);

			// Applies the application's fonts to every TextView in the row, chosen by each view's
			// current style.
			ApplicationChiamaTaxi.setTypeface(context, view);

			bindView(view, context, cursor);

			return view;
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The activity manages the cursor in use, so a restart requeries that one, not the
			// replaced cursor that changeCursor closes, and destroy closes it.
			stopManagingCursor(getCursor());
			startManagingCursor(cursor);
			super.changeCursor(cursor);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// An empty constraint is sent as null. The initial filter("") in onCreate, or a
			// cleared search field, therefore queries with no constraint instead of matching an
			// empty string.
			return mDatabaseRoutes.queryRouteByConstraint(constraint.length() == 0 ? null : constraint);
		}
	}

	/**
	 * True when onCreate received saved state; the screen then only finishes.
	 */
	private boolean mRestarted;

	private TextView mTitle;
	private EditText mSearchEditText;
	private ImageButton mRecognitionImageButton;
	private ListView mListView;

	private DatabaseRoutes mDatabaseRoutes;

	/**
	 * Tags the recognizer request so onActivityResult can tell its result apart.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;

	/**
	 * Only onTextChanged does any work. It fires for typing and also for the setText call in
	 * onActivityResult.
	 */
	private final TextWatcher mRouteTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			((CursorAdapter) mListView.getAdapter()).getFilter().filter(s);
		}
	};

	private final View.OnClickListener mRecognitionOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startVoiceRecognitionActivity();
		}
	};

	private final AdapterView.OnItemClickListener mRouteOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The id is the row's _id, as CursorAdapter reads it from the cursor, and
			// DatabaseRoutes.getRoute loads the full Route for it.
			onRouteSelected(mDatabaseRoutes.getRoute(id));
		}
	};

	/**
	 * Asks for free-form speech, using the screen title formatted with the city as the prompt. The
	 * answer comes back in onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(
				RecognizerIntent.EXTRA_PROMPT,
				String.format(getString(R.string.activity_routes_title), ApplicationChiamaTaxi.getSettings().getCity()));
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state means the system is recreating this screen. It finishes instead of
		// rebuilding, so the caller gets the default canceled result and no Route.
		mRestarted = savedInstanceState != null;
		if (mRestarted)
			finish();
		else {
			mDatabaseRoutes = new DatabaseRoutes(this);

			setContentView(R.layout.activity_routes);

			mTitle = (TextView) findViewById(R.id.title);
			mSearchEditText = (EditText) findViewById(R.id.activity_routes_search);
			mRecognitionImageButton = (ImageButton) findViewById(R.id.activity_routes_recognition);
			mListView = (ListView) findViewById(R.id.activity_routes_list);

			mTitle.setText(String.format(getString(R.string.activity_routes_title), ApplicationChiamaTaxi.getSettings()
					.getCity()));

			mSearchEditText.addTextChangedListener(mRouteTextWatcher);

			// Create a new cursor and adapter
			Cursor cursor = mDatabaseRoutes.queryRouteByConstraint(null, "200");
			// Ties the first cursor to the activity's lifecycle; changeCursor moves that tie to
			// each replacement cursor.
			startManagingCursor(cursor);
			RouteCursorAdapter adapter = new RouteCursorAdapter(this, cursor);
			mListView.setAdapter(adapter);

			// Setup on item click listener
			mListView.setOnItemClickListener(mRouteOnItemClickListener);
			mListView.setEmptyView(findViewById(R.id.activity_routes_empty));
			mListView.requestFocus();

			// Trigger filtering
			adapter.getFilter().filter("");

			// Check to see if a recognition activity is present
			PackageManager pm = getPackageManager();
			// Lists the activities that can handle the speech intent. With none, the button is
			// hidden, so startVoiceRecognitionActivity can only be reached where a recognizer
			// exists.
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0)
				mRecognitionImageButton.setOnClickListener(mRecognitionOnClickListener);
			else
				mRecognitionImageButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must match. A canceled recognition leaves the search field unchanged.
		if (resultCode == RESULT_OK && requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			// Fill the search field with the first string the recognizer returned
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			StringBuffer result = new StringBuffer();
			if (matches.size() > 0)
				result.append(matches.get(0)); // The first one has the best strength
			// Setting the text triggers mRouteTextWatcher, which refilters the list. With an empty
			// match list the field becomes empty, and the list shows unconstrained results.
			mSearchEditText.setText(result);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Puts the Route in the result under Route's class name, so callers must read it with the same
	 * key.
	 */
	private void onRouteSelected(Route route) {
		Intent intent = new Intent();
		intent.putExtra(Route.class.getName(), route);
		setResult(RESULT_OK, intent);
		finish();
	}
}
