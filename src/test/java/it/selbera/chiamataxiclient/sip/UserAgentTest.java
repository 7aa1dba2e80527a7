/*
 * Each test builds a UserAgent on a SipPeer and two loopback sockets: media is handed to the call,
 * and farMedia plays the far end's RTP port. call places an outgoing INVITE with a User-to-User
 * header and returns it as the peer received it. answer builds a 200 whose SDP points at farMedia,
 * and active combines the two up to the in-call state. Tests then send responses and requests from
 * the peer and check what the agent sends back, the peer's state queue and whether media was
 * closed. tearDown hangs up first, before the sockets go.
 */
package it.selbera.chiamataxiclient.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.UserToUserHeader;
import org.zoolu.sip.message.Message;

/** UserAgent against a far end played by the test: offer, state changes, ending a call either way. */
@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {
	private SipPeer peer;
	private UserAgent agent;
	private DatagramSocket media;
	private DatagramSocket farMedia;

	@Before
	public void setUp() throws Exception {
		peer = new SipPeer();
		agent = new UserAgent(peer.provider, peer.profile, peer, peer, peer);
		media = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		farMedia = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Without this timeout, a missing RTP packet would block the test instead of failing it.
		farMedia.setSoTimeout(5000);
	}

	@After
	public void tearDown() {
		agent.hangup();
		peer.close();
		media.close();
		farMedia.close();
	}

	private Message call() throws Exception {
		UserToUserHeader uth = new UserToUserHeader();
		// The quotes are part of the values and appear unchanged in the sent header, as asserted
		// below.
		uth.appendParameter("route", "\"VIA DEL CORSO\"");
		uth.appendParameter("street-number", "\"12\"");
		Vector<Header> headers = new Vector<>();
		headers.add(uth);
		// 40000 is the port written into the offer's m= line, and media is the socket the call
		// sends RTP from.
		assertTrue(agent.call("100", false, 40000, 0, media, null, headers));
		assertEquals(UserAgent.UA_STATE_OUTGOING_CALL, peer.nextState());
		return peer.receive();
	}

	private Message answer(Message invite) {
		Message ok = Message.createResponse(invite, 200, "OK", "far");
		// The far end's Contact: the agent's later ACK and BYE use it as their request URI.
		ok.addHeader("Contact", "<sip:100@127.0.0.1:5999>");
		// The answer's SDP names farMedia's port, so the agent's RTP goes there.
		ok.setBody("application/sdp", UserAgent.sdp("far", "127.0.0.1", farMedia.getLocalPort()));
		return ok;
	}

	/** Calls, answers and returns the INVITE once the call is active. */
	private Message active() throws Exception {
		Message invite = call();
		peer.send(answer(invite));
		assertEquals("ACK", peer.receive().getMethod());
		assertEquals(UserAgent.UA_STATE_INCALL, peer.nextState());
		return invite;
	}

	@Test
	public void inviteOffersUlawWithTheAddedHeaders() throws Exception {
		Message invite = call();
		assertEquals("sip:100@127.0.0.1", invite.getRequestUri());
		assertTrue(invite.getHeader("From"), invite.getHeader("From").startsWith("<sip:2001@127.0.0.1>;tag="));
		assertEquals("<sip:100@127.0.0.1>", invite.getHeader("To"));
		// The dialog's first request carries CSeq 1.
		assertEquals("1 INVITE", invite.getHeader("CSeq"));
		// The angle brackets are stripped to compare the Contact with the profile's bare
		// contact_url.
		assertEquals(peer.profile.contact_url, invite.getHeader("Contact").replaceAll("[<>]", ""));
		assertEquals("route=\"VIA DEL CORSO\";street-number=\"12\"", invite.getHeader("User-to-User"));
		assertEquals("application/sdp", invite.getHeader("Content-Type"));
		assertTrue(invite.getBody(), invite.getBody().contains("m=audio 40000 RTP/AVP 0\r\n"));
		assertEquals(invite.getCallId(), agent.getCallId());
		// A second call while one is on is refused.
		assertFalse(agent.call("100", false, 40000, 0, media, null));
	}

	@Test
	public void answeredCallIsAcknowledgedAndCarriesRtpUntilTheFarEndsBye() throws Exception {
		Message invite = call();
		peer.send(Message.createResponse(invite, 180, "Ringing", "far"));
		// A provisional 180 causes no state change within 300 ms, and the state stays outgoing.
		assertNull(peer.states.poll(300, TimeUnit.MILLISECONDS));
		assertEquals(UserAgent.UA_STATE_OUTGOING_CALL, agent.getCallState());

		Message ok = answer(invite);
		peer.send(ok);
		Message ack = peer.receive();
		assertEquals("ACK", ack.getMethod());
		// The ACK goes to the Contact from the 200 and carries the To tag "far", so the dialog
		// took the answer's tag.
		assertEquals("sip:100@127.0.0.1:5999", ack.getRequestUri());
		assertEquals("1 ACK", ack.getHeader("CSeq"));
		assertEquals("far", Message.getTag(ack.getHeader("To")));
		assertEquals(UserAgent.UA_STATE_INCALL, peer.nextState());
		assertNotNull(agent.getReceiver());

		// u-law RTP, 20 ms a packet, from the call's socket.
		byte[] buffer = new byte[2048];
		DatagramPacket rtp = new DatagramPacket(buffer, buffer.length);
		farMedia.receive(rtp);
		// 172 bytes is the 12-byte header plus 160 bytes of u-law, one byte per sample: 20 ms ×
		// 8000 samples/s = 160.
		assertEquals(172, rtp.getLength());
		assertEquals(0x80, buffer[0] & 0xFF);
		// The 0x7F mask drops the marker bit, leaving payload type 0.
		assertEquals(0, buffer[1] & 0x7F);
		// RTP comes from the socket handed to call, not a new one.
		assertEquals(media.getLocalPort(), rtp.getPort());

		// The 200 again (the ACK was lost): ACK again.
		peer.send(ok);
		assertEquals("ACK", peer.receive().getMethod());

		// The far end's BYE reverses From and To from the ACK and keeps the Call-ID. Its CSeq
		// starts the far end's own count at 1.
		Message bye = Message.createRequest("BYE", peer.profile.contact_url);
		bye.addHeader("Via", "SIP/2.0/UDP 127.0.0.1:5999;branch=z9hG4bKbye");
		bye.addHeader("From", ack.getHeader("To"));
		bye.addHeader("To", ack.getHeader("From"));
		bye.addHeader("Call-ID", invite.getCallId());
		bye.addHeader("CSeq", "1 BYE");
		peer.send(bye);
		Message byeOk = peer.receive();
		assertEquals(200, byeOk.getStatusCode());
		assertEquals("1 BYE", byeOk.getHeader("CSeq"));
		// The BYE ends the call: state idle, no receiver, media socket closed.
		assertEquals(UserAgent.UA_STATE_IDLE, peer.nextState());
		assertNull(agent.getReceiver());
		assertTrue(media.isClosed());
	}

	@Test
	public void hangUpOfAnActiveCallSendsBye() throws Exception {
		Message invite = active();
		Message info = agent.info("hello");
		assertEquals("INFO", peer.receive().getMethod());
		// In-dialog requests count up from the INVITE's 1: INFO takes 2 and the BYE below 3.
		assertEquals("2 INFO", info.getHeader("CSeq"));
		agent.hangup();
		Message bye = peer.receive();
		assertEquals("BYE", bye.getMethod());
		assertEquals("sip:100@127.0.0.1:5999", bye.getRequestUri());
		assertEquals("3 BYE", bye.getHeader("CSeq"));
		assertEquals(invite.getCallId(), bye.getCallId());
		assertEquals("far", Message.getTag(bye.getHeader("To")));
		assertEquals(UserAgent.UA_STATE_IDLE, peer.nextState());
		// The BYE is answered after the state has already gone idle, and with no dialog left info
		// returns null.
		peer.send(Message.createResponse(bye, 200, "OK", null));
		assertNull(agent.info("late"));
	}

	@Test
	public void hangUpWhileCallingCancelsAndAcknowledgesThe487() throws Exception {
		Message invite = call();
		peer.send(Message.createResponse(invite, 180, "Ringing", "far"));
		agent.hangup();
		Message cancel = peer.receive();
		assertEquals("CANCEL", cancel.getMethod());
		assertEquals(invite.getRequestUri(), cancel.getRequestUri());
		// The CANCEL reuses the INVITE's request URI, Via and CSeq number. The state goes idle at
		// once, before any reply arrives.
		assertEquals(invite.getHeader("Via"), cancel.getHeader("Via"));
		assertEquals("1 CANCEL", cancel.getHeader("CSeq"));
		assertEquals(UserAgent.UA_STATE_IDLE, peer.nextState());
		peer.send(Message.createResponse(cancel, 200, "OK", "far"));
		// 487 is the final answer to the cancelled INVITE. Its ACK reuses the INVITE's Via and
		// CSeq 1 because it belongs to the same transaction.
		peer.send(Message.createResponse(invite, 487, "Request Terminated", "far"));
		Message ack = peer.receive();
		assertEquals("ACK", ack.getMethod());
		assertEquals(invite.getHeader("Via"), ack.getHeader("Via"));
		assertEquals("1 ACK", ack.getHeader("CSeq"));
	}

	@Test
	public void errorAnswerEndsTheCall() throws Exception {
		Message invite = call();
		peer.send(Message.createResponse(invite, 404, "Not Found", "far"));
		// A final error answer is also acknowledged, and it ends the call and closes the media
		// socket.
		assertEquals("ACK", peer.receive().getMethod());
		assertEquals(UserAgent.UA_STATE_IDLE, peer.nextState());
		assertTrue(media.isClosed());
	}

	@Test
	public void incomingCallIsBusyWhileTheListenerIsBusyAndCanBeAcceptedOtherwise() throws Exception {
		peer.busy = true;
		peer.send(incomingInvite("in1"));
		// While the listener reports busy the agent answers 486 by itself, and no state change
		// follows.
		assertEquals(486, peer.receive().getStatusCode());
		assertNull(peer.states.poll(300, TimeUnit.MILLISECONDS));

		peer.busy = false;
		Message invite = incomingInvite("in2");
		peer.send(invite);
		Message ringing = peer.receive();
		assertEquals(180, ringing.getStatusCode());
		assertEquals(UserAgent.UA_STATE_INCOMING_CALL, peer.nextState());
		// accept answers the ringing call with a 200 that carries an SDP offer.
		agent.accept();
		Message ok = peer.receive();
		assertEquals(200, ok.getStatusCode());
		assertTrue(ok.getBody().contains("m=audio "));
		Message ack = Message.createRequest("ACK", peer.profile.contact_url);
		ack.addHeader("Via", "SIP/2.0/UDP 127.0.0.1:5999;branch=z9hG4bKack");
		ack.addHeader("From", invite.getHeader("From"));
		ack.addHeader("To", ok.getHeader("To"));
		ack.addHeader("Call-ID", "in2");
		ack.addHeader("CSeq", "1 ACK");
		// The test acknowledges the 200 itself, and only this ACK brings the agent to the in-call
		// state.
		peer.send(ack);
		assertEquals(UserAgent.UA_STATE_INCALL, peer.nextState());
		// BYE for another call: 481.
		Message stray = incomingInvite("other");
		Message bye = Message.createRequest("BYE", peer.profile.contact_url);
		bye.addHeader("Via", stray.getHeader("Via"));
		bye.addHeader("From", stray.getHeader("From"));
		bye.addHeader("To", stray.getHeader("To"));
		bye.addHeader("Call-ID", "other");
		bye.addHeader("CSeq", "2 BYE");
		peer.send(bye);
		// 481 answers a BYE for an unknown call, and the active call stays in call.
		assertEquals(481, peer.receive().getStatusCode());
		assertEquals(UserAgent.UA_STATE_INCALL, agent.getCallState());
	}

	private Message incomingInvite(String callId) {
		Message invite = Message.createRequest("INVITE", peer.profile.contact_url);
		// The branch is built from the call id, so each request carries a distinct one.
		invite.addHeader("Via", "SIP/2.0/UDP 127.0.0.1:5999;branch=z9hG4bK" + callId);
		invite.addHeader("From", "<sip:100@127.0.0.1>;tag=far");
		invite.addHeader("To", "<sip:2001@127.0.0.1>");
		invite.addHeader("Call-ID", callId);
		invite.addHeader("CSeq", "1 INVITE");
		invite.addHeader("Contact", "<sip:100@127.0.0.1:5999>");
		invite.setBody("application/sdp", UserAgent.sdp("far", "127.0.0.1", farMedia.getLocalPort()));
		return invite;
	}
}
