/*
 * Holds the SIP account and the addresses the user agents use. initContactAddress must run after
 * username, realm and from_url are set and a SipProvider is bound. It turns from_url into a full
 * SIP URL and builds contact_url from that user and the provider's public address and port.
 */
package it.selbera.chiamataxiclient.sip;

import org.zoolu.sip.address.SipURL;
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
		from_url = sipUrl(from_url, realm);
		contact_url = "sip:" + new SipURL(from_url).getUserName() + "@" + sip_provider.getViaAddress() + ":" + sip_provider.getPort();
	}

	/**
	 * address as a SIP URL: "100" gives "sip:100@realm".
	 */
	static String sipUrl(String address, String realm) {
		// Each part is added only if it is missing, so a complete URL passes through unchanged,
		// and "100@host" becomes "sip:100@host" with the realm ignored. A null address throws
		// NullPointerException.
		String url = address.startsWith("sip:") ? address : "sip:" + address;
		return url.indexOf('@') < 0 ? url + "@" + realm : url;
	}
}
