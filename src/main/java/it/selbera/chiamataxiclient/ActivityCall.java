/*
 * Runs one outgoing SIP call to the control centre for the address passed in the launching intent,
 * from setup to the final dialog. Creation starts a STUN discovery whose public address becomes
 * the local IP address, then a SipAgent registers. The first registration callback runs a second
 * discovery and places the call to the server id from settings. SipAgent events arrive on the
 * agent's own thread and are moved to the UI thread. There an active call marks success and traces
 * the call, and an idle call ends the screen. The speakerphone setting from before the call is put
 * back when the call ends or the activity is destroyed.
 */
package it.selbera.chiamataxiclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmelia.demo.DiscoveryInfo;
import com.welmelia.demo.DiscoveryParameters;

import it.selbera.chiamataxiplay.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zoolu.net.IpAddress;
import org.zoolu.sip.message.Message;

public class ActivityCall extends ActivityChiamaTaxi implements SipAgentListener {

    private TextView mTitle;
    private TextView mStatus;
    private TextView mMessage;
    private ImageView mImage;
    private Button mTerminate;
    private Button mSpeakerphoneOn;
    private Button mSpeakerphoneOff;

    private AudioManager mAudioManager;

    /**
     * True when the activity is recreated from saved state; such an instance finishes at once and
     * sets nothing up, so onDestroy must skip cleanup for it.
     */
    private boolean mRestarted;
    /**
     * Speakerphone setting the device had before this screen changed it, put back by
     * restoreSpeakerphone.
     */
    private boolean mPhoneSpeakerphoneOn;

    private SipAgent mSipAgent;
    /**
     * True from a successful register() until the first registration callback, so only that first
     * success or failure drives the call; later callbacks find it false and do nothing.
     */
    private boolean mRegistering;
    /**
     * Set only once the call became active; it chooses the success or failure dialog when the call
     * ends.
     */
    private boolean mSuccess;
    /**
     * Speakerphone state wanted for the agent; it is stored before the agent exists so the
     * SipAgent constructor starts with it, and afterwards holds what the agent reports.
     */
    private boolean mAgentSpeakerphoneOn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRestarted = (savedInstanceState != null);
        // A recreated instance finishes without building its views, registering the receiver or
        // starting a call.
        if (mRestarted) {
            finish();
        } else {
            setContentView(R.layout.activity_call);
            mTitle = (TextView) findViewById(R.id.title);
            mStatus = (TextView) findViewById(R.id.activity_call_status);
            mMessage = (TextView) findViewById(R.id.activity_call_message);
            mImage = (ImageView) findViewById(R.id.activity_call_image);
            mTerminate = (Button) findViewById(R.id.activity_call_hangup);
            mSpeakerphoneOn = (Button) findViewById(R.id.activity_call_speakerphoneon);
            mSpeakerphoneOff = (Button) findViewById(R.id.activity_call_speakerphoneoff);

            mTitle.setText(R.string.activity_call_title);

            // Shows the current network state once now; later changes arrive through the receiver
            // registered below.
            onConnectivityChange();

            mTerminate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSipAgent.hangupCall();
                }
            });

            mSpeakerphoneOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSpeakerphoneOn(true);
                }
            });

            mSpeakerphoneOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSpeakerphoneOn(false);
                }
            });

            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Recorded before this screen changes the speakerphone, so it is the value restored
            // afterwards.
            mPhoneSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();

            mSipAgent = null;
            mStatus.setText(R.string.activity_call_status_calling);
            mSuccess = false;
            mAgentSpeakerphoneOn = false;

            registerReceiver(
                    mNetworkStateChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Begins the chain of discovery, registration, second discovery and call; a failure at
            // any of these steps ends in onCallTerminated.
            sipInit();
        }
    }

    private final BroadcastReceiver mNetworkStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChange();
            }
        }
    };

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
        // No active network gives null info, which counts as unavailable.
        return networkinfo != null && networkinfo.isConnected();
    }

    private void onConnectivityChange() {
        if (isNetworkAvailable()) {
            mMessage.setText(R.string.activity_call_message_incall);
            mMessage.setTextColor(getResources().getColor(R.color.textdescription));
            mImage.setImageResource(R.drawable.incall);
        } else {
            mMessage.setText(R.string.activity_call_message_network_unavailable);
            mMessage.setTextColor(getResources().getColor(R.color.texttitle));
            mImage.setImageResource(R.drawable.network_unavailable);
        }
        // The content description copies the message, so the image announces the same state.
        mImage.setContentDescription(mMessage.getText());
    }

    private void sipInit() {
        final SipInfo sipinfo = ApplicationChiamaTaxi.getSettings().getSipInfo();

        TaskStun.OnTaskStunDoneListener listener =
                new TaskStun.OnTaskStunDoneListener() {
                    @Override
                    public void onTaskStunDone(DiscoveryInfo info) {
                        // A null result means discovery failed, which ends the attempt with the
                        // failure dialog because mSuccess is still false.
                        if (info != null) {
                            onSipInitStunDone(info);
                        } else {
                            onCallTerminated();
                        }
                    }
                };
        // The two-argument parameters leave the local port at 0.
        new TaskStun(this, listener).execute(new DiscoveryParameters(sipinfo.stunserver, sipinfo.stunport));
    }

    private void onSipInitStunDone(DiscoveryInfo info) {
        // The public address found by STUN is set as the local IP address before the SipAgent is
        // created below.
        IpAddress.setLocalIpAddress(info.getPublicIP().getHostAddress());

        SipInfo sipinfo = ApplicationChiamaTaxi.getSettings().getSipInfo();
        mSipAgent = new SipAgent(this, sipinfo, info, this, true, mAgentSpeakerphoneOn, 0);
        // A false result leaves mRegistering false, so later registration callbacks do nothing and
        // the attempt ends here.
        mRegistering = mSipAgent.register();
        if (!mRegistering) {
            onCallTerminated();
        }
    }

    @Override
    protected void onDestroy() {
        // Only a first instance registered the receiver and recorded the speaker state; a
        // recreated one did neither.
        if (!mRestarted) {
            unregisterReceiver(mNetworkStateChangeReceiver);
            restoreSpeakerphone();
            // The agent is still null if the first discovery failed or has not finished.
            if (null != mSipAgent) {
                mSipAgent.terminate();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back and search are consumed, so back cannot leave the screen; it closes after the
        // end-of-call dialog.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;

            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onCallEstablished() {
        // Set first so that the end of this call shows the success dialog.
        mSuccess = true;
        mTerminate.setVisibility(View.VISIBLE);
        setSpeakerphoneOn(true);
        mTerminate.setEnabled(true);
        traceCall();
    }

    /**
     * Tells the control centre which address the active call is for, with its SIP Call-ID. The
     * result is not shown.
     */
    private void traceCall() {
        // The address is the same extra used to place the call, and the Call-ID comes from the
        // agent's active call.
        Address address = (Address) getIntent().getSerializableExtra("address");
        new TaskTraceCall(this, new TaskTraceCall.OnTaskTraceCallDoneListener() {
            @Override
            public void onTaskTraceCallDone(ControlCenterTraceCallResponse risultato) {
            }
        }).execute(new ControlCenterTraceCallRequest(address.route, address.streetnumber, mSipAgent.getCallId()));
    }

    /**
     * Reached from a discovery failure, a registration failure or an idle call status; the buttons
     * are hidden so no hang-up or speaker action is offered any more.
     */
    private void onCallTerminated() {
        mTerminate.setVisibility(View.GONE);
        mSpeakerphoneOn.setVisibility(View.GONE);
        mSpeakerphoneOff.setVisibility(View.GONE);
        // ripristina l'impostazione dello speakerphone
        restoreSpeakerphone();
        // visualizza un messaggio di successo o di problema,
        // quindi termina l'activity
        onCallDone();
    }

    private void onCallDone() {
        // Both dialogs finish the activity when they are dismissed.
        if (mSuccess) {
            ApplicationChiamaTaxi.showInfoDialog(this, getString(R.string.activity_call_success_title),
                    getString(R.string.activity_call_success_message),
                    null,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        } else {
            ApplicationChiamaTaxi.showErrorDialog(this, getString(R.string.activity_call_failure_title),
                    getString(R.string.activity_call_failure_message),
                    null,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        }
    }

    private void restoreSpeakerphone() {
        // The audio setting is changed only when it differs from the value recorded at creation.
        if (mPhoneSpeakerphoneOn != mAudioManager.isSpeakerphoneOn()) {
            mAudioManager.setSpeakerphoneOn(mPhoneSpeakerphoneOn);
        }
    }

    private void setSpeakerphoneOn(boolean speakerphoneon) {
        // With an agent, the stored state is whatever the agent returns; before the agent exists,
        // the request is only kept for its constructor.
        mAgentSpeakerphoneOn = (null != mSipAgent) ? mSipAgent.setSpeakerphoneOn(speakerphoneon) : speakerphoneon;
    }

    private void sipMakeCall(final String target, final String route, final String streetnumber) {
        final SipInfo sipinfo = ApplicationChiamaTaxi.getSettings().getSipInfo();

        TaskStun.OnTaskStunDoneListener listener =
                new TaskStun.OnTaskStunDoneListener() {
                    @Override
                    public void onTaskStunDone(DiscoveryInfo info) {
                        if (info != null) {
                            // The fresh discovery result goes to the call; this path starts only
                            // after registration, so mSipAgent is set here.
                            mSipAgent.makeCall(target, info, route, streetnumber);
                        } else {
                            onCallTerminated();
                        }
                    }
                };
        new TaskStun(this, listener).execute(new DiscoveryParameters(sipinfo.stunserver, sipinfo.stunport));
    }

    @Override
    public void onRegistered() {
        // evento dal thread di sipagent
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRegistering) {
                    // Cleared before the call is placed, so a repeated registration event cannot
                    // start a second call.
                    mRegistering = false;
                    // The address extra supplies the route and street number sent with the call;
                    // the target is the server id from settings.
                    Address address = (Address) getIntent().getSerializableExtra("address");
                    SipInfo sipinfo = ApplicationChiamaTaxi.getSettings().getSipInfo();
                    sipMakeCall(sipinfo.serverid, address.route, address.streetnumber);
                }
            }
        });
    }

    @Override
    public void onRegisterFailure() {
        // evento dal thread di sipagent
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRegistering) {
                    // Cleared before ending, so a later registration event cannot start the call
                    // or end it a second time.
                    mRegistering = false;
                    onCallTerminated();
                }
            }
        });
    }

    @Override
    public void onUnregistered() {
        // evento dal thread di sipagent
    }

    @Override
    public void onCallStatusRinging(String caller) {
        // evento dal thread di sipagent
    }

    @Override
    public void onCallStatusOffHook() {
        // evento dal thread di sipagent
    }

    @Override
    public void onCallStatusActive() {
        // evento dal thread di sipagent
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCallEstablished();
            }
        });
    }

    @Override
    public void onCallStatusIdle() {
        // evento dal thread di sipagent
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCallTerminated();
            }
        });
    }

    @Override
    public void onCallReceivedInfo(Message message) {
        // evento dal thread di sipagent
    }

    @Override
    public void onCallSentInfo(Message message) {
        // evento dal thread di sipagent
    }

    private void log() {
        final File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Logs");
        folder.mkdirs();
        final File logfile = new File(folder, "ChiamaTaxi.Log.log");

        try {
            // dump the current logcat to the file
            Process p = Runtime.getRuntime().exec("logcat -d -v time *:I");
            BufferedInputStream bis = new BufferedInputStream(p.getInputStream());
            FileOutputStream fos = new FileOutputStream(logfile);
            final int BUFFERSIZE = 8 * 1024; //8K buffer
            byte[] buffer = new byte[BUFFERSIZE];
            int count;
            while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, count);
            }
            fos.close();
            bis.close();
        } catch (IOException e) {
        }
    }
}
