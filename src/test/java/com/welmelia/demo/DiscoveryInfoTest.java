/*
 * Unit tests for STUN discovery that hand-build Binding answers and pass them to
 * DiscoveryInfo.parseBindingResponse with the expected transaction ID. They check plain and
 * XOR-mapped address reading, the rejection of foreign or short answers, and the layout of the
 * generated request. A silent local UDP socket checks that discovery gives null once its timeout
 * has passed.
 */
package com.welmelia.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

/** STUN discovery: answer parsing, and no answer (the exchange with coturn is in CallTest). */
public class DiscoveryInfoTest {

	/**
	 * The 12-byte transaction ID that every built answer carries, and that the parser is told to
	 * expect unless a test changes it.
	 */
	private static final byte[] ID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

	/** A Binding success answer for ID with the given attributes. */
	private static byte[] answer(byte[]... attributes) {
		// The header is always 20 bytes. Its length field counts only the attribute bytes, so one
		// 12-byte attribute gives a length of 12 and a 32-byte packet.
		int length = 0;
		for (byte[] a : attributes)
			length += a.length;
		byte[] data = new byte[20 + length];
		data[0] = 0x01;
		data[1] = 0x01;
		// The length goes in big-endian order in bytes 2 and 3.
		data[2] = (byte) (length >> 8);
		data[3] = (byte) length;
		// The magic cookie fills bytes 4 to 7 and the transaction ID fills bytes 8 to 19, which is
		// where attributes start at offset 20.
		data[4] = 0x21;
		data[5] = 0x12;
		data[6] = (byte) 0xA4;
		data[7] = 0x42;
		System.arraycopy(ID, 0, data, 8, 12);
		int offset = 20;
		for (byte[] a : attributes) {
			System.arraycopy(a, 0, data, offset, a.length);
			offset += a.length;
		}
		return data;
	}

	@Test
	public void mappedAddressIsRead() throws Exception {
		// MAPPED-ADDRESS 192.0.2.1:32853
		byte[] data = answer(new byte[] {0x00, 0x01, 0x00, 0x08, 0x00, 0x01, (byte) 0x80, 0x55, (byte) 192, 0, 2, 1});
		InetSocketAddress mapped = DiscoveryInfo.parseBindingResponse(data, data.length, ID);
		assertEquals("192.0.2.1", mapped.getAddress().getHostAddress());
		assertEquals(32853, mapped.getPort());
	}

	@Test
	public void xorMappedAddressWinsAndIsUnmasked() throws Exception {
		// 192.0.2.1:32853 XOR'ed with the magic cookie (RFC 5769's sample), after a SOFTWARE
		// attribute of 3 bytes padded to 4 and a plain MAPPED-ADDRESS of another address.
		byte[] software = {(byte) 0x80, 0x22, 0x00, 0x03, 'a', 'b', 'c', 0};
		byte[] plain = {0x00, 0x01, 0x00, 0x08, 0x00, 0x01, 0x00, 0x01, 10, 0, 0, 1};
		// For example, the port bytes 0xA147 XOR 0x2112, the top half of the cookie, give 0x8055,
		// which is 32853.
		byte[] xor = {0x00, 0x20, 0x00, 0x08, 0x00, 0x01, (byte) 0xA1, 0x47, (byte) 0xE1, 0x12, (byte) 0xA6, 0x43};
		byte[] data = answer(software, plain, xor);
		InetSocketAddress mapped = DiscoveryInfo.parseBindingResponse(data, data.length, ID);
		assertEquals("192.0.2.1", mapped.getAddress().getHostAddress());
		assertEquals(32853, mapped.getPort());
	}

	/**
	 * Three rejections that must each give null: a different expected transaction ID, an error
	 * answer type, and a received length of 10, which is shorter than the 20-byte header. The last
	 * call still carries the error type set just before it.
	 */
	@Test
	public void otherTransactionsAndMessagesAreIgnored() throws Exception {
		byte[] data = answer(new byte[] {0x00, 0x01, 0x00, 0x08, 0x00, 0x01, (byte) 0x80, 0x55, (byte) 192, 0, 2, 1});
		byte[] other = ID.clone();
		other[0] = 99;
		assertNull(DiscoveryInfo.parseBindingResponse(data, data.length, other));
		data[1] = 0x11; // Binding error answer
		assertNull(DiscoveryInfo.parseBindingResponse(data, data.length, ID));
		assertNull(DiscoveryInfo.parseBindingResponse(data, 10, ID));
	}

	@Test
	public void requestIsABindingRequestWithTheMagicCookie() {
		// A request must be a bare 20-byte header with type Binding request, a length of 0 and the
		// cookie. Two requests must differ, which shows the transaction part is not fixed.
		byte[] request = DiscoveryInfo.bindingRequest();
		assertEquals(20, request.length);
		assertTrue(Arrays.equals(new byte[] {0x00, 0x01, 0x00, 0x00, 0x21, 0x12, (byte) 0xA4, 0x42}, Arrays.copyOf(request, 8)));
		assertFalse(Arrays.equals(request, DiscoveryInfo.bindingRequest()));
	}

	@Test
	public void noAnswerGivesNullAfterTheTimeout() throws Exception {
		int port;
		// The socket stays open for the whole discovery, so the port is bound to something that
		// never replies. The 1100 ms lower bound gives 100 ms of timer slack under the 1200 ms
		// timeout, and the 3000 ms upper bound catches a much longer wait.
		try (DatagramSocket silent = new DatagramSocket(0)) {
			port = silent.getLocalPort();
			long start = System.currentTimeMillis();
			assertNull(DiscoveryInfo.discovery("127.0.0.1", port, 0, 1200));
			long took = System.currentTimeMillis() - start;
			assertTrue("took " + took, took >= 1100 && took < 3000);
		}
	}
}
