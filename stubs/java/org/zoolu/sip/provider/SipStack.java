// Stand-in for MjSIP's org.zoolu.sip.provider.SipStack (no registry serves MjSIP): the stack's
// settings, shared by the whole process.
package org.zoolu.sip.provider;

public class SipStack {

	public static int debug_level;
	/** T1, the first retransmission interval of a request, in ms. */
	public static long retransmission_timeout;
	/** T2, the longest retransmission interval, in ms. */
	public static long max_retransmission_timeout;
	/** How long a request waits for its final answer, in ms. */
	public static long transaction_timeout;
	public static String[] default_transport_protocols;
	/** Registration expiry asked for, in s. */
	public static int default_expires;
	/** User-Agent header of requests. */
	public static String ua_info;
	/** Server header of responses. */
	public static String server_info;

	static {
		init();
	}

	public static void init() {
		debug_level = 0;
		retransmission_timeout = 500;
		max_retransmission_timeout = 4000;
		transaction_timeout = 32000;
		default_transport_protocols = new String[] {"udp"};
		default_expires = 3600;
		ua_info = null;
		server_info = null;
	}
}
