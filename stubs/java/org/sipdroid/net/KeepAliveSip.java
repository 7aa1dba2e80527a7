// Stand-in for Sipdroid's org.sipdroid.net.KeepAliveSip (no registry serves Sipdroid): sends a
// keep-alive token (a double CRLF) through the SipProvider when asked; the caller does the timing.
package org.sipdroid.net;

import java.io.IOException;

import org.zoolu.sip.provider.SipProvider;

public class KeepAliveSip {

	private static final byte[] TOKEN = {'\r', '\n', '\r', '\n'};

	private SipProvider sip_provider;

	/**
	 * delta_time is the caller's interval; nothing is scheduled here.
	 */
	public KeepAliveSip(SipProvider sip_provider, long delta_time) {
		this.sip_provider = sip_provider;
	}

	public void sendToken() throws IOException {
		if (sip_provider != null)
			sip_provider.sendRawData(TOKEN);
	}

	public void halt() {
		sip_provider = null;
	}
}
