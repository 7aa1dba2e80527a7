/*
 * Callbacks through which the SIP user agent reports call-state changes and passes on received
 * messages, and asks whether a new incoming call should be turned away as busy.
 */
package it.selbera.chiamataxiclient.sip;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

/**
 * Events of UserAgent, delivered in order on a thread of the agent, never while it holds its lock.
 */
public interface UserAgentListener {
	/**
	 * callstate: 0 idle, 1 incoming, 2 outgoing, 3 active; party is the far end.
	 */
	void onStatusChanged(int callstate, NameAddress party);
	void onReceivedInfo(Message message);
	/**
	 * While busy, an incoming INVITE is answered 486 Busy Here.
	 */
	boolean isBusy();
}
