/*
 * Parses the SIP account strings into an immutable, serializable record. The server and STUN
 * values may carry a ":port" suffix, and the realm is taken from the server id. Ports fall back to
 * 5060 and 3478.
 */
package it.selbera.chiamataxiclient;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeSIPInfo;

import java.io.Serializable;

public class SipInfo implements Serializable {
	private static final long serialVersionUID = -4843744625442345394L;
	private static final int DEFAULT_PORT = 5060;
	private static final int DEFAULT_STUN_PORT = 3478;
	public final String server;
	public final int port;
	public final String serverid;
	public final String realm;
	public final String stunserver;
	public final int stunport;
	public final String id;
	public final String username;
	public final String password;
	
	/**
	 * The sipserver, sipserverid and sipstunserver arguments must not be null because they are
	 * split. Example: "host:5080" gives host and 5080, while "host", "host:abc" and "a:b:c" all
	 * fall back to port 5060, and "a:b:c" keeps the whole text as the server.
	 */
	public SipInfo(String sipserver, String sipserverid, String sipstunserver, String sipid, String sipusername, String sippassword) {
		String[] serverParts = sipserver.split(":");
		if (serverParts.length == 2) {
			server = serverParts[0];
			int port = DEFAULT_PORT;
			try {
				port = Integer.parseInt(serverParts[1]);
			} catch (Exception e) {
			}
			this.port = port;
		} else {
			server = sipserver;
			port = DEFAULT_PORT;
		}
		serverid = sipserverid;
		// Example: "100@realm" gives the realm "realm". Without exactly one '@', the server host
		// is used as the realm.
		String[] serverIdParts = sipserverid.split("@");
		if (serverIdParts.length == 2) {
			realm = serverIdParts[1];
		} else {
			realm = server;
		}
		String[] stunParts = sipstunserver.split(":");
		if (stunParts.length == 2) {
			stunserver = stunParts[0];
			int stunport = DEFAULT_STUN_PORT;
			try {
				stunport = Integer.parseInt(stunParts[1]);
			} catch (Exception e) {
			}
			this.stunport = stunport;
		} else {
			stunserver = sipstunserver;
			stunport = DEFAULT_STUN_PORT;
		}
		id = sipid;
		username = sipusername;
		password = sippassword;
	}
	
	public SipInfo(ControlCenterTypeSIPInfo sipinfo) {
		this(sipinfo.SIPServer.value,
				sipinfo.SIPServerNumber.value,
				sipinfo.STUNServer.value,
				sipinfo.SIPNumber.value,
				sipinfo.SIPUserName.value,
				sipinfo.SIPPassword.value);
	}

	/**
	 * Compares every field. Any null string field on this object makes the result false, even
	 * against an identical instance.
	 */
	public boolean equals(SipInfo sipinfo) {
		return sipinfo != null &&
				server != null && server.equals(sipinfo.server) &&
				port == sipinfo.port &&
				serverid != null && serverid.equals(sipinfo.serverid) &&
				realm != null && realm.equals(sipinfo.realm) &&
				stunserver != null && stunserver.equals(sipinfo.stunserver) &&
				stunport == sipinfo.stunport &&
				id != null && id.equals(sipinfo.id) &&
				username != null && username.equals(sipinfo.username) &&
				password != null && password.equals(sipinfo.password);
	}
	
}
