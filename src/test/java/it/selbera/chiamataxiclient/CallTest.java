package it.selbera.chiamataxiclient;

import static it.selbera.chiamataxiclient.TestSupport.awaitDialog;
import static it.selbera.chiamataxiclient.TestSupport.click;
import static it.selbera.chiamataxiclient.TestSupport.idleUntil;
import static it.selbera.chiamataxiclient.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmelia.demo.DiscoveryInfo;

import it.selbera.chiamataxiclient.sip.RtpStreamReceiver;
import it.selbera.chiamataxiplay.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 9, the call, against coturn and SIPp: ActivityCall started as the Search confirm starts it,
 * with an "address" extra and the SIP account the control centre handed out.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * WAIT is the upper bound, in milliseconds, for each wait on a dialog, a view state or a log
	 * line.
	 */
	private static final long WAIT = 20000;
	/**
	 * ADDRESS holds the route and street number that the INVITE and TraceCall checks below expect
	 * to see.
	 */
	private static final Address ADDRESS = new Address("VIA DEL CORSO", "12");

	private CallPeers peers;
	private StandIn controlCenter;
	private ActivityController<ActivityCall> controller;

	/** coturn, SIPp and the control centre the active call is traced to. */
	@Before
	public void startPeers() throws Exception {
		peers = new CallPeers();
		// The control centre hands out these peers' SIP and STUN addresses at registration, so the
		// main-form path reaches them too.
		controlCenter = StandIn.controlCenter("--sip.server=127.0.0.1:" + peers.sipPort, "--stun.server=127.0.0.1:" + peers.stunPort);
		TestSupport.pointAt(controlCenter.port);
	}

	/** The screen, closed by its dialog, is destroyed as Android does next: the agent ends there. */
	@After
	public void stopPeers() {
		// controller is still null if a test failed before a call screen was built. Destroying the
		// screen is what ends the agent, so it runs before the peers go down.
		if (controller != null)
			controller.pause().stop().destroy();
		controlCenter.close();
		peers.close();
	}

	/**
	 * Skips the main form by putting the SipInfo straight into the settings singleton and starting
	 * the screen with only the address extra. setup takes the activity through create, start and
	 * resume.
	 */
	private ActivityCall startCall(SipInfo sipinfo) {
		SettingsChiamaTaxi.getInstance().setSipInfo(sipinfo);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCall.class).putExtra("address", ADDRESS);
		controller = Robolectric.buildActivity(ActivityCall.class, intent).setup();
		return controller.get();
	}

	private static View hangUp(ActivityCall activity) {
		return activity.findViewById(R.id.activity_call_hangup);
	}

	private static void awaitActive(ActivityCall activity) {
		// The hang-up button is visible only while a call is active; awaitEnd checks that it is
		// GONE again once the call has ended.
		idleUntil(() -> hangUp(activity).getVisibility() == View.VISIBLE, WAIT);
	}

	/** The end-of-call dialog; dismissing it closes the screen. */
	private static void awaitEnd(ActivityCall activity, Class<? extends Dialog> type, int title, int dismiss) {
		// The screen must still be open while the dialog shows, and must finish only when the
		// dialog's dismiss button is clicked.
		Dialog dialog = awaitDialog(type, string(title), WAIT);
		assertEquals(View.GONE, hangUp(activity).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.activity_call_speakerphoneon).getVisibility());
		assertFalse(activity.isFinishing());
		click(dialog, dismiss);
		assertTrue(activity.isFinishing());
	}

	private static boolean speakerphoneOn() {
		return ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
	}

	@Test
	public void stunDiscoveryAgainstCoturn() {
		// The arguments are the STUN host and port, 0 and a 3000 ms timeout.
		DiscoveryInfo info = DiscoveryInfo.discovery("127.0.0.1", peers.stunPort, 0, 3000);
		assertNotNull(info);
		assertEquals("127.0.0.1", info.getPublicIP().getHostAddress());
		assertEquals(info.getLocalPort(), info.getPublicPort());
		// The discovery socket is returned still open for the caller to use, so the test closes it
		// itself.
		assertFalse(info.getSocket().isClosed());
		info.getSocket().close();
	}

	@Test
	public void callCarriesTheAddressAndEndsWhenTheFarEndHangsUp() throws Exception {
		// From the main form: registration hands out the SIP account, and the Search confirm
		// starts the call screen.
		ActivityMain main = TestSupport.startSynced(controlCenter);
		// An ACTION_UP touch on the route field opens the route picker. Its result is then fed
		// back by hand with route 1 of the synced database.
		main.findViewById(R.id.activity_main_address_route).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(Route.class.getName(), new DatabaseRoutes(main).getRoute(1)));
		((TextView) main.findViewById(R.id.activity_main_address_streetnumber)).setText("12");
		main.findViewById(R.id.activity_main_search).performClick();
		click(awaitDialog(DialogConfirm.class, string(R.string.search_confirm_title), WAIT), R.id.confirm_confirm);
		// The screen is built from the Intent the main form actually started, so its extras are
		// the real ones and not a copy made by the test.
		controller = Robolectric.buildActivity(ActivityCall.class, shadowOf(main).getNextStartedActivity()).setup();
		ActivityCall activity = controller.get();
		assertEquals(string(R.string.activity_call_status_calling), ((TextView) activity.findViewById(R.id.activity_call_status)).getText().toString());
		awaitActive(activity);
		// Active: speakerphone on, the voice server saw route and street number, and the control
		// centre is told the call's address and Call-ID.
		assertEquals(0, RtpStreamReceiver.getSpeakerMode());
		assertTrue(speakerphoneOn());
		// Passing the log as the assertion message shows SIPp's trace when the check fails.
		assertTrue(peers.sipLog(), peers.sipLog().contains("INVITE sip:100 User-to-User: route=\"VIA DEL CORSO\";street-number=\"12\""));
		String trace = controlCenter.awaitLine("TraceCall", WAIT);
		// The Call-ID in the trace must match the agent's own Call-ID, which callId reads through
		// reflection.
		assertTrue(trace, trace.contains("route=\"VIA DEL CORSO\" streetnumber=\"12\" callid=\"" + callId(activity) + "\""));
		// SIPp hangs up after 4 s.
		awaitEnd(activity, DialogInfo.class, R.string.activity_call_success_title, R.id.info_dismiss);
		// A statistics string starting "received 0," would mean that no RTP packet arrived during
		// the call.
		assertFalse(RtpStreamReceiver.getStatisticsString(), RtpStreamReceiver.getStatisticsString().startsWith("received 0,"));
		assertFalse(speakerphoneOn());
	}

	@Test
	public void hangUpButtonEndsTheActiveCall() {
		ActivityCall activity = startCall(peers.sipInfo(CallPeers.SERVER_NUMBER, CallPeers.SIP_PASSWORD));
		awaitActive(activity);
		long start = System.currentTimeMillis();
		hangUp(activity).performClick();
		awaitEnd(activity, DialogInfo.class, R.string.activity_call_success_title, R.id.info_dismiss);
		// The dialog must appear within 3 s of the click, without waiting for SIPp's own hang-up 4
		// s into the call. SIPp must then log the BYE as coming from the caller.
		assertTrue(System.currentTimeMillis() - start < 3000);
		idleUntil(() -> peers.sipLog().contains("BYE from the caller"), WAIT);
	}

	@Test
	public void speakerphoneButtonsSwitchTheReceiversMode() {
		ActivityCall activity = startCall(peers.sipInfo(CallPeers.SERVER_NUMBER, CallPeers.SIP_PASSWORD));
		awaitActive(activity);
		activity.findViewById(R.id.activity_call_speakerphoneoff).performClick();
		assertEquals(2, RtpStreamReceiver.getSpeakerMode());
		assertFalse(speakerphoneOn());
		activity.findViewById(R.id.activity_call_speakerphoneon).performClick();
		assertEquals(0, RtpStreamReceiver.getSpeakerMode());
		assertTrue(speakerphoneOn());
		hangUp(activity).performClick();
		awaitEnd(activity, DialogInfo.class, R.string.activity_call_success_title, R.id.info_dismiss);
	}

	@Test
	public void noStunAnswerEndsInFailure() throws Exception {
		// The STUN address is a freshly freed port that nothing listens on, so discovery gets no
		// answer.
		SipInfo nobody = new SipInfo("127.0.0.1:" + peers.sipPort, CallPeers.SERVER_NUMBER, "127.0.0.1:" + CallPeers.freeUdpPort(), CallPeers.SIP_NUMBER, CallPeers.SIP_USER, CallPeers.SIP_PASSWORD);
		ActivityCall activity = startCall(nobody);
		awaitEnd(activity, DialogError.class, R.string.activity_call_failure_title, R.id.error_dismiss);
		// An empty SIPp log shows that no REGISTER was sent once discovery had failed.
		assertEquals("", peers.sipLog());
	}

	@Test
	public void refusedRegistrationEndsInFailure() {
		// SIPp checks the password key, so "wrong" makes it refuse registration and the call never
		// reaches an INVITE.
		ActivityCall activity = startCall(peers.sipInfo(CallPeers.SERVER_NUMBER, "wrong"));
		awaitEnd(activity, DialogError.class, R.string.activity_call_failure_title, R.id.error_dismiss);
		assertFalse(peers.sipLog().contains("INVITE"));
	}

	@Test
	public void refusedInviteEndsInFailure() {
		// The scenario refuses an INVITE to any number other than its SERVER_NUMBER key, so "999"
		// is turned down.
		ActivityCall activity = startCall(peers.sipInfo("999", CallPeers.SIP_PASSWORD));
		awaitEnd(activity, DialogError.class, R.string.activity_call_failure_title, R.id.error_dismiss);
		assertTrue(peers.sipLog(), peers.sipLog().contains("INVITE sip:999 refused"));
	}

	@Test
	public void networkStateIsShownAndBackAndSearchAreSwallowed() throws Exception {
		// No STUN answer: the screen stays up for the discovery's 3 s.
		SipInfo nobody = new SipInfo("127.0.0.1:" + peers.sipPort, CallPeers.SERVER_NUMBER, "127.0.0.1:" + CallPeers.freeUdpPort(), CallPeers.SIP_NUMBER, CallPeers.SIP_USER, CallPeers.SIP_PASSWORD);
		ActivityCall activity = startCall(nobody);
		TextView message = activity.findViewById(R.id.activity_call_message);
		ImageView image = activity.findViewById(R.id.activity_call_image);
		assertEquals(string(R.string.activity_call_message_incall), message.getText().toString());
		assertEquals(R.drawable.incall, shadowOf(image.getDrawable()).getCreatedFromResId());

		// The image's content description must follow the message text, and both switch back once
		// the network returns.
		setNetwork(activity, false);
		assertEquals(string(R.string.activity_call_message_network_unavailable), message.getText().toString());
		assertEquals(R.drawable.network_unavailable, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(message.getText(), image.getContentDescription());
		setNetwork(activity, true);
		assertEquals(string(R.string.activity_call_message_incall), message.getText().toString());

		// onKeyDown returning true means Back and Search are consumed, so the screen stays open
		// until the failure dialog closes it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertFalse(activity.isFinishing());
		awaitEnd(activity, DialogError.class, R.string.activity_call_failure_title, R.id.error_dismiss);
	}

	private static void setNetwork(ActivityCall activity, boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the receiver see no connection.
		shadowOf(connectivity).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		// The broadcast only queues the receiver on the main looper, so idle runs it before the
		// caller's assertions.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String callId(ActivityCall activity) throws Exception {
		// mSipAgent is private to ActivityCall, so it is read through reflection. A null Call-ID
		// fails the test here.
		Field field = ActivityCall.class.getDeclaredField("mSipAgent");
		field.setAccessible(true);
		String id = ((SipAgent) field.get(activity)).getCallId();
		assertNotNull(id);
		return id;
	}
}
