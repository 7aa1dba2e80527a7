/*
 * Keeps one registration exchange at a time: register and unregister store the asked expiry and
 * call sendRequest, which builds a REGISTER, wraps it in a Transaction and remembers it.
 * onReceivedMessage, driven by the SIP provider, matches answers to that transaction, may send one
 * authenticated retry through the same sendRequest, then sets CurrentState and reports; onTimeout
 * reports a lost exchange. The transaction field and the authenticated flag are the shared state,
 * guarded by the agent's lock, and halt cuts the listener off.
 */
package it.selbera.chiamataxiclient.sip;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.provider.SipStack;

/**
 * Registers the account's contact with the registrar behind the provider's outbound proxy. A
 * 401/407 challenge is answered once with digest credentials; a 2xx is a success with the granted
 * expiry; any other final answer, or none in time, is a failure. The listener is called without the
 * agent's lock held.
 */
public class RegisterAgent implements SipProviderListener {

	public static final int UNREGISTERED = 1;
	public static final int REGISTERED = 3;

	/** REGISTERED or UNREGISTERED. */
	public int CurrentState = UNREGISTERED;

	private final SipProvider sip_provider;
	private final NameAddress target;
	private final NameAddress contact;
	private final String username;
	private final String realm;
	private final String passwd;
	private final String qvalue;
	/**
	 * Fixed for the agent's life, so every REGISTER shares one Call-ID and From tag while cseq
	 * keeps rising.
	 */
	private final String call_id;
	private final String from_tag;
	private RegisterAgentListener listener;
	private int cseq;
	private int expires;
	/**
	 * Set once a challenge has been answered, so a second 401 or 407 in the same exchange is
	 * reported as a failure.
	 */
	private boolean authenticated;
	/**
	 * Non-null while a REGISTER waits for its final answer; send refuses a new one until then.
	 */
	private Transaction transaction;

	/**
	 * from_url is the address of record, contact_url this end's address (both completed by
	 * UserAgentProfile.initContactAddress). user_profile, icsi and pub are not used here.
	 */
	public RegisterAgent(SipProvider sip_provider, String from_url, String contact_url, String username, String realm, String passwd, RegisterAgentListener listener, UserAgentProfile user_profile, String qvalue, String icsi, boolean pub) {
		this.sip_provider = sip_provider;
		this.target = new NameAddress(new SipURL(from_url));
		this.contact = new NameAddress(new SipURL(contact_url));
		this.username = username;
		this.realm = realm;
		this.passwd = passwd;
		this.listener = listener;
		this.qvalue = qvalue;
		this.call_id = SipProvider.pickToken() + "@" + sip_provider.getViaAddress();
		this.from_tag = SipProvider.pickToken();
		sip_provider.addSipProviderListener(this);
	}

	public boolean isRegistered() {
		return CurrentState == REGISTERED;
	}

	/**
	 * Sends a REGISTER asking for SipStack.default_expires; false when it could not be sent or
	 * another is still waiting for its answer.
	 */
	public boolean register() {
		return send(SipStack.default_expires);
	}

	/**
	 * Sends a REGISTER with expires 0.
	 */
	public boolean unregister() {
		return send(0);
	}

	/**
	 * Drops the pending request; no more results are reported.
	 */
	public synchronized void halt() {
		listener = null;
		if (transaction != null)
			transaction.end();
		transaction = null;
		sip_provider.removeSipProviderListener(this);
	}

	private synchronized boolean send(int expires) {
		// After halt the listener is null, so nothing more is sent.
		if (listener == null || transaction != null)
			return false;
		this.expires = expires;
		authenticated = false;
		return sendRequest(null, null);
	}

	private boolean sendRequest(String authorizationName, String authorization) {
		// The request URI is the registrar's domain; From carries the fixed tag, To the bare
		// address of record.
		Message request = Transaction.createRequest(sip_provider, "REGISTER", "sip:" + realm, target + ";tag=" + from_tag, target.toString(), call_id, ++cseq);
		request.addHeader("Contact", contact + (qvalue != null ? ";q=" + qvalue : ""));
		request.addHeader("Expires", String.valueOf(expires));
		if (authorization != null)
			request.addHeader(authorizationName, authorization);
		final Transaction t = new Transaction(sip_provider, request, new Runnable() {
			public void run() {
				onTimeout();
			}
		});
		transaction = t;
		try {
			t.start();
			return true;
		} catch (IOException e) {
			transaction = null;
			return false;
		}
	}

	public void onReceivedMessage(SipProvider sip_provider, Message message) {
		RegisterAgentListener l;
		String result = message.isRequest() ? null : message.getStatusLine();
		int granted;
		synchronized (this) {
			// Answers to other requests, late repeats after the exchange ended and anything after
			// halt are dropped here.
			if (transaction == null || !transaction.matches(message))
				return;
			int code = message.getStatusCode();
			if (code < 200) {
				transaction.stopRetransmission();
				return;
			}
			Message request = transaction.request;
			transaction.end();
			transaction = null;
			// Only the first challenge of an exchange is answered; the retry reuses the request
			// URI and a fresh cnonce.
			if ((code == 401 || code == 407) && !authenticated) {
				String challenge = message.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
				if (challenge != null) {
					authenticated = true;
					String authorization = digestAuthorization(challenge, "REGISTER", request.getRequestUri(), username, passwd, SipProvider.pickToken());
					// The retry is now the pending exchange and will report the result; if it
					// cannot be sent, the challenge falls through as a failure.
					if (sendRequest(code == 401 ? "Authorization" : "Proxy-Authorization", authorization))
						return;
				}
			}
			if (code >= 300) {
				CurrentState = UNREGISTERED;
				// -1 marks failure for the calls below; 3xx and every other error land here.
				granted = -1;
			} else {
				granted = grantedExpires(message, expires);
				// A 2xx granting 0, as after unregister, leaves the state UNREGISTERED but is
				// still reported as success.
				CurrentState = granted > 0 ? REGISTERED : UNREGISTERED;
			}
			// The listener is copied under the lock and called after it is released, so its
			// callbacks may call back into the agent.
			l = listener;
		}
		if (l == null)
			return;
		if (granted < 0)
			l.onUaRegistrationFailure(this, target, contact, result);
		else
			l.onUaRegistrationSuccess(this, target, contact, result, granted);
	}

	private void onTimeout() {
		RegisterAgentListener l;
		synchronized (this) {
			// Runs on the transaction timer's thread; the timed-out transaction has already ended
			// itself.
			transaction = null;
			CurrentState = UNREGISTERED;
			l = listener;
		}
		if (l != null)
			l.onUaRegistrationFailure(this, target, contact, "Timeout");
	}

	/**
	 * The expiry a 2xx grants: the Contact's expires parameter, else the Expires header, else the
	 * one asked for.
	 */
	static int grantedExpires(Message response, int asked) {
		String contact = response.getHeader("Contact");
		if (contact != null) {
			// Only the first expires parameter counts: for <sip:a@h>;expires=600;q=0.5 it reads
			// 600. A non-numeric value throws NumberFormatException.
			int i = contact.toLowerCase().indexOf(";expires=");
			if (i >= 0)
				return Integer.parseInt(contact.substring(i + 9).split("[;,\\s]")[0]);
		}
		String expires = response.getHeader("Expires");
		return expires != null ? Integer.parseInt(expires.trim()) : asked;
	}

	/**
	 * The Authorization value answering a Digest challenge (RFC 2617, MD5, with qop=auth when the
	 * challenge offers it).
	 */
	static String digestAuthorization(String challenge, String method, String uri, String username, String passwd, String cnonce) {
		Map<String, String> p = challengeParameters(challenge);
		String realm = p.get("realm");
		String nonce = p.get("nonce");
		String qop = p.get("qop");
		boolean auth = qop != null && Arrays.asList(qop.split("\\s*,\\s*")).contains("auth");
		String ha1 = md5(username + ":" + realm + ":" + passwd);
		String ha2 = md5(method + ":" + uri);
		// The nonce count is always 1, since every challenge is answered at most once.
		String nc = "00000001";
		// With qop=auth the response is MD5(HA1:nonce:nc:cnonce:auth:HA2), else
		// MD5(HA1:nonce:HA2), HA1 and HA2 being the hashes above.
		String response = auth ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + nonce + ":" + ha2);
		StringBuilder value = new StringBuilder("Digest username=\"").append(username)
				.append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri)
				.append("\", response=\"").append(response)
				.append("\", algorithm=MD5");
		if (p.get("opaque") != null)
			value.append(", opaque=\"").append(p.get("opaque")).append("\"");
		if (auth)
			value.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\"");
		return value.toString();
	}

	/**
	 * name=value and name="value" pairs after "Digest", names in lower case.
	 */
	static Map<String, String> challengeParameters(String challenge) {
		Map<String, String> p = new HashMap<String, String>();
		// The bare word Digest has no '=' and never matches; for realm="x", nonce=abc group 3
		// gives x without quotes and group 2 gives abc.
		Matcher m = Pattern.compile("([A-Za-z-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(challenge);
		while (m.find())
			p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
		return p;
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two lower-case hex digits, giving a 32-character digest.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
