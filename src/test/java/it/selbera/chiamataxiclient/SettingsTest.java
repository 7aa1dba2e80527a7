/*
 * Drives the settings screen and the crash handler. The first test follows the whole path from the
 * main menu: field validation, clearing the database, the changed-URL confirmation, saving to the
 * "ChiamaTaxiSettings" preferences and the main form's reaction to RESULT_OK. The second opens the
 * settings screen alone and shows that a changed URL clears the database before saving. The third
 * throws an uncaught exception on a thread and follows it to the saved stack-trace file and the
 * control center.
 */
package it.selbera.chiamataxiclient;

import static it.selbera.chiamataxiclient.TestSupport.awaitDialog;
import static it.selbera.chiamataxiclient.TestSupport.click;
import static it.selbera.chiamataxiclient.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;

import it.selbera.chiamataxiplay.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 and 11: the settings screen and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final long WAIT = 30000;

	private static EditText field(Activity activity, int id) {
		return activity.findViewById(id);
	}

	private static int streets(Activity activity) {
		// A null constraint counts every street. The cursor is closed before returning the count.
		Cursor cursor = new DatabaseRoutes(activity).queryRouteByConstraint(null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void settingsValidateClearAndSave() throws Exception {
		try (StandIn controlCenter = StandIn.controlCenter()) {
			TestSupport.pointAt(controlCenter.port);
			ActivityMain main = TestSupport.startSynced(controlCenter);
			// The menu shows its one item only in a build with settings enabled.
			RoboMenu menu = new RoboMenu(main);
			assertTrue(main.onCreateOptionsMenu(menu));
			// The options menu has one item only when SETTINGS_ENABLED is set.
			assertEquals(ApplicationChiamaTaxi.SETTINGS_ENABLED ? 1 : 0, menu.size());
			menu.clear();
			// The menu is inflated directly so the item exists even in builds where the form hides
			// it.
			main.getMenuInflater().inflate(R.menu.activity_main, menu);
			assertEquals(string(R.string.menu_settings), menu.getItem(0).getTitle().toString());
			main.onOptionsItemSelected(menu.getItem(0));
			ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
					shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
			String url = SettingsChiamaTaxi.getInstance().getControlCenterUrl();
			assertEquals(url, field(settings, R.id.activity_settings_callcenter_url).getText().toString());

			// The first empty field shows its error and nothing is saved.
			field(settings, R.id.activity_settings_callcenter_username).setText("");
			field(settings, R.id.activity_settings_city).setText("");
			settings.findViewById(R.id.activity_settings_save).performClick();
			// Only the first empty field, the username, gets its error; the city gets none, and
			// nothing is saved.
			assertEquals(string(R.string.activity_settings_callcenter_username_empty),
					field(settings, R.id.activity_settings_callcenter_username).getError().toString());
			assertNull(field(settings, R.id.activity_settings_city).getError());
			assertFalse(settings.isFinishing());
			field(settings, R.id.activity_settings_callcenter_username).setText(TestSupport.USER);
			field(settings, R.id.activity_settings_city).setText("Roma");

			// Clear database, confirmed.
			settings.findViewById(R.id.activity_settings_cleardatabase).performClick();
			// Confirm clears the streets and shows the success dialog. It also sets RESULT_OK at
			// once, so the main form will react even before saving.
			click(awaitDialog(DialogConfirm.class, string(R.string.activity_settings_cleardatabase_confirm_title), WAIT), R.id.confirm_confirm);
			awaitDialog(DialogInfo.class, string(R.string.activity_settings_cleardatabase_success_title), WAIT);
			assertEquals(0, streets(settings));
			assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

			// A changed URL asks first; Cancel keeps the screen, Confirm clears, informs and saves.
			field(settings, R.id.activity_settings_callcenter_url).setText(url + "?changed");
			settings.findViewById(R.id.activity_settings_save).performClick();
			click(awaitDialog(DialogConfirm.class, string(R.string.activity_settings_save_confirm_title), WAIT), R.id.confirm_cancel);
			assertFalse(settings.isFinishing());
			// With the URL restored, only the city differs, so saving finishes at once without
			// asking.
			field(settings, R.id.activity_settings_callcenter_url).setText(url);
			field(settings, R.id.activity_settings_city).setText("Frascati");
			settings.findViewById(R.id.activity_settings_save).performClick();
			assertTrue(settings.isFinishing());
			SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("ChiamaTaxiSettings", Context.MODE_PRIVATE);
			assertEquals("Frascati", stored.getString("city", null));

			// Back in the main form with OK: the form is cleared and the app registers again.
			field(main, R.id.activity_main_address_streetnumber).setText("5");
			// RESULT_OK clears the number field and starts a new registration. It also requests
			// the full address database, which refills the streets to 43.
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
			assertEquals("", field(main, R.id.activity_main_address_streetnumber).getText().toString());
			TestSupport.idleUntil(() -> controlCenter.count("FullAddressDatabase") == 1 && !ShadowDialog.getLatestDialog().isShowing(), WAIT);
			assertEquals(2, controlCenter.count("Register"));
			assertEquals(43, streets(main));
		}
	}

	@Test
	public void changedUrlClearsTheDatabaseBeforeSaving() throws Exception {
		// Started on its own, not from the main form.
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		new DatabaseRoutes(settings).build();
		// The built database holds 42 streets before the URL change.
		assertEquals(42, streets(settings));
		field(settings, R.id.activity_settings_callcenter_url).setText("http://127.0.0.1:1/other.asmx");
		settings.findViewById(R.id.activity_settings_save).performClick();
		click(awaitDialog(DialogConfirm.class, string(R.string.activity_settings_save_confirm_title), WAIT), R.id.confirm_confirm);
		// The streets are already cleared, but the screen stays open until the success dialog is
		// dismissed.
		assertEquals(0, streets(settings));
		assertFalse(settings.isFinishing());
		click(awaitDialog(DialogInfo.class, string(R.string.activity_settings_cleardatabase_success_title), WAIT), R.id.info_dismiss);
		assertTrue(settings.isFinishing());
		// The new URL is saved under "controlcenterurl" only after that dismissal.
		assertEquals("http://127.0.0.1:1/other.asmx", RuntimeEnvironment.getApplication()
				.getSharedPreferences("ChiamaTaxiSettings", Context.MODE_PRIVATE).getString("controlcenterurl", null));
	}

	@Test
	public void uncaughtExceptionIsSavedAndReported() throws Exception {
		try (StandIn controlCenter = StandIn.controlCenter()) {
			TestSupport.pointAt(controlCenter.port);
			Throwable[] passedOn = new Throwable[1];
			// The recording handler is installed before onCreate, so the app's handler finds it as
			// the default to pass exceptions on to.
			Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> passedOn[0] = exception);
			((ApplicationChiamaTaxi) RuntimeEnvironment.getApplication()).onCreate();
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("taxi crash");
			});
			thread.start();
			// join returns only after the uncaught handler has run on that thread.
			thread.join();

			// The first line of the stack trace reaches the control center.
			controlCenter.awaitLine("stacktrace-first-line=\"java.lang.IllegalStateException: taxi crash\"", WAIT);
			File stackTrace = new File(Environment.getExternalStorageDirectory(), "Logs/ChiamaTaxi.StackTrace.txt");
			// The same trace is written under Logs in external storage. passedOn shows the
			// exception also reached the earlier default handler.
			assertTrue(new String(Files.readAllBytes(stackTrace.toPath())).startsWith("java.lang.IllegalStateException: taxi crash"));
			assertNotNull(passedOn[0]);
			assertEquals("taxi crash", passedOn[0].getMessage());
		}
	}
}
