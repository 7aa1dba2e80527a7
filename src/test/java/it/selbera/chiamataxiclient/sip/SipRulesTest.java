/*
 * Checks static helper methods directly, without Robolectric or sockets. It covers digest
 * Authorization values with and without qop, which expiry is taken from a REGISTER response, SDP
 * built by UserAgent.sdp and read back by parseMedia, and where RtpStreamReceiver.payloadOffset
 * finds the payload. response builds a minimal 200 OK, so grantedExpires sees only the headers
 * under test.
 */
package it.selbera.chiamataxiclient.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.zoolu.sip.message.Message;

/** The rules the call rests on: digest answer, granted expiry, SDP forming, RTP payload. */
public class SipRulesTest {

	@Test
	public void digestAnswerWithQopAuthMatchesRfc2617() {
		// The worked example of RFC 2617, section 3.5.
		String challenge = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
		// The last argument is the cnonce, given here so the response is reproducible.
		String value = RegisterAgent.digestAuthorization(challenge, "GET", "/dir/index.html", "Mufasa", "Circle Of Life", "0a4f113b");
		assertTrue(value, value.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", uri=\"/dir/index.html\""));
		assertTrue(value, value.contains("response=\"6629fae49393a05397450978507c4ef1\""));
		assertTrue(value, value.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
		// From the offered "auth,auth-int" only auth is chosen, and nc is 00000001 for the first
		// use of the nonce.
		assertTrue(value, value.endsWith("qop=auth, nc=00000001, cnonce=\"0a4f113b\""));
	}

	@Test
	public void digestAnswerWithoutQop() {
		String value = RegisterAgent.digestAuthorization("Digest realm=\"chiamataxi\",nonce=\"abc\",algorithm=MD5", "REGISTER", "sip:127.0.0.1", "2001", "taxi2001", "x");
		String ha1 = RegisterAgent.md5("2001:chiamataxi:taxi2001");
		String ha2 = RegisterAgent.md5("REGISTER:sip:127.0.0.1");
		// Without qop the response is md5(ha1:nonce:ha2), with no nc or cnonce. The challenge
		// carries no opaque, so none is echoed.
		assertTrue(value, value.contains("response=\"" + RegisterAgent.md5(ha1 + ":abc:" + ha2) + "\""));
		assertTrue(value, !value.contains("qop") && !value.contains("opaque"));
	}

	@Test
	public void grantedExpiryComesFromContactThenExpiresThenTheRequest() {
		// Precedence: the Contact expires=600 beats Expires 3600. With no Contact parameter,
		// Expires 1800 is used. With neither, the requested 3600 is returned.
		assertEquals(600, RegisterAgent.grantedExpires(response("Contact: <sip:2001@127.0.0.1:4000>;expires=600\r\nExpires: 3600\r\n"), 3600));
		assertEquals(1800, RegisterAgent.grantedExpires(response("Contact: <sip:2001@127.0.0.1:4000>\r\nExpires: 1800\r\n"), 3600));
		assertEquals(3600, RegisterAgent.grantedExpires(response(""), 3600));
	}

	@Test
	public void sdpOffersUlawAtThePublicAddressAndPort() {
		String sdp = UserAgent.sdp("2001", "127.0.0.1", 40000);
		assertTrue(sdp, sdp.startsWith("v=0\r\no=2001 "));
		assertTrue(sdp, sdp.contains("\r\nc=IN IP4 127.0.0.1\r\n"));
		// The audio line offers only payload type 0, mapped to PCMU at 8000 Hz, on the port that
		// was given.
		assertTrue(sdp, sdp.contains("\r\nm=audio 40000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"));
		InetSocketAddress media = UserAgent.parseMedia(sdp);
		assertEquals("127.0.0.1", media.getHostString());
		assertEquals(40000, media.getPort());
		// null when there is no m= line, and for empty input.
		assertNull(UserAgent.parseMedia("v=0\r\nc=IN IP4 127.0.0.1\r\n"));
		assertNull(UserAgent.parseMedia(""));
	}

	@Test
	public void rtpPayloadStartsAfterTheHeaderAndItsCsrcs() {
		byte[] packet = new byte[12 + 160];
		// 0x80 is RTP version 2 with no CSRCs, so the payload starts after the 12-byte header.
		packet[0] = (byte) 0x80;
		assertEquals(12, RtpStreamReceiver.payloadOffset(packet, packet.length));
		// 0x82 declares two CSRCs of 4 bytes each, so the offset is 12 + 2 × 4 = 20.
		packet[0] = (byte) 0x82;
		assertEquals(20, RtpStreamReceiver.payloadOffset(packet, packet.length));
		packet[0] = (byte) 0x80;
		// The second byte now carries payload type 8, not 0, so the packet is refused with -1.
		packet[1] = 8;
		assertEquals(-1, RtpStreamReceiver.payloadOffset(packet, packet.length));
		// Three bytes are shorter than the 12-byte header, so the result is -1.
		assertEquals(-1, RtpStreamReceiver.payloadOffset(new byte[] {(byte) 0x80, 0, 0}, 3));
	}

	private static Message response(String headers) {
		// The CSeq method is REGISTER so the message reads as a reply to one. Content-Length ends
		// the headers so it parses as complete.
		return Message.parse("SIP/2.0 200 OK\r\nCall-ID: r\r\nCSeq: 2 REGISTER\r\n" + headers + "Content-Length: 0\r\n\r\n");
	}
}
