// Stand-in for MjSIP's org.zoolu.sip.address.NameAddress (no registry serves MjSIP): the value of
// a From, To or Contact header, an optional display name and a SIP URL, without the parameters
// that follow the URL.
package org.zoolu.sip.address;

public class NameAddress {

	private final String name;
	private final SipURL url;

	public NameAddress(String name, SipURL url) {
		this.name = name;
		this.url = url;
	}

	public NameAddress(SipURL url) {
		this(null, url);
	}

	/**
	 * Parses a header value such as "Name" <sip:100@host>;tag=1 or sip:100@host;tag=1.
	 */
	public static NameAddress parse(String value) {
		value = value.trim();
		int open = value.indexOf('<');
		if (open >= 0) {
			String name = value.substring(0, open).trim();
			if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2)
				name = name.substring(1, name.length() - 1);
			return new NameAddress(name.length() > 0 ? name : null, new SipURL(value.substring(open + 1, value.indexOf('>', open))));
		}
		int semicolon = value.indexOf(';');
		return new NameAddress(new SipURL(semicolon < 0 ? value : value.substring(0, semicolon)));
	}

	public SipURL getAddress() {
		return url;
	}

	@Override
	public String toString() {
		return (name != null ? "\"" + name + "\" " : "") + "<" + url + ">";
	}
}
