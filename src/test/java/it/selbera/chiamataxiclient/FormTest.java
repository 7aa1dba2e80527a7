/*
 * Drives the main form under Robolectric against a control-center StandIn, covering the street
 * list, voice search, history and the search button. Each test starts from a registered, synced
 * ActivityMain whose two address fields are held in fields. Child screens are never started by the
 * framework. The helpers build them from the intent the form queued and feed their result back
 * through receiveResult, so the form goes through its normal result handling. Database rows such
 * as history are written directly with DatabaseRoutes before a screen reads them.
 */
package it.selbera.chiamataxiclient;

import static it.selbera.chiamataxiclient.TestSupport.awaitDialog;
import static it.selbera.chiamataxiclient.TestSupport.click;
import static it.selbera.chiamataxiclient.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import it.selbera.chiamataxiplay.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5 and 6 and 8: the street list, the history and the search that starts the call. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {
	/**
	 * Upper bound handed to every wait helper. Filtering, registration and dialogs finish
	 * asynchronously, so assertions poll up to this bound instead of checking at once.
	 */
	private static final long WAIT = 30000;
	/**
	 * One StandIn per test. It is closed in stop, so message counts such as count("Register")
	 * start from zero in every test.
	 */
	private StandIn controlCenter;
	private ActivityMain main;
	private EditText route;
	private EditText streetNumber;

	@Before
	public void startRegistered() throws Exception {
		// The StandIn must exist first: pointAt needs its port, and startSynced needs the StandIn
		// itself before the form is usable.
		controlCenter = StandIn.controlCenter();
		TestSupport.pointAt(controlCenter.port);
		main = TestSupport.startSynced(controlCenter);
		// Looked up once and read after child screens return, because results land in these same
		// views.
		route = main.findViewById(R.id.activity_main_address_route);
		streetNumber = main.findViewById(R.id.activity_main_address_streetnumber);
	}

	@After
	public void stop() {
		controlCenter.close();
	}

	/** Touches the street field (finger up) and returns the street list it opens. */
	private ActivityRoutes openStreetList() {
		// Only ACTION_UP is sent; that alone opens the list, as the assertion on the started
		// activity shows.
		route.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// peek leaves the intent queued, so pick can later pop it with getNextStartedActivity and
		// pair it with the child's result.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(ActivityRoutes.class.getName(), intent.getComponent().getClassName());
		// setup() runs the lifecycle through resume, so the list, search field and recognition
		// button exist before the test reads them.
		return Robolectric.buildActivity(ActivityRoutes.class, intent).setup().get();
	}

	/** Clicks a row of the list and hands the screen's result back to the main form. */
	private void pick(Activity screen, int listId, int position) {
		ListView list = screen.findViewById(listId);
		// Passes the adapter's own view and id, like a real tap. The isFinishing check proves the
		// screen closed itself with a result.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		assertTrue(screen.isFinishing());
		// Pops the intent peeked in openStreetList and delivers the child's result code and data
		// to the form, as a real return would.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static void awaitCount(ListView list, int count) {
		// Adapter filtering runs on a worker thread, so the count is polled rather than read once.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == count, WAIT);
	}

	@Test
	public void streetListFiltersAsYouTypeAndFillsThePick() {
		ActivityRoutes screen = openStreetList();
		ListView list = screen.findViewById(R.id.activity_routes_list);
		// The unfiltered list is expected to hold 43 rows. The voice button stays hidden because
		// this test registers no speech recognizer; voiceSearch registers one and expects it
		// visible.
		awaitCount(list, 43);
		assertEquals(View.GONE, screen.findViewById(R.id.activity_routes_recognition).getVisibility());

		EditText search = screen.findViewById(R.id.activity_routes_search);
		// "xyz" matches no street, so the list empties and the empty view is shown instead.
		search.setText("xyz");
		awaitCount(list, 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_routes_empty).getVisibility());
		// Blanks alone filter nothing out.
		search.setText("  ");
		awaitCount(list, 43);
		// Two fragments give a single row here: the street picked below as VIALE GIULIO CESARE.
		search.setText("giu ces");
		awaitCount(list, 1);

		// The number last used for that street comes with it.
		new DatabaseRoutes(main).setHistory(new History(new DatabaseRoutes(main).getRoute(10), "7B"));
		// The history row is stored for route 10. The assertions then require that id to be the
		// street the filter left, so the pick brings its number with it.
		pick(screen, R.id.activity_routes_list, 0);
		assertEquals("VIALE GIULIO CESARE", route.getText().toString());
		assertEquals("7B", streetNumber.getText().toString());
		// After a pick, focus moves to the number field.
		assertTrue(streetNumber.hasFocus());
	}

	@Test
	public void voiceSearchPutsTheFirstResultInTheFilter() {
		// A fake activity answering ACTION_RECOGNIZE_SPEECH is registered, so the screen finds a
		// recognizer and shows the voice button. The package and class names only need to resolve.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "voice";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		ActivityRoutes screen = openStreetList();
		View voice = screen.findViewById(R.id.activity_routes_recognition);
		assertEquals(View.VISIBLE, voice.getVisibility());
		voice.performClick();
		Intent asked = shadowOf(screen).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// Two candidates are returned; the assertion below shows only the first reaches the search
		// field.
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("cola di rienzo", "cola"))));
		assertEquals("cola di rienzo", ((EditText) screen.findViewById(R.id.activity_routes_search)).getText().toString());
		ListView list = screen.findViewById(R.id.activity_routes_list);
		awaitCount(list, 1);
		// The screen manages the cursor it shows (a restart requeries it), not the one the filter closed.
		assertEquals(List.of(((CursorAdapter) list.getAdapter()).getCursor()), shadowOf(screen).getManagedCursors());
	}

	@Test
	public void historyListsNewestFirstAndFillsBothFields() {
		// Route 1 is written, then route 2, then route 1 again. The list must show 2 rows, so the
		// repeat collapses, and row 0 must be route 1 (VIA DEL CORSO), the newest write.
		DatabaseRoutes database = new DatabaseRoutes(main);
		database.setHistory(new History(database.getRoute(1), "10"));
		database.setHistory(new History(database.getRoute(2), "3"));
		database.setHistory(new History(database.getRoute(1), "10"));

		main.findViewById(R.id.activity_main_history).performClick();
		ActivityHistory screen = Robolectric.buildActivity(ActivityHistory.class,
				shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
		ListView list = screen.findViewById(R.id.activity_history_list);
		CursorAdapter adapter = (CursorAdapter) list.getAdapter();
		// The first cursor is kept, so the wait can tell when filter("") has swapped in a new one.
		Cursor shown = adapter.getCursor();
		adapter.getFilter().filter("");
		TestSupport.idleUntil(() -> adapter.getCursor() != shown, WAIT);
		// Only the new cursor stays managed by the screen; the replaced one is no longer on the
		// list.
		assertEquals(List.of(adapter.getCursor()), shadowOf(screen).getManagedCursors());
		awaitCount(list, 2);
		pick(screen, R.id.activity_history_list, 0);
		assertEquals("VIA DEL CORSO", route.getText().toString());
		assertEquals("10", streetNumber.getText().toString());
	}

	@Test
	public void searchChecksNetworkAndFieldsThenConfirmsAndCalls() {
		// The real NetworkInfo is saved and the active network set to null, so search sees no
		// connectivity; it is restored after the error is dismissed.
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		View search = main.findViewById(R.id.activity_main_search);
		search.performClick();
		click(awaitDialog(DialogError.class, string(R.string.activity_main_network_unavailable_title), WAIT), R.id.error_dismiss);
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// The street field only opens the list: keys typed after touching it never land in it.
		route.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		route.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The list is cancelled, so no street is chosen.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// A key sent to the activity after touching the field must not type into it; the field
		// stays empty.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V));
		assertEquals("", route.getText().toString());
		// With no street picked, search shows the validation error instead of a confirmation.
		search.performClick();
		click(awaitDialog(DialogError.class, string(R.string.activity_main_validate_failure_title), WAIT), R.id.error_dismiss);

		route.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The street travels as a Route extra keyed by the class name. getRoute(3) is PIAZZA
		// NAVONA, per the assertions below.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(Route.class.getName(), new DatabaseRoutes(main).getRoute(3)));
		// Typed in lowercase: the confirm message and the stored history show 12A, while the
		// Address sent to ActivityCall keeps 12a as typed.
		streetNumber.setText("12a");
		search.performClick();
		android.app.Dialog confirm = awaitDialog(DialogConfirm.class, string(R.string.search_confirm_title), WAIT);
		// The message combines the street, the uppercased number and the city ROMA.
		assertEquals(string(R.string.search_confirm_message, "PIAZZA NAVONA", "12A", "ROMA"), TestSupport.text(confirm, R.id.confirm_message));
		click(confirm, R.id.confirm_cancel);
		assertFalse(confirm.isShowing());
		// Cancel closes the dialog and starts nothing.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		search.performClick();
		click(awaitDialog(DialogConfirm.class, string(R.string.search_confirm_title), WAIT), R.id.confirm_confirm);
		// Only confirming starts ActivityCall. Its "address" extra carries the route and the raw
		// number.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityCall.class.getName(), call.getComponent().getClassName());
		Address address = (Address) call.getSerializableExtra("address");
		assertEquals("PIAZZA NAVONA", address.route);
		assertEquals("12a", address.streetnumber);
		History history = new DatabaseRoutes(main).getHistory(new DatabaseRoutes(main).getRoute(3));
		assertNotNull(history);
		assertEquals("12A", history.streetnumber);
		// Only one Register message arrived, the one from startup; confirming the call adds none.
		assertEquals(1, controlCenter.count("Register"));
	}

	@Test
	public void searchAfterTheFormIsRecreatedAsksForAPickedStreet() {
		route.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(Route.class.getName(), new DatabaseRoutes(main).getRoute(3)));
		Bundle state = new Bundle();
		// The form's state is saved into a Bundle, and a fresh ActivityMain is built from it, as
		// after a configuration change.
		new Instrumentation().callActivityOnSaveInstanceState(main, state);
		ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup(state).get();
		// The recreated form registers again, so the count reaches 2. The wait also lets its
		// latest dialog close before the fields are used.
		TestSupport.idleUntil(() -> controlCenter.count("Register") == 2 && !ShadowDialog.getLatestDialog().isShowing(), WAIT);
		// The street text survives recreation.
		assertEquals("PIAZZA NAVONA", ((EditText) again.findViewById(R.id.activity_main_address_route)).getText().toString());
		((EditText) again.findViewById(R.id.activity_main_address_streetnumber)).setText("12");
		again.findViewById(R.id.activity_main_search).performClick();
		// The restored text alone does not pass validation: search still reports the validation
		// failure, so the street must be picked again.
		click(awaitDialog(DialogError.class, string(R.string.activity_main_validate_failure_title), WAIT), R.id.error_dismiss);
	}
}
