/*
 * Lets RtpStreamReceiver.speaker reach the AudioManager through the call's Context.
 */
package it.selbera.chiamataxiclient.sip;

import android.content.Context;

/**
 * What RtpStreamReceiver needs from the call: the context whose AudioManager takes the speaker mode.
 */
public interface RtpStreamReceiverListener {
	Context getContext();
}
