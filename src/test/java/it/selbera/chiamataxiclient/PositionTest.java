/*
 * Exercises the Position button end to end with two StandIns: the control center and a geocoder
 * that the app reaches through the HTTP proxy system properties. Each fix presses Position, waits
 * for the position dialog and then feeds a GPS location through the shadow LocationManager. The
 * app reverse-geocodes the location and matches the street against its database. Depending on the
 * result, it fills the form, opens a picker, reports to the control center or shows a dialog. The
 * proxy properties are set before the app starts and cleared in stop, because system properties
 * outlive a test.
 */
package it.selbera.chiamataxiclient;

import static it.selbera.chiamataxiclient.TestSupport.awaitDialog;
import static it.selbera.chiamataxiclient.TestSupport.click;
import static it.selbera.chiamataxiclient.TestSupport.string;
import static it.selbera.chiamataxiclient.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import it.selbera.chiamataxiplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 7: the Position button, from the GPS fix through reverse geocoding to the street match. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {
	/**
	 * Upper bound for every poll in this class; geocoding and matching finish asynchronously.
	 */
	private static final long WAIT = 30000;
	private StandIn controlCenter;
	private StandIn geocoder;
	private ActivityMain main;
	private ShadowLocationManager gps;
	private EditText route;
	private EditText streetNumber;

	@Before
	public void start() throws Exception {
		controlCenter = StandIn.controlCenter();
		// Started with its stub source and point file. Its port is what the proxy properties below
		// point at.
		geocoder = new StandIn("listening", "java", "stubs/geocoder/GeocoderStub.java", "stubs/geocoder/points.txt", "0");
		// All plain HTTP traffic of the app goes through the stub, so reverse geocoding never
		// leaves the machine.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(geocoder.port));
		TestSupport.pointAt(controlCenter.port);
		main = TestSupport.startSynced(controlCenter);
		// GPS is on by default; gpsOffOpensTheLocationSettingsThenTheFixStarts turns it off first.
		gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		route = main.findViewById(R.id.activity_main_address_route);
		streetNumber = main.findViewById(R.id.activity_main_address_streetnumber);
	}

	@After
	public void stop() {
		// Cleared so that later tests in the same JVM don't send HTTP through a port that is now
		// closed.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		geocoder.close();
		controlCenter.close();
	}

	/** Presses Position and gives the GPS fix. */
	private void fix(double latitude, double longitude) {
		main.findViewById(R.id.activity_main_position).performClick();
		// Waiting for the dialog first means the location request is running before the fix is
		// simulated.
		awaitDialog(Dialog.class, string(R.string.task_position_title), WAIT);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// setTime gives the fix a current timestamp.
		location.setTime(System.currentTimeMillis());
		gps.simulateLocation(location);
	}

	private void awaitSettled() {
		// Holds only for the first fix of a test, since any GET already satisfies count > 0. The
		// second fix in oneMatchFillsStreetAndNumber waits for exactly 2 instead.
		TestSupport.idleUntil(() -> geocoder.count("GET") > 0 && !ShadowDialog.getLatestDialog().isShowing(), WAIT);
	}

	@Test
	public void gpsOffOpensTheLocationSettingsThenTheFixStarts() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.findViewById(R.id.activity_main_position).performClick();
		// Cancel on the GPS-disabled dialog starts no activity.
		click(awaitDialog(DialogConfirm.class, string(R.string.gps_disabled_title), WAIT), R.id.confirm_cancel);
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.activity_main_position).performClick();
		click(awaitDialog(DialogConfirm.class, string(R.string.gps_disabled_title), WAIT), R.id.confirm_confirm);
		// Confirm opens the system location settings.
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// GPS is re-enabled before the result comes back. The RESULT_CANCELED code does not stop
		// the fix: the position dialog appears anyway.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		Dialog position = awaitDialog(Dialog.class, string(R.string.task_position_title), WAIT);

		// Cancel ends it quietly.
		click(position, R.id.task_position_cancel);
		assertFalse(position.isShowing());
		// Cancel also removes the location listener, so no later fix is handled.
		assertTrue(gps.getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noFixInTimeOffersRetry() throws Exception {
		// Steps is closed by try-with-resources. After runNextInterrupted, the timeout dialog
		// appears without any fix having been given.
		try (TestSupport.Steps steps = new TestSupport.Steps()) {
			main.findViewById(R.id.activity_main_position).performClick();
			awaitDialog(Dialog.class, string(R.string.task_position_title), WAIT);
			steps.runNextInterrupted();
			Dialog timeout = awaitDialog(DialogConfirm.class, string(R.string.task_position_timeout_title), WAIT);
			// Confirm on the timeout dialog retries, which shows the position dialog again.
			click(timeout, R.id.confirm_confirm);
			awaitDialog(Dialog.class, string(R.string.task_position_title), WAIT);
		}
	}

	@Test
	public void oneMatchFillsStreetAndNumber() {
		// The stub answers these coordinates with VIA DEL CORSO 120, an exact match. Both fields
		// fill and focus moves to the number.
		fix(41.9009, 12.4801);
		awaitSettled();
		assertEquals("VIA DEL CORSO", route.getText().toString());
		assertEquals("120", streetNumber.getText().toString());
		assertTrue(streetNumber.hasFocus());

		// An alias; the number from the history wins over the geocoded one, and a typed one over both.
		streetNumber.setText("");
		// Number 88 is stored for route 6, the street the next fix resolves to.
		DatabaseRoutes database = new DatabaseRoutes(main);
		database.setHistory(new History(database.getRoute(6), "88"));
		fix(41.9070, 12.4893);
		// The count must reach 2 because the first fix already made one GET.
		TestSupport.idleUntil(() -> geocoder.count("GET") == 2 && !ShadowDialog.getLatestDialog().isShowing(), WAIT);
		assertEquals("VIA VITTORIO VENETO", route.getText().toString());
		assertEquals("88", streetNumber.getText().toString());
		// An alias is a known street, so no UnknownAddress message is sent.
		assertEquals(0, controlCenter.count("UnknownAddress"));
	}

	@Test
	public void inexactMatchIsReportedAndSeveralOpenThePicker() {
		// The geocoded VIA DEL GOVERNO VECCHIO only matches after DEL is dropped. The form gets
		// VIA GOVERNO VECCHIO, and the control center gets UnknownAddress with the geocoded name.
		fix(41.8987, 12.4700);
		awaitSettled();
		assertEquals("VIA GOVERNO VECCHIO", route.getText().toString());
		TestSupport.idleUntil(() -> controlCenter.count("UnknownAddress") == 1, WAIT);
		assertTrue(controlCenter.lines().toString().contains("address=\"VIA DEL GOVERNO VECCHIO\""));

		streetNumber.setText("");
		// This fix matches two streets, so the app opens ActivityLocationRoutes instead of filling
		// the form.
		fix(41.8720, 12.4870);
		TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, WAIT);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityLocationRoutes screen = Robolectric.buildActivity(ActivityLocationRoutes.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.activity_location_routes_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is taken so the test proves the chosen row, not just the first, reaches the form.
		Route picked = (Route) list.getAdapter().getItem(1);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The picker's result is handed back by hand, as the framework would deliver it.
		shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(picked.getRoute(), route.getText().toString());
		assertTrue(picked.getRoute().endsWith(" OSTIENSE"));
	}

	@Test
	public void unknownStreetOtherTownOrNoAddressShowTheirDialogs() {
		fix(41.9075, 12.4640);
		// No street matches VIA DEI GRACCHI, so the bad-route dialog names it.
		Dialog dialog = awaitDialog(DialogConfirm.class, string(R.string.task_geocode_badroute_title), WAIT);
		assertEquals(string(R.string.task_geocode_badroute_message, "VIA DEI GRACCHI"), text(dialog, R.id.confirm_message));
		click(dialog, R.id.confirm_cancel);

		fix(41.8070, 12.6800);
		// The locality differs from the configured city: the message gives the city ROMA and the
		// found FRASCATI.
		dialog = awaitDialog(DialogError.class, string(R.string.task_geocode_badlocality_title), WAIT);
		assertEquals(string(R.string.task_geocode_badlocality_message, "ROMA", "FRASCATI"), text(dialog, R.id.error_message));
		click(dialog, R.id.error_dismiss);

		fix(41.95, 12.30);
		// No address comes back for these coordinates, so the failure dialog offers a retry.
		dialog = awaitDialog(DialogConfirm.class, string(R.string.task_geocode_failure_title), WAIT);
		click(dialog, R.id.confirm_confirm);
		// Retry waits for a fix again; cancelled, as AsyncTasks run one at a time.
		click(awaitDialog(Dialog.class, string(R.string.task_position_title), WAIT), R.id.task_position_cancel);
		// None of the three outcomes touched the street field.
		assertEquals("", route.getText().toString());
	}
}
