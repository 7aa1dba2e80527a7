/*
 * Starts the control-centre process, builds ActivityMain and waits first for the process to log
 * "sent=105" and then for no dialog to be showing. It then checks that the five main form views
 * are visible and that the activity is not finishing. Last, it queries the street database for
 * "corso" and expects two rows, with VIA DEL CORSO first.
 */
package it.selbera.chiamataxiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;

import it.selbera.chiamataxiplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the app starts as Android starts it, to the main form, over the bundled street database. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsToTheMainFormWithTheBundledStreets() throws Exception {
		try (StandIn controlCenter = StandIn.controlCenter()) {
			TestSupport.pointAt(controlCenter.port);
			ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
			// The process log line is awaited first, so the checks below run only after the rows
			// up to version 105 have been served.
			TestSupport.idleUntil(() -> controlCenter.count("sent=105") > 0, 30000);
			TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30000);

			for (int id : new int[] {R.id.activity_main_address_route, R.id.activity_main_address_streetnumber,
					R.id.activity_main_history, R.id.activity_main_position, R.id.activity_main_search})
				assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			assertFalse(activity.isFinishing());

			// A new DatabaseRoutes over the activity reads the same database the app filled. The
			// cursor is closed at the end.
			Cursor cursor = new DatabaseRoutes(activity).queryRouteByConstraint("corso");
			assertEquals(2, cursor.getCount());
			assertTrue(cursor.moveToFirst());
			assertEquals("VIA DEL CORSO", new Route(cursor).getRoute());
			cursor.close();
		}
	}
}
