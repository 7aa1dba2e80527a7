// Stand-in for MjSIP's org.zoolu.sip.header.Header (no registry serves MjSIP): a SIP header line,
// name and value.
package org.zoolu.sip.header;

public class Header {

	protected final String name;
	protected String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
