package it.selbera.chiamataxiclient.sip;

import org.zoolu.sip.provider.SipProvider;

/**
 * The SIP account and the addresses the agents use. SipAgent fills the account and calls
 * initContactAddress; audio_port is the local RTP port of the coming call.
 */
public class UserAgentProfile {
	public String username;
	public String passwd;
	public String realm;
	public String realm_orig;
	public String from_url;
	public String contact_url;
	public String qvalue;
	public boolean mmtel;
	public boolean pub;
	public String stun_server;
	public int stun_port;
	public int audio_port;

	/**
	 * Completes from_url ("100" gives "sip:100@realm") and sets contact_url to the same user at the
	 * provider's public address and port.
	 */
	public void initContactAddress(SipProvider sip_provider) {
		String from = from_url.startsWith("sip:") ? from_url.substring(4) : from_url;
		if (from.indexOf('@') < 0)
			from = from + "@" + realm;
		from_url = "sip:" + from;
		contact_url = "sip:" + from.substring(0, from.indexOf('@')) + "@" + sip_provider.getViaAddress() + ":" + sip_provider.getPort();
	}
}
