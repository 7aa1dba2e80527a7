/*
 * pointAt stores the control-centre settings and clears two static caches; it must run before an
 * activity is built. idleUntil polls the main looper against a condition, and startSynced,
 * awaitDialog and click are built on it. Steps replaces the AsyncTask executor so background tasks
 * queue until the test runs them. It has to be created before the tasks are submitted and closed
 * afterwards to restore normal running.
 */
package it.selbera.chiamataxiclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the app pointed at a control-centre stand-in through its settings, the
 * main looper run until something happens, and the dialogs read and clicked.
 */
final class TestSupport {
	static final String USER = "chiamataxi";
	static final String PASSWORD = "chiamataxi-stub";

	/**
	 * Stores the control-centre settings as ActivitySettings saves them. The settings singleton and
	 * the cached street types live in static fields, which outlast one test here, so both are
	 * cleared.
	 */
	static void pointAt(int port) throws Exception {
		// commit writes synchronously, so the values are stored before the static caches are
		// cleared below.
		RuntimeEnvironment.getApplication().getSharedPreferences("ChiamaTaxiSettings", Context.MODE_PRIVATE).edit()
				.putString("controlcenterurl", "http://127.0.0.1:" + port + "/chiamataxiclient/controlcenter.asmx")
				.putString("controlcenterusername", USER)
				.putString("controlcenterpassword", PASSWORD)
				.commit();
		setStatic(SettingsChiamaTaxi.class, "instance", null);
		setStatic(DatabaseRoutes.class, "RouteTypes", null);
	}

	/**
	 * Reflection by field name: getDeclaredField throws NoSuchFieldException if the name does not
	 * match a field.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Starts the main screen as Android does and runs it until registration, version check and
	 * street database update (to the stand-in's row version 105) are done.
	 */
	static ActivityMain startSynced(StandIn controlCenter) {
		ActivityMain main = org.robolectric.Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Both parts must hold in the same pass, within 30 s.
		idleUntil(() -> controlCenter.count("sent=105") > 0 && !ShadowDialog.getLatestDialog().isShowing(), 30000);
		return main;
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	static void idleUntil(BooleanSupplier condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			// idle runs only the main-looper work that is due now. Background threads post their
			// results in between, so the loop sleeps 20 ms and idles again.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is tested before the deadline, so a condition that first holds on the
			// last pass still passes.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
	}

	/** Waits for a showing dialog of the given class with the given title. */
	static Dialog awaitDialog(Class<? extends Dialog> type, String title, long timeout) {
		idleUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// isInstance is false for null, so when no dialog has been shown yet the condition is
			// simply false.
			return type.isInstance(dialog) && dialog.isShowing() && title.equals(text(dialog, it.selbera.chiamataxiplay.R.id.title));
		}, timeout);
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Returns null when the dialog has no view with that id.
		return view == null ? null : view.getText().toString();
	}

	static void click(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		assertNotNull(view);
		view.performClick();
		// Idling after the click delivers whatever the click posted to the main looper before
		// click returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Background tasks (AsyncTask) wait here until the test runs them, one at a time, so a test
	 * can change the world between two of them.
	 */
	static final class Steps implements Executor, AutoCloseable {
		/**
		 * An unbounded queue. execute only adds to it, so nothing runs until runNext or
		 * runNextInterrupted takes a task.
		 */
		private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

		Steps() {
			// From here on, every AsyncTask that is started lands in this queue.
			ShadowPausedAsyncTask.overrideExecutor(this);
		}

		/** Background tasks run on their own again. */
		@Override
		public void close() {
			// Restores the default executor, so later tests run their tasks normally.
			ShadowPausedAsyncTask.reset();
		}

		@Override
		public void execute(Runnable task) {
			queue.add(task);
		}

		/** Runs the next task on a thread of its own, waits for it, then delivers its result. */
		void runNext() throws InterruptedException {
			run(false);
		}

		/** The same, but the task's wait is cut short, as if its time had run out. */
		void runNextInterrupted() throws InterruptedException {
			run(true);
		}

		private void run(boolean interrupted) throws InterruptedException {
			// Waits up to 10 s for a task to be queued and fails the test if none arrives.
			Runnable task = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull("no background task queued", task);
			Thread thread = new Thread(task);
			thread.start();
			// The interrupt follows start at once. A blocking wait in the task then throws
			// InterruptedException, or finds the flag already set when it begins.
			if (interrupted)
				thread.interrupt();
			// The join and then the idle deliver the result the task posted to the main looper
			// before this method returns.
			thread.join();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String string(int id, Object... args) {
		// The arguments fill the resource string's format placeholders.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}
}
