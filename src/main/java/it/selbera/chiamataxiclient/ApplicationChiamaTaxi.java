/*
 * Sets up process-wide state when the application starts and offers static helpers used by the
 * activities. onCreate installs a crash handler, keeps the application context, loads four font
 * faces from assets and reads this package's info. The static helpers read that state, so they
 * depend on onCreate having run first: for example getSimSerialNumber needs mContext, setTypeface
 * needs the fonts and getVersionCode needs mPackageInfo. The dialog helpers create and show
 * DialogConfirm, DialogError or DialogInfo. The crash handler writes the stack trace and logcat to
 * external storage, sends them through ControlCenterUncaughtExceptionTask, and then passes the
 * crash on to the handler that was installed before it.
 */
package it.selbera.chiamataxiclient;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApplicationChiamaTaxi extends Application {
	public static final int SIP_DEBUG_LEVEL = 0;

	@SuppressWarnings("UnusedDeclaration")
	public static final boolean LOGGING_APPLICATION = true; // enable / disable application logging
	public static final boolean LOGGING_WRITE_LOG_AFTER_CALL = false; // write activity log after chiamataxi call

	public static final int GPS_LOCATION_TIMEOUT = 60 * 1000;
	public static final int GOOGLE_APIS_TIMEOUT = 30 * 1000;
	public static final int CONTROL_CENTER_TIMEOUT = 30 * 1000;

	public static final boolean SETTINGS_ENABLED = false;

	public static final String CONTROL_CENTER_URL = "http://controlcenter.example:8097/service/controlcenter.asmx";
	public static final String CONTROL_CENTER_USERNAME = "ccuser";
	public static final String CONTROL_CENTER_PASSWORD = "YOUR_CONTROL_CENTER_PASSWORD";
	public static final String GOOGLE_APIS_URL = "http://maps.googleapis.com/maps/api/geocode/xml";
	public static final String CITY = "Roma";

	public static final boolean DATABASE_BUILD = true;
	public static final boolean DATABASE_CREATEBACKUP = false;

	/**
	 * Set once in onCreate and read by the static telephony helpers.
	 */
	private static Context mContext;

	/**
	 * Loaded once in onCreate; setTypeface picks one of them by text style.
	 */
	private static Typeface mTypefaceNormal;
	private static Typeface mTypefaceBold;
	private static Typeface mTypefaceItalic;
	private static Typeface mTypefaceBoldItalic;

	/**
	 * The date / time format.
	 */
	private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss",
			Locale.ITALY);

	/**
	 * Package info for this application.
	 */
	private static PackageInfo mPackageInfo;

	@Override
	public void onCreate() {
		super.onCreate();

		// Installed first, so failures in the rest of onCreate reach it too. The handler's
		// constructor runs before this call replaces the default, so it captures the previous
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerChiamaTaxi());

		mContext = getApplicationContext();

		// createFromAsset resolves these paths inside the APK's assets folder.
		mTypefaceNormal = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
		mTypefaceBold = Typeface.createFromAsset(getAssets(), "fonts/arialbd.ttf");
		mTypefaceItalic = Typeface.createFromAsset(getAssets(), "fonts/ariali.ttf");
		mTypefaceBoldItalic = Typeface.createFromAsset(getAssets(), "fonts/arialbi.ttf");

		try {
			// Queries this package with no extra flags. If the lookup fails, mPackageInfo stays
			// null, and getPackageInfo returns null.
			mPackageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			mPackageInfo = null;
		}
	}

	public static Context getContext() {
		return mContext;
	}

	public static SettingsChiamaTaxi getSettings() {
		return SettingsChiamaTaxi.getInstance();
	}

	/**
	 * Returns the SIM serial number. When that is null but a SIM is not reported absent, it falls
	 * back to the device identifier. Example: state SIM_STATE_ABSENT with a null serial returns
	 * null, while an unknown state with a null serial returns getDeviceIdentifier().
	 */
	public static String getSimSerialNumber() {
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String serialNumber = telephonyManager.getSimSerialNumber();
		if (serialNumber == null && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT)
			serialNumber = getDeviceIdentifier();
		return serialNumber;
	}

	public static String getDeviceIdentifier() {
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	public static PackageInfo getPackageInfo() {
		return mPackageInfo;
	}

	public static int getVersionCode() {
		return mPackageInfo.versionCode;
	}

	public static String getVersionName() {
		return mPackageInfo.versionName;
	}

	/**
	 * Show confirm dialog
	 * 
	 * @param context
	 *            the context
	 * @param title
	 *            the title
	 * @param message
	 *            the message
	 * @param confirm
	 *            the confirm text
	 * @param confirmListener
	 *            the confirm listener
	 * @param cancel
	 *            the cancel text
	 * @param cancelListener
	 *            the cancel listener
	 */
	public static void showConfirmDialog(
			Context context,
			String title,
			String message,
			String confirm,
			View.OnClickListener confirmListener,
			String cancel,
			View.OnClickListener cancelListener) {
		// Each call builds and shows a new dialog; the listeners are handed to DialogConfirm as
		// given.
		DialogConfirm dialog = new DialogConfirm(context, title, message, confirm, confirmListener, cancel, cancelListener);
		dialog.show();
	}

	/**
	 * Show error dialog
	 * 
	 * @param context
	 *            the context
	 * @param title
	 *            the title
	 * @param message
	 *            the message
	 */
	public static void showErrorDialog(Context context, String title, String message) {
		// Passes null for the dismiss text and listener.
		showErrorDialog(context, title, message, null, null);
	}

	/**
	 * Show error dialog
	 * 
	 * @param context
	 *            the context
	 * @param title
	 *            the title
	 * @param message
	 *            the message
	 * @param dismiss
	 *            the dismiss text
	 * @param dismissListener
	 *            the dismiss listener
	 */
	public static void showErrorDialog(Context context, String title, String message, String dismiss,
			DialogInterface.OnDismissListener dismissListener) {
		DialogError dialog = new DialogError(context, title, message, dismiss, dismissListener);
		dialog.show();
	}

	/**
	 * Show info dialog
	 * 
	 * @param context
	 *            the context
	 * @param title
	 *            the title
	 * @param message
	 *            the message
	 */
	public static void showInfoDialog(Context context, String title, String message) {
		// Passes null for the dismiss text and listener.
		showInfoDialog(context, title, message, null, null);
	}

	/**
	 * Show info dialog
	 * 
	 * @param context
	 *            the context
	 * @param title
	 *            the title
	 * @param message
	 *            the message
	 * @param dismiss
	 *            the dismiss text
	 * @param dismissListener
	 *            the dismiss listener
	 */
	public static void showInfoDialog(Context context, String title, String message, String dismiss,
			DialogInterface.OnDismissListener dismissListener) {
		DialogInfo dialog = new DialogInfo(context, title, message, dismiss, dismissListener);
		dialog.show();
	}

	/**
	 * Form field error.
	 * 
	 * @param control
	 *            the target control
	 * @param label
	 *            the target label (can be null)
	 * @param subject
	 *            (can be null)
	 * @param error
	 *            the error message
	 */
	public static void showFormFieldError(final TextView control, final TextView label, final String subject, final String error) {
		showFormFieldError(control, label, subject, error, true);
	}

	/**
	 * Form field error.
	 * 
	 * @param control
	 *            the target control
	 * @param label
	 *            the target label (can be null)
	 * @param subject
	 *            (can be null)
	 * @param error
	 *            the error message
	 * @param requestFocus
	 *            do focus request for the target control
	 */
	public static void showFormFieldError(final TextView control, final TextView label, final String subject, final String error,
			final Boolean requestFocus) {
		// Only the control is changed: setError shows the message on it, and it takes focus when
		// requestFocus is true.
		control.setError(error);
		if (requestFocus)
			control.requestFocus();
	}

	public static String formatDateTime(Date value) {
		// Any exception from the formatter, such as one caused by a null value, leaves the result
		// as an empty string.
		String stringValue = "";

		try {
			stringValue = mDateTimeFormat.format(value);
		} catch (Exception e) {
		}

		return stringValue;
	}

	/**
	 * Sets typeface for all textview, inside view
	 */
	public static void setTypeface(Context context, View view) {
		// Walks the view tree depth-first; ViewGroups are checked first, so only leaf TextViews
		// get a font. EditText and Button also match, because they are TextView subclasses.
		try {
			if (view instanceof ViewGroup) {
				ViewGroup viewgroup = (ViewGroup) view;

				for (int i = 0; i < viewgroup.getChildCount(); i++) {
					View v = viewgroup.getChildAt(i);
					ApplicationChiamaTaxi.setTypeface(context, v);
				}
			} else if (view instanceof TextView) {
				TextView text = (TextView) view;
				// A TextView without a typeface counts as NORMAL, and any style not listed below
				// also gets the normal face.
				int style = text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle();

				if (style == Typeface.NORMAL)
					text.setTypeface(mTypefaceNormal);
				else if (style == Typeface.BOLD)
					text.setTypeface(mTypefaceBold);
				else if (style == Typeface.ITALIC)
					text.setTypeface(mTypefaceItalic);
				else if (style == Typeface.BOLD_ITALIC)
					text.setTypeface(mTypefaceBoldItalic);
				else
					text.setTypeface(mTypefaceNormal);
			}
		} catch (Exception e) {
			// The exception is printed and swallowed, which ends the walk for the rest of the
			// views below this call.
			e.printStackTrace();
		}
	}

	/**
	 * Uncaught exception handler per l'applicazione.
	 * Permette di raccogliere tutti gli errori bloccanti ed inviarli al control center.
	 */
	private class UncaughtExceptionHandlerChiamaTaxi implements Thread.UncaughtExceptionHandler {
		/**
		 * Formats the time used in the name of the logcat entry inside the zip.
		 */
		private SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd.HHmmss.S", Locale.US);

		private Thread.UncaughtExceptionHandler mDefaultHandler;

		public UncaughtExceptionHandlerChiamaTaxi() {
			// The handler that was the default before this one; every crash is passed on to it at
			// the end.
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(Thread thread, Throwable exception) {
			// Saving and sending are wrapped together, so any failure in either is swallowed and
			// the previous handler is still reached.
			try {
				saveData(exception);

				ControlCenterUncaughtExceptionTask task = new ControlCenterUncaughtExceptionTask();
				// The request carries the crash time, the stack trace text and the Base64 text of
				// the zipped logcat.
				task.run(new ControlCenterUncaughtExceptionRequest(Calendar.getInstance().getTime(), getStackTrace(exception), getZippedLog()));
			} catch (Exception e) {
			}

			mDefaultHandler.uncaughtException(thread, exception);
		}

		/**
		 * Restituisce lo stack dell'errore.
		 * 
		 * @return stack dell'errore compilato
		 */
		private String getStackTrace(Throwable exception) {
			// The stack trace is printed into an in-memory writer and returned as a String.
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			exception.printStackTrace(printWriter);
			printWriter.close();

			return result.toString();
		}

		/**
		 * Restituisce lo LogCat compresso.
		 * 
		 * @return LogCat compresso
		 */
		private String getZippedLog() {
			// Data flows from logcat output into one zip entry, then into Base64 text, then into
			// an in-memory buffer. On IOException it returns whatever was written so far, possibly
			// an empty string.
			ByteArrayOutputStream result = new ByteArrayOutputStream();

			try {
				Process process = getProcess();
				BufferedInputStream instream = new BufferedInputStream(process.getInputStream());

				ZipOutputStream outstream = new ZipOutputStream(new Base64OutputStream(result, Base64.DEFAULT));
				String entry = mFormat.format(new Date()) + ".logcat.log";
				outstream.putNextEntry(new ZipEntry(entry));

				byte[] buf = new byte[8192];
				int count;
				// Copies 8192-byte chunks until read returns -1 at the end of logcat's output.
				while ((count = instream.read(buf, 0, 8192)) != -1)
					outstream.write(buf, 0, count);
				outstream.closeEntry();
				// Closing writes the zip's closing records and the last Base64 block; this must
				// happen before result.toString.
				outstream.close();
				instream.close();
			} catch (IOException e) {
			}

			return result.toString();
		}

		/**
		 * Restituisce lo LogCat.
		 * 
		 * @return LogCat
		 */
		@SuppressWarnings("unused")
		private String getLog() {
			StringBuilder result = new StringBuilder();

			try {
				Process process = getProcess();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				String line;
				while ((line = reader.readLine()) != null)
					result.append(line).append("\r\n");
			} catch (IOException e) {
			}

			return result.toString();
		}

		/**
		 * Salva stack e log dell'errore.
		 * 
		 * @param exception
		 *            the exception
		 */
		private void saveData(Throwable exception) {
			try {
				// Files go in a Logs folder under the external storage root; mkdirs is harmless
				// when the folder already exists.
				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Logs");
				dir.mkdirs();

				File stacktracefile = new File(dir, "ChiamaTaxi.StackTrace.txt");
				// saveStackTrace can throw, and then saveLog is skipped too, because the catch
				// below covers both steps.
				saveStackTrace(stacktracefile, getStackTrace(exception));

				File logfile = new File(dir, "ChiamaTaxi.Log.log");
				saveLog(logfile);
			} catch (Exception e) {
			}
		}

		/**
		 * Salva LogCat.
		 * 
		 * @param file
		 *            the target file
		 */
		private void saveLog(File file) {
			// Copies the raw logcat bytes into the file, replacing what a previous crash wrote
			// there.
			try {
				Process process = getProcess();
				BufferedInputStream instream = new BufferedInputStream(process.getInputStream());

				FileOutputStream outstream = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int count;
				while ((count = instream.read(buf, 0, 8192)) != -1)
					outstream.write(buf, 0, count);
				outstream.close();
				instream.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Salva stack errore.
		 * 
		 * @param file
		 *            the target file
		 * @param stacktrace
		 *            the stack trace
		 */
		private void saveStackTrace(File file, String stacktrace) throws IOException {
			// FileWriter without append truncates the file, so only the latest stack trace is
			// kept.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write(stacktrace);
			writer.close();
		}

		/**
		 * Each call starts a new logcat process, so the saved file and the zipped copy are
		 * separate snapshots. Because logcat exits after its dump, the read loops reach end of
		 * stream.
		 */
		private Process getProcess() throws IOException {
			// dump the log once, long format, priority info and above
			return Runtime.getRuntime().exec("logcat -d -v long *:I");
		}
	}
}
