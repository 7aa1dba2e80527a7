/*
 * Callbacks that SipAgent forwards for registration results, call state changes, and INFO messages
 * received or sent.
 */
package it.selbera.chiamataxiclient;

import org.zoolu.sip.message.Message;

public interface SipAgentListener {
	public void onRegisterFailure();
	public void onRegistered();
	public void onUnregistered();
	public void onCallStatusOffHook();
	public void onCallStatusActive();
	public void onCallStatusIdle();
	public void onCallStatusRinging(String caller);
	public void onCallReceivedInfo(Message message);
	public void onCallSentInfo(Message message);
}
