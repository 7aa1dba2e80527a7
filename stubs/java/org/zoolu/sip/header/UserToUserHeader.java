// Stand-in for MjSIP's org.zoolu.sip.header.UserToUserHeader (no registry serves MjSIP): the
// User-to-User header, here made only of the parameters appended to it.
package org.zoolu.sip.header;

public class UserToUserHeader extends Header {

	public UserToUserHeader() {
		super("User-to-User", "");
	}

	/**
	 * Appends name=value, separated from what is there by ';'. The value is written as given, so a
	 * quoted value keeps its quotes.
	 */
	public void appendParameter(String name, String value) {
		this.value = (this.value.length() > 0 ? this.value + ";" : "") + name + "=" + value;
	}
}
