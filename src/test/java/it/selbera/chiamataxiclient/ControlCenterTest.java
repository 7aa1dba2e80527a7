package it.selbera.chiamataxiclient;

import static it.selbera.chiamataxiclient.TestSupport.awaitDialog;
import static it.selbera.chiamataxiclient.TestSupport.click;
import static it.selbera.chiamataxiclient.TestSupport.string;
import static it.selbera.chiamataxiclient.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressDatabaseUpdatesResponse;
import it.selbera.chiamataxiclient.soap.SOAPFaultException;
import it.selbera.chiamataxiplay.R;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 to 4: registration, version check and street database sync against the control centre. */
@RunWith(RobolectricTestRunner.class)
public class ControlCenterTest {
	private static final long WAIT = 30000;

	/**
	 * Every new main screen runs the whole startup sequence again, which is why the Register and
	 * GetLastVersion counts grow by one per start.
	 */
	private static ActivityMain start() {
		return Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	private static void awaitSettled() {
		// awaitSettled must be called only after a dialog has shown, because it dereferences the
		// latest dialog. It returns once that dialog has closed.
		TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT);
	}

	/**
	 * count takes a substring, so any logged line containing text counts.
	 */
	private static void awaitLine(StandIn standIn, String text) {
		TestSupport.idleUntil(() -> standIn.count(text) > 0, WAIT);
	}

	private static boolean hasRoute(DatabaseRoutes database, String route) {
		Cursor cursor = database.queryRouteByRoute(route);
		// A route is found only if exactly one row matches, so a duplicate row would count as not
		// found.
		boolean found = cursor.getCount() == 1;
		cursor.close();
		return found;
	}

	@Test
	public void registrationKeepsTheAccountAndSyncsTheStreetDatabase() throws Exception {
		try (StandIn controlCenter = StandIn.controlCenter()) {
			TestSupport.pointAt(controlCenter.port);
			ActivityMain activity = start();
			awaitDialog(DialogTask.class, string(R.string.task_register_title), WAIT);
			// Older stored version (100, bundled): updates in blocks of two until 105.
			awaitLine(controlCenter, "last=104 sent=105");
			awaitSettled();
			assertTrue(controlCenter.lines().toString().contains("last=100 sent=101,102"));
			assertEquals(3, controlCenter.count("AddressDatabaseUpdates"));

			SettingsChiamaTaxi settings = SettingsChiamaTaxi.getInstance();
			assertNotNull(settings.getUserId());
			assertEquals("127.0.0.1", settings.getSipInfo().server);
			assertEquals(5070, settings.getSipInfo().port);
			assertEquals("100", settings.getSipInfo().serverid);

			DatabaseRoutes database = new DatabaseRoutes(activity);
			assertEquals(Long.valueOf(105), database.getUpdateVersion());
			assertTrue(hasRoute(database, "VIA MARGUTTA"));
			assertTrue(hasRoute(database, "VIA DEI SERPENTI"));
			// PIAZZA EUCLIDE must be absent once the updates up to 105 have been applied.
			assertFalse(hasRoute(database, "PIAZZA EUCLIDE"));
			assertEquals("00192", database.getRoute(38).zipcode);
			// Looking up VIA LATA yields VIA DEL CORSO as its first route.
			assertEquals("VIA DEL CORSO", database.getRoute("VIA LATA").Routes.get(0).getRoute());
			// A street inserted again under its id is refused and stays found.
			database.insertRoute(database.getRoute(1));
			// Applying an empty update response must also leave the existing routes in place.
			database.updateDatabase(new UpdateDatabaseRequest(new ControlCenterTypeAddressDatabaseUpdatesResponse()));
			assertTrue(hasRoute(database, "VIA DEL CORSO"));

			// Equal version: nothing is downloaded.
			start();
			// A GetLastVersion count of 2 shows that the second start has reached the database
			// step. The unchanged update count and zero full downloads then show that nothing was
			// fetched.
			TestSupport.idleUntil(() -> controlCenter.count("GetLastVersion") == 2, WAIT);
			awaitSettled();
			assertEquals(3, controlCenter.count("AddressDatabaseUpdates"));
			assertEquals(0, controlCenter.count("FullAddressDatabase"));

			// No stored version: the full database, tagged with the registered version.
			database.setParameter(DatabaseRoutes.PARAMETER_UPDATE_VERSION, null);
			start();
			awaitLine(controlCenter, "FullAddressDatabase");
			awaitSettled();
			assertEquals(Long.valueOf(105), database.getUpdateVersion());
			Cursor cursor = database.queryRouteByConstraint(null);
			assertEquals(43, cursor.getCount());
			cursor.close();
		}
	}

	@Test
	public void refusedOrUnreachableRegistrationOffersRetryAndCancel() throws Exception {
		try (StandIn controlCenter = StandIn.controlCenter("--package=other.package")) {
			TestSupport.pointAt(controlCenter.port);
			start();
			Dialog dialog = awaitDialog(DialogConfirm.class, string(R.string.task_register_failure_title), WAIT);
			assertTrue(text(dialog, R.id.confirm_message).endsWith("(codice 1)"));
			click(dialog, R.id.confirm_confirm);
			awaitDialog(DialogConfirm.class, string(R.string.task_register_failure_title), WAIT);
			assertEquals(2, controlCenter.count("Register"));
			click(ShadowDialog.getLatestDialog(), R.id.confirm_cancel);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(SettingsChiamaTaxi.getInstance().getUserId());
		}
		// Pointing at a port nothing listens on shows the connection error in the failure dialog.
		TestSupport.pointAt(StandIn.freePort());
		start();
		Dialog dialog = awaitDialog(DialogConfirm.class, string(R.string.task_register_failure_title), WAIT);
		assertTrue(text(dialog, R.id.confirm_message).contains("Connection refused"));
	}

	@Test
	public void versionCheckBranches() throws Exception {
		// Optional update: Update opens the store listing, Cancel goes on to the database.
		try (StandIn controlCenter = StandIn.controlCenter("--latest.versioncode=2")) {
			TestSupport.pointAt(controlCenter.port);
			ActivityMain activity = start();
			Dialog dialog = awaitDialog(DialogConfirm.class, string(R.string.task_getlastversion_update_optional_title), WAIT);
			click(dialog, R.id.confirm_confirm);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse("market://details?id=it.selbera.chiamataxiplay"), intent.getData());
			assertEquals(0, controlCenter.count("AddressDatabaseUpdates"));

			// Where no app takes market://, the web listing is opened.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=it.selbera.chiamataxiplay"));
			ResolveInfo browser = new ResolveInfo();
			browser.activityInfo = new android.content.pm.ActivityInfo();
			browser.activityInfo.packageName = "browser";
			browser.activityInfo.name = "Browser";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
			activity = start();
			dialog = awaitDialog(DialogConfirm.class, string(R.string.task_getlastversion_update_optional_title), WAIT);
			click(dialog, R.id.confirm_confirm);
			assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

			start();
			dialog = awaitDialog(DialogConfirm.class, string(R.string.task_getlastversion_update_optional_title), WAIT);
			click(dialog, R.id.confirm_cancel);
			awaitLine(controlCenter, "AddressDatabaseUpdates");
		}
		// Mandatory update: Exit finishes the app.
		try (StandIn controlCenter = StandIn.controlCenter("--latest.versioncode=2", "--latest.mandatory=true")) {
			TestSupport.pointAt(controlCenter.port);
			ActivityMain activity = start();
			Dialog dialog = awaitDialog(DialogConfirm.class, string(R.string.task_getlastversion_update_mandatory_title), WAIT);
			click(dialog, R.id.confirm_cancel);
			assertTrue(activity.isFinishing());
		}
		// A failed check (the app is newer than any version the control centre knows).
		try (StandIn controlCenter = StandIn.controlCenter("--latest.versioncode=0")) {
			TestSupport.pointAt(controlCenter.port);
			start();
			Dialog dialog = awaitDialog(DialogConfirm.class, string(R.string.task_getlastversion_failure_title), WAIT);
			assertTrue(text(dialog, R.id.confirm_message).endsWith("(codice 2)"));
			click(dialog, R.id.confirm_confirm);
			awaitDialog(DialogConfirm.class, string(R.string.task_getlastversion_failure_title), WAIT);
			assertEquals(2, controlCenter.count("Register"));
			click(ShadowDialog.getLatestDialog(), R.id.confirm_cancel);
			assertEquals(0, controlCenter.count("AddressDatabaseUpdates"));
		}
	}

	@Test
	public void failedDatabaseSyncOffersRetry() throws Exception {
		// Steps runs the background steps one at a time with runNext, so the URL can be switched
		// to a dead port between registration and the sync, then restored before the retry.
		try (StandIn controlCenter = StandIn.controlCenter(); TestSupport.Steps steps = new TestSupport.Steps()) {
			TestSupport.pointAt(controlCenter.port);
			ActivityMain activity = start();
			steps.runNext();
			SettingsChiamaTaxi settings = SettingsChiamaTaxi.getInstance();
			String url = settings.getControlCenterUrl();
			settings.setControlCenterUrl("http://127.0.0.1:" + StandIn.freePort() + "/chiamataxiclient/controlcenter.asmx");
			steps.runNext();
			Dialog dialog = awaitDialog(DialogConfirm.class, string(R.string.task_databaseupdate_failure_title), WAIT);
			settings.setControlCenterUrl(url);
			click(dialog, R.id.confirm_confirm);
			steps.runNext();
			// A Register count of 1 shows that Retry repeats only the database step and does not
			// go back to registration.
			assertEquals(1, controlCenter.count("Register"));
			assertEquals(Long.valueOf(105), new DatabaseRoutes(activity).getUpdateVersion());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void expiredRegistrationRegistersAgainBeforeTheCall() throws Exception {
		// A one-minute timeout with 61 s idled on the main looper leaves the registration expired
		// before the search.
		try (StandIn controlCenter = StandIn.controlCenter("--addressupdate.timeoutminutes=1")) {
			TestSupport.pointAt(controlCenter.port);
			ActivityMain activity = TestSupport.startSynced(controlCenter);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

			DatabaseRoutes database = new DatabaseRoutes(activity);
			activity.findViewById(R.id.activity_main_address_route).dispatchTouchEvent(
					android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
			Intent picked = new Intent().putExtra(Route.class.getName(), database.getRoute(1));
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK, picked);
			((android.widget.EditText) activity.findViewById(R.id.activity_main_address_streetnumber)).setText("12");
			activity.findViewById(R.id.activity_main_search).performClick();
			click(awaitDialog(DialogConfirm.class, string(R.string.search_confirm_title), WAIT), R.id.confirm_confirm);
			// Confirming the search must register again, which makes the count 2, before
			// ActivityCall is started.
			TestSupport.idleUntil(() -> controlCenter.count("Register") == 2, WAIT);
			Intent call = null;
			long end = System.currentTimeMillis() + WAIT;
			// Registration finishes off the main thread, so the loop keeps idling the main looper
			// until the call Intent appears or WAIT runs out.
			while (call == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				call = shadowOf(activity).getNextStartedActivity();
			}
			assertNotNull(call);
			assertEquals(ActivityCall.class.getName(), call.getComponent().getClassName());
		}
	}

	@Test
	public void oneWayCallsReportTheirErrors() throws Exception {
		try (StandIn controlCenter = StandIn.controlCenter()) {
			TestSupport.pointAt(controlCenter.port);
			ControlCenterUncaughtExceptionRequest request = new ControlCenterUncaughtExceptionRequest(new Date(), "java.lang.Error: test", "");
			// The task hands back its error in the result's exception field instead of throwing
			// it. Success gives null, and a wrong control-centre password gives a
			// SOAPFaultException.
			assertNull(new ControlCenterUncaughtExceptionTask().run(request).exception);
			controlCenter.awaitLine("stacktrace-first-line=\"java.lang.Error: test\"", WAIT);
			SettingsChiamaTaxi.getInstance().setControlCenterPassword("wrong");
			assertTrue(new ControlCenterUncaughtExceptionTask().run(request).exception instanceof SOAPFaultException);
		}
	}
}
