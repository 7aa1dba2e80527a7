/*
 * Called once from the sender thread when its loop fails.
 */
package it.selbera.chiamataxiclient.sip;

/**
 * Told when RtpStreamSender can no longer record or send.
 */
public interface RtpStreamSenderListener {
	void onFailure();
}
