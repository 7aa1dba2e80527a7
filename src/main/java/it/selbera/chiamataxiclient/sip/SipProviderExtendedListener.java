/*
 * Single no-argument callback signalling that the SIP transport has stopped.
 */
package it.selbera.chiamataxiclient.sip;

/**
 * Told by the SipProvider when its socket fails while it is not halted.
 */
public interface SipProviderExtendedListener {
	void onTransportTerminated();
}
