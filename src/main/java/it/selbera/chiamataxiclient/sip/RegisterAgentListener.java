/*
 * Receives RegisterAgent's results on the provider's or the timer's thread, never under the
 * agent's lock; RegisterAgent itself never calls onMWIUpdate.
 */
package it.selbera.chiamataxiclient.sip;

import org.zoolu.sip.address.NameAddress;

/**
 * Results of RegisterAgent. A success after unregister() comes with expires 0.
 */
public interface RegisterAgentListener {
	void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result, int expires);
	void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result);
	void onMWIUpdate(RegisterAgent ra, boolean mwi, int voiceMessages, String account);
}
