// Stand-in for MjSIP's org.zoolu.sip.address.SipURL (no registry serves MjSIP): a "sip:" URL as
// text, with its user part.
package org.zoolu.sip.address;

public class SipURL {

	private final String url;

	/**
	 * "user@host" and "host" get the "sip:" scheme added.
	 */
	public SipURL(String url) {
		this.url = url.startsWith("sip:") || url.startsWith("sips:") ? url : "sip:" + url;
	}

	/**
	 * Null when the URL has no user part.
	 */
	public String getUserName() {
		String rest = url.substring(url.indexOf(':') + 1);
		int at = rest.indexOf('@');
		return at < 0 ? null : rest.substring(0, at);
	}

	@Override
	public String toString() {
		return url;
	}
}
