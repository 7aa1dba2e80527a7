/*
 * Runs one SIP account for the app by wiring a SIP provider, a call agent and a registration agent
 * together, and funnels their callbacks to a single SipAgentListener. The constructor sets the
 * static SipStack options, builds the provider on the UDP socket and public address found by
 * discovery, and then creates the UserAgent and RegisterAgent on it. Registration results, call
 * state changes and INFO messages come back through the interfaces this class implements and are
 * forwarded by synchronized helpers that drop them once the listener is null. mCallState mirrors
 * the last state passed to onStatusChanged and decides which call commands are allowed. A
 * successful registration schedules its own renewal on a Handler timer, and terminate() clears the
 * listener before it stops everything.
 */
package it.selbera.chiamataxiclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welmelia.demo.DiscoveryInfo;

import it.selbera.chiamataxiclient.sip.RegisterAgent;
import it.selbera.chiamataxiclient.sip.RegisterAgentListener;
import it.selbera.chiamataxiclient.sip.RtpStreamReceiver;
import it.selbera.chiamataxiclient.sip.RtpStreamReceiverListener;
import it.selbera.chiamataxiclient.sip.RtpStreamSenderListener;
import it.selbera.chiamataxiclient.sip.SipProviderExtendedListener;
import it.selbera.chiamataxiclient.sip.UserAgent;
import it.selbera.chiamataxiclient.sip.UserAgentListener;
import it.selbera.chiamataxiclient.sip.UserAgentProfile;

import java.io.IOException;
import java.util.Vector;

import org.sipdroid.net.KeepAliveSip;
import org.zoolu.net.SocketAddress;
import org.zoolu.net.UdpSocket;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.UserToUserHeader;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;

public class SipAgent implements SipProviderExtendedListener, RegisterAgentListener, UserAgentListener, RtpStreamReceiverListener, RtpStreamSenderListener {

	/**
	 * Milliseconds before the registration expires at which it is renewed.
	 */
	private final static long RENEW_REGISTER_DELTA_TIME = 15000;
	/**
	 * Passed to KeepAliveSip as its time value in milliseconds.
	 */
	private final static long KEEP_ALIVE_DELTA_TIME = 15000;
	private final static boolean KEEP_ALIVE_ENABLED = false;
	private final static boolean KEEP_ALIVE_SEND_ALWAYS = true;
	
	private final SipInfo mSipInfo;
	private final SipProvider mSipProvider;
	private final UserAgentProfile mUserAgentProfile;
	private final UserAgent mUserAgent;
	private final RegisterAgent mRegisterAgent;
	private SipAgentListener mSipAgentListener;
	private final KeepAliveSip mKeepAliveSip;
	private final Handler mKeepAliveHandler;
	private final Runnable mKeepAliveRunnable;
	private final Handler mRenewRegisterHandler;
	private final Runnable mRenewRegisterRunnable;

	/**
	 * Caller-set flag that isBusy() ORs with the phone call state.
	 */
	private boolean mBusy;
	// One of the UserAgent.UA_STATE_ values
	private int mCallState;
	private	boolean mDefaultSpeakerphoneOn;
	/**
	 * A TelephonyManager.CALL_STATE_ value supplied by the caller, compared with CALL_STATE_IDLE
	 * in isBusy().
	 */
	private int mPhoneCallState;
	/**
	 * Computed once, when the class loads, by matching four substrings against Build.MODEL.
	 */
	private static boolean mIsSamsung = android.os.Build.MODEL.contains("SAMSUNG") || android.os.Build.MODEL.contains("SPH-") || android.os.Build.MODEL.contains("SGH-") || android.os.Build.MODEL.contains("GT-");
	private boolean mModeChanged;
	private int mDelay = 0;
	private final Context mContext;
	
	public SipAgent(Context context, SipInfo sipinfo, DiscoveryInfo discoveryinfo, SipAgentListener sipagentlistener, boolean busy, boolean defaultspeakerphoneon, int phonecallstate) {
		mContext = context;

		// Lifts StrictMode's checks for the current thread so that network I/O started from it is
		// not rejected, and StrictMode exists only from API 9.
		if (Build.VERSION.SDK_INT>=9) allowNetworkOnMainThread9();
		// SipStack settings are static fields, so they apply to every provider in the process and
		// not just this agent.
		SipStack.init();
		SipStack.debug_level = 0;
		SipStack.max_retransmission_timeout = 4000;
		SipStack.default_transport_protocols = new String[] {"udp"};
		SipStack.ua_info = SipStack.server_info = "MMIVR/" + ApplicationChiamaTaxi.getVersionName() + "/" + android.os.Build.MODEL;
		mSipAgentListener = sipagentlistener;
		mSipInfo = sipinfo;
		// The provider reuses the socket that discovery already opened and advertises the public
		// IP and port that discovery reported.
		mSipProvider = new SipProvider(discoveryinfo.getPublicIP().getHostAddress(), discoveryinfo.getPublicPort(), new UdpSocket(discoveryinfo.getSocket()), this);
		// Every outgoing request is routed through the configured server and port as outbound
		// proxy.
		mSipProvider.setOutboundProxy(new SocketAddress(mSipInfo.server, mSipInfo.port));
		mUserAgentProfile = createUserAgentProfile(mSipInfo, mSipProvider);
		mUserAgent = new UserAgent(mSipProvider, mUserAgentProfile, this, this, this);
		mRegisterAgent = new RegisterAgent(mSipProvider, mUserAgentProfile.from_url, mUserAgentProfile.contact_url, mUserAgentProfile.username, mUserAgentProfile.realm, mUserAgentProfile.passwd, this, mUserAgentProfile, mUserAgentProfile.qvalue, null, mUserAgentProfile.pub);
		mKeepAliveSip = new KeepAliveSip(mSipProvider, KEEP_ALIVE_DELTA_TIME);
		// Handler() binds to the Looper of the constructing thread, so both timers run there and
		// the constructor needs a thread that has a Looper.
		mKeepAliveHandler = new Handler();
		mKeepAliveRunnable = new Runnable() { public void run() { onKeepAliveTimer(); } };
		mRenewRegisterHandler = new Handler();
		mRenewRegisterRunnable = new Runnable() { public void run() { onRenewRegisterTimer(); } };
		mBusy = busy;
		mDefaultSpeakerphoneOn = defaultspeakerphoneon;
		mPhoneCallState = phonecallstate;
		// Starting idle lets listen() and makeCall() work before the first state change arrives.
		mCallState = UserAgent.UA_STATE_IDLE;
		scheduleKeepAlive();
	}
	
	/**
	 * Copies the account into a fresh profile, with contact_url cleared and
	 * initContactAddress(sipprovider) called only after all other fields are set.
	 */
	private static UserAgentProfile createUserAgentProfile(SipInfo sipinfo, SipProvider sipprovider) {
		UserAgentProfile userAgentProfile = new UserAgentProfile();
		userAgentProfile.username = sipinfo.username;
		userAgentProfile.passwd = sipinfo.password;
		userAgentProfile.realm = sipinfo.realm;
		userAgentProfile.realm_orig = userAgentProfile.realm;
		userAgentProfile.from_url = sipinfo.id;
		userAgentProfile.contact_url = null;
		userAgentProfile.qvalue = "1.00";
		userAgentProfile.mmtel = false;
		userAgentProfile.pub = false;
		userAgentProfile.stun_server = sipinfo.stunserver;
		userAgentProfile.stun_port = sipinfo.stunport;
		userAgentProfile.initContactAddress(sipprovider);
		return userAgentProfile;
	}

	/**
	 * A successful transaction can be either a register or an unregister, so isRegistered() picks
	 * the right path. Only the registered path schedules a renewal.
	 */
	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result, int expires) {
		if (ra.isRegistered()) {
			onRegistered(expires);
		} else {
			onUnregistered();
		}
	}
	
	public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
		onRegisterFailure();
	}
	
	public void onMWIUpdate(RegisterAgent ra, boolean mwi, int voiceMessages, String account) {
	}
	
	// Keep-alive is disabled (KEEP_ALIVE_ENABLED is false), so nothing is scheduled.
	private void scheduleKeepAlive() {
	}
	
	@SuppressWarnings("unused")
	private void onKeepAliveTimer() {
		try {
			Log.i("ChiamaTaxi.SipAgent.onKeepAliveTimer", "KeepAlive");
			mKeepAliveSip.sendToken();
		} catch (IOException exception) {
		}
		scheduleKeepAlive();
	}

	private void stopKeepAliveSip() {
		mKeepAliveHandler.removeCallbacks(mKeepAliveRunnable);
		mKeepAliveSip.halt();
	}
	
	/**
	 * Example: when expires is 60, the delay is 60000 - 15000 = 45000 ms. When expires is 10, the
	 * result of -5000 is clamped to 0 and the renewal runs at once. Removing callbacks first
	 * leaves only one renewal pending.
	 */
	private void scheduleRenewRegister(int expires) {
		long delay = expires * 1000L - RENEW_REGISTER_DELTA_TIME;
		if (delay < 0)
			delay = 0;
		mRenewRegisterHandler.removeCallbacks(mRenewRegisterRunnable);
		mRenewRegisterHandler.postDelayed(mRenewRegisterRunnable, delay);
	}
	
	@SuppressWarnings("unused")
	private void onRenewRegisterTimer() {
		if (mRegisterAgent.CurrentState == RegisterAgent.REGISTERED) {
			mRegisterAgent.CurrentState = RegisterAgent.UNREGISTERED;
			onUnregistered();
			Log.i("ChiamaTaxi.SipAgent.onRenewRegisterTimer", "RenewRegister");
			mRegisterAgent.register();
		}
	}
	
	/**
	 * The pending renewal is cancelled first so it cannot fire against a halted agent.
	 */
	private void stopRegisterAgent() {
		mRenewRegisterHandler.removeCallbacks(mRenewRegisterRunnable);
		mRegisterAgent.halt();
	}
	
	/**
	 * The listener is read under the same lock that terminate() takes to null it, so no callback
	 * reaches a listener after terminate() returns.
	 */
	private synchronized void onRegistered(int expires) {
		scheduleRenewRegister(expires);
		if (mSipAgentListener != null)
			mSipAgentListener.onRegistered();
	}
	
	private synchronized void onRegisterFailure() {
		if (mSipAgentListener != null)
			mSipAgentListener.onRegisterFailure();
	}
	
	private synchronized void onUnregistered() {
		if (mSipAgentListener != null)
			mSipAgentListener.onUnregistered();
	}
	
	private synchronized boolean isOn() {
		return (mSipAgentListener!=null);
	}
	
	public synchronized boolean register() {
		return mRegisterAgent.register();
	}
	
	public synchronized boolean unregister() {
		return mRegisterAgent.unregister();
	}
	
	/**
	 * Ignored while a call is in progress.
	 */
	public synchronized void listen() {
		if (mCallState == UserAgent.UA_STATE_IDLE)
			mUserAgent.listen();
	}
	
	/**
	 * The local port from discovery becomes the profile's audio port before the call starts. The
	 * request is ignored unless the state is idle.
	 */
	public synchronized void makeCall(String callee, DiscoveryInfo discoveryinfo) {
		if (mCallState == UserAgent.UA_STATE_IDLE) {
			mUserAgent.user_profile.audio_port = discoveryinfo.getLocalPort();
			mUserAgent.call(callee, false, discoveryinfo.getPublicPort(), 0, discoveryinfo.getSocket(), null);
		}
	}
	
	/**
	 * Wraps the text in double quotes and doubles any inner quote, so a"b becomes "a""b". The
	 * argument must not be null.
	 */
	private String quote(String s) {
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Like the shorter makeCall, but it also adds a User-to-User header that carries the quoted
	 * route and street-number parameters.
	 */
	public synchronized void makeCall(String callee, DiscoveryInfo discoveryinfo, String callpathnumbers, String callstreetnumber) {
		if (mCallState == UserAgent.UA_STATE_IDLE) {
			UserToUserHeader uth = new UserToUserHeader();
			uth.appendParameter("route", quote(callpathnumbers));
			uth.appendParameter("street-number", quote(callstreetnumber));
			Vector<Header> addedheaders = new Vector<Header>();
			addedheaders.add(uth);

			mUserAgent.user_profile.audio_port = discoveryinfo.getLocalPort();
			mUserAgent.call(callee, false, discoveryinfo.getPublicPort(), 0, discoveryinfo.getSocket(), null, addedheaders);
		}
	}
	
	/**
	 * Hangs up and then listens again, so the agent is ready for the next incoming call.
	 */
	public synchronized void rejectCall() {
		if (mCallState != UserAgent.UA_STATE_IDLE) {
			mUserAgent.hangup();
			mUserAgent.listen();
		}
	}
	
	public synchronized void answerCall() {
		// Only valid while an incoming call is ringing.
		if (mCallState == UserAgent.UA_STATE_INCOMING_CALL)
			mUserAgent.accept();
	}
	
	public synchronized void hangupCall() {
		if (mCallState != UserAgent.UA_STATE_IDLE) {
			mUserAgent.hangup();
			mUserAgent.listen();
		}
	}
	
	/**
	 * Clearing the listener first silences the status callbacks that the hangup below may trigger.
	 * The provider is halted last, after the agents that use it have stopped.
	 */
	public synchronized void terminate() {
		mSipAgentListener = null;
		stopKeepAliveSip();
		stopRegisterAgent();
		mUserAgent.hangup();
		mSipProvider.halt();
	}
	
	public synchronized void setBusy(boolean busy) {
		mBusy = busy;
	}

	public synchronized void setPhoneCallState(int callstate) {
		mPhoneCallState = callstate;
	}
	
	public boolean isIdle() {
		return (mCallState == UserAgent.UA_STATE_IDLE);
	}

	public String getStatisticsString() {
		return RtpStreamReceiver.getStatisticsString();
	}

	public void onTransportTerminated() {
	}

	/**
	 * A repeated state is ignored. For ringing and outgoing, statistics are reset and the speaker
	 * mode set before the listener is told. For an incoming call the party must not be null.
	 */
	public synchronized void onStatusChanged(int callstate, NameAddress party) {
		if (callstate != mCallState) {
			mCallState = callstate;
			Log.i("ChiamaTaxi.SipAgent.onStatusChanged", String.format("Call State: %1$s", mCallState));
			switch (callstate) {
				case UserAgent.UA_STATE_IDLE: onCallStatusIdle(); break;
				// Resets the receive statistics and sets the speaker mode before telling the
				// listener, and the caller passed on is the user part of the party's address.
				case UserAgent.UA_STATE_INCOMING_CALL: RtpStreamReceiver.resetStatistics(); RtpStreamReceiver.setSpeakerMode(getSpeakerMode()); onCallStatusRinging(party.getAddress().getUserName()); break;
				case UserAgent.UA_STATE_OUTGOING_CALL: RtpStreamReceiver.resetStatistics(); RtpStreamReceiver.setSpeakerMode(getSpeakerMode()); onCallStatusOffHook(); break;
				case UserAgent.UA_STATE_INCALL: onCallStatusActive(); break;
			}
		}
	}

	/**
	 * Example: with mBusy false and the phone state not CALL_STATE_IDLE, the result is true.
	 */
	public boolean isBusy() {
		return mBusy || (getPhoneCallState() != TelephonyManager.CALL_STATE_IDLE);
	}
	
	private synchronized void onCallStatusRinging(String caller) {
		if (mSipAgentListener != null)
			mSipAgentListener.onCallStatusRinging(caller);
	}

	private synchronized void onCallStatusOffHook() {
		if (mSipAgentListener != null)
			mSipAgentListener.onCallStatusOffHook();
	}
	
	private synchronized void onCallStatusActive() {
		if (mSipAgentListener != null)
			mSipAgentListener.onCallStatusActive();
	}

	private synchronized void onCallStatusIdle() {
		if (mSipAgentListener != null)
			mSipAgentListener.onCallStatusIdle();
	}
	
	private synchronized void onCallReceivedInfo(Message message) {
		if (mSipAgentListener != null)
			mSipAgentListener.onCallReceivedInfo(message);
	}
	
	private synchronized void onCallSentInfo(Message message) {
		if (mSipAgentListener != null)
			mSipAgentListener.onCallSentInfo(message);
	}

	public boolean isSamsung() {
		return mIsSamsung;
	}

	public Context getContext() {
		return mContext;
	}

	public int getUserAgentState() {
		return mUserAgent.getCallState();
	}

	/**
	 * The SIP Call-ID of the current or last call, or null before the first.
	 */
	public String getCallId() {
		return mUserAgent.getCallId();
	}

	/**
	 * Returns -1, so getSpeakerMode() never takes its docked branch.
	 */
	public int getHeadsetState() {
		return -1;
	}

	public int getDockedState() {
		return -1;
	}

	public int getBluetoothState() {
		return -1;
	}

	/**
	 * Hangs up without calling listen() again, unlike hangupCall().
	 */
	public void onFailure() {
		mUserAgent.hangup();
	}
	
	public boolean onWirelessLan() {
		return true;
	}
	
	public int getSpeakerMode() {
        // Because getDockedState() returns -1, the result is 0 when mDefaultSpeakerphoneOn is true
        // and 2 otherwise.
        return (getDockedState() > 0 && getHeadsetState() <= 0) ? 0 : speakerMode(mDefaultSpeakerphoneOn);
    }

	// 0: speaker, 2: earpiece
	private int speakerMode(boolean speaker) {
        return speaker ? 0 : 2;
    }

	private boolean speakerOn(int mode) {
        return mode == 0;
    }
	
    /**
     * Switches the receiver only while one exists. The return value reads RtpStreamReceiver's
     * static mode, so with no receiver it reports the mode that was already set.
     */
    public synchronized boolean setSpeakerphoneOn(boolean on) {
		RtpStreamReceiver receiver = mUserAgent.getReceiver(); 
        if (receiver != null)
        	receiver.speaker(speakerMode(on));
        return speakerOn(RtpStreamReceiver.getSpeakerMode());
    }

    /**
     * Sends the body as an INFO request and reports the sent message to the listener. The call
     * does nothing while idle.
     */
    public synchronized void info(String body) {
		if (mCallState != UserAgent.UA_STATE_IDLE)
			onCallSentInfo(mUserAgent.info(body));
    }
    
    public boolean getModeChanged() {
    	return mModeChanged;
    }
    
    public void setModeChanged(boolean modechanged) {
    	mModeChanged = modechanged;
    	
    }
    
    public int getDelay() {
    	return mDelay;
    }
    
    public void setDelay(int delay) {
    	mDelay = delay;
    }

    public int getPhoneCallState() {
    	return mPhoneCallState;
    }

    public void onReceivedInfo(Message message) {
    	onCallReceivedInfo(message);
    }
    
	/**
	 * TargetApi is used because StrictMode.ThreadPolicy exists only from API 9, and the
	 * constructor checks SDK_INT before calling this. The policy affects only the calling thread.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void allowNetworkOnMainThread9()
	{
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}	
	
}
