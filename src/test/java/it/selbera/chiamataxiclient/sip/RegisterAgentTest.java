package it.selbera.chiamataxiclient.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipStack;

/** RegisterAgent against a registrar played by the test. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAgentTest {
	private SipPeer peer;
	private RegisterAgent agent;

	@Before
	public void setUp() throws Exception {
		SipStack.init();
		peer = new SipPeer();
		// The peer is passed as the listener, so registration outcomes arrive in peer.results.
		agent = new RegisterAgent(peer.provider, peer.profile.from_url, peer.profile.contact_url, "2001", "127.0.0.1", "taxi2001", peer, peer.profile, "1.00", null, false);
	}

	@After
	public void tearDown() {
		// The agent is halted before its provider, which the peer owns, is closed.
		agent.halt();
		peer.close();
		SipStack.init();
	}

	private static Message challenge(Message request) {
		Message unauthorized = Message.createResponse(request, 401, "Unauthorized", "reg");
		// The realm "chiamataxi", nonce "n1" and qop "auth" given here are the ones the expected
		// hashes below are computed from.
		unauthorized.addHeader("WWW-Authenticate", "Digest realm=\"chiamataxi\", nonce=\"n1\", qop=\"auth\"");
		return unauthorized;
	}

	@Test
	public void challengeIsAnsweredAndTheGrantedExpiryReported() throws Exception {
		assertTrue(agent.register());
		Message first = peer.receive();
		assertEquals("REGISTER", first.getMethod());
		assertEquals("sip:127.0.0.1", first.getRequestUri());
		assertEquals("<sip:2001@127.0.0.1>", first.getHeader("To"));
		assertEquals("3600", first.getHeader("Expires"));
		assertNull(first.getHeader("Authorization"));
		peer.send(challenge(first));

		Message second = peer.receive();
		assertEquals(first.getCallId(), second.getCallId());
		// Same Call-ID and a CSeq one higher: the answered REGISTER continues the same
		// registration.
		assertEquals(first.getCSeqNumber() + 1, second.getCSeqNumber());
		Map<String, String> p = RegisterAgent.challengeParameters(second.getHeader("Authorization"));
		String ha1 = RegisterAgent.md5("2001:chiamataxi:taxi2001");
		String ha2 = RegisterAgent.md5("REGISTER:sip:127.0.0.1");
		assertEquals("2001", p.get("username"));
		// The expected value is md5(ha1:nonce:nc:cnonce:qop:ha2). nc is 00000001 for the first use
		// of the nonce, and the cnonce is the one the agent chose, read back from its own header.
		assertEquals(RegisterAgent.md5(ha1 + ":n1:00000001:" + p.get("cnonce") + ":auth:" + ha2), p.get("response"));

		Message ok = Message.createResponse(second, 200, "OK", "reg");
		// The registrar grants 120 s through the Contact expires parameter although 3600 was
		// asked, and the result reports 120.
		ok.addHeader("Contact", first.getHeader("Contact") + ";expires=120");
		peer.send(ok);
		assertEquals("success 200 OK 120", peer.nextResult());
		assertTrue(agent.isRegistered());
		assertEquals(3, agent.CurrentState);

		assertTrue(agent.unregister());
		Message bye = peer.receive();
		// Unregistering is a REGISTER with Expires 0, reported as success with 0.
		assertEquals("0", bye.getHeader("Expires"));
		peer.send(Message.createResponse(bye, 200, "OK", "reg"));
		assertEquals("success 200 OK 0", peer.nextResult());
		assertFalse(agent.isRegistered());
		assertEquals(1, agent.CurrentState);
	}

	@Test
	public void refusedOrRechallengedRegistrationFails() throws Exception {
		assertTrue(agent.register());
		Message first = peer.receive();
		peer.send(challenge(first));
		// A second 401, to the request that already carried credentials, is not answered again but
		// reported as a failure.
		peer.send(challenge(peer.receive()));
		assertEquals("failure 401 Unauthorized", peer.nextResult());

		assertTrue(agent.register());
		Message again = peer.receive();
		// A plain refusal with no challenge is reported with its status and reason.
		peer.send(Message.createResponse(again, 403, "Forbidden", "reg"));
		assertEquals("failure 403 Forbidden", peer.nextResult());
		assertFalse(agent.isRegistered());
	}

	@Test
	public void noAnswerIsSentAgainThenFails() throws Exception {
		// Retransmission after 200 ms and giving up after 1 s keep this test short. tearDown's
		// SipStack.init restores the timers.
		SipStack.retransmission_timeout = 200;
		SipStack.transaction_timeout = 1000;
		assertTrue(agent.register());
		Message first = peer.receive();
		Message repeated = peer.receive();
		// The retransmission is identical to the first send.
		assertEquals(first.toString(), repeated.toString());
		// Only one REGISTER waits at a time.
		assertFalse(agent.register());
		// The failure comes once the transaction timer runs out.
		assertEquals("failure Timeout", peer.nextResult());
		assertFalse(agent.isRegistered());
	}
}
