// Stand-in for MjSIP's org.zoolu.net.IpAddress (no registry serves MjSIP): only the members the
// app and its own SIP package call. Holds the address the SDP offers as this end's media address.
package org.zoolu.net;

public class IpAddress {

	private static String localIpAddress;

	public static void setLocalIpAddress(String address) {
		localIpAddress = address;
	}

	public static String getLocalIpAddress() {
		return localIpAddress;
	}
}
