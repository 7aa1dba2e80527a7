/*
 * Gives the provider its own loopback UDP socket and sets its outbound proxy to a second loopback
 * socket owned by the test. Everything the agents send therefore arrives on socket, and send
 * writes back to the provider's port. It also implements the agents' listener interfaces: call
 * states, registration results and INFO messages go into queues that tests poll with timeouts.
 * Tests set busy, and isBusy returns it. close halts the provider and then closes the test's
 * socket.
 */
package it.selbera.chiamataxiclient.sip;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.zoolu.net.SocketAddress;
import org.zoolu.net.UdpSocket;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

/**
 * The far end for the agents' tests: a UDP socket that is the provider's outbound proxy, and the
 * agents' listener, which queues what it is told.
 */
class SipPeer implements AutoCloseable, UserAgentListener, RtpStreamReceiverListener, RtpStreamSenderListener, RegisterAgentListener {
	final DatagramSocket socket;
	final SipProvider provider;
	final UserAgentProfile profile = new UserAgentProfile();
	final LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
	final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
	final LinkedBlockingQueue<Message> infos = new LinkedBlockingQueue<>();
	volatile boolean busy;
	private int agentPort;

	SipPeer() throws IOException {
		// The test's end, on a free loopback port.
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The provider's socket. Its port is kept so that send can address the agents directly.
		DatagramSocket agent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		agentPort = agent.getLocalPort();
		provider = new SipProvider("127.0.0.1", agentPort, new UdpSocket(agent), () -> {});
		// Routing through the outbound proxy sends every request and response to the test's
		// socket, whatever URI it names.
		provider.setOutboundProxy(new SocketAddress("127.0.0.1", socket.getLocalPort()));
		profile.username = "2001";
		profile.passwd = "taxi2001";
		profile.realm = "127.0.0.1";
		profile.from_url = "2001";
		profile.initContactAddress(provider);
	}

	/** The next message the agents sent. */
	Message receive() throws IOException {
		Message message = receive(5000);
		assertNotNull("nothing received", message);
		return message;
	}

	/** Null when nothing comes within the time. */
	Message receive(int timeout) throws IOException {
		// The timeout is set on every call, since both receive variants share the socket.
		socket.setSoTimeout(timeout);
		// 65535 bytes holds any UDP datagram; only the received length is parsed.
		byte[] buffer = new byte[65535];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return Message.parse(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
	}

	void send(Message message) throws IOException {
		byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
		// Always sent to the provider's loopback port, whatever Via or Contact the message
		// carries.
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), agentPort));
	}

	int nextState() throws InterruptedException {
		// A state change is awaited for 5 s and a registration result for 10 s; a missing one
		// fails the test rather than returning null.
		Integer state = states.poll(5, TimeUnit.SECONDS);
		assertNotNull("no state change", state);
		return state;
	}

	String nextResult() throws InterruptedException {
		String result = results.poll(10, TimeUnit.SECONDS);
		assertNotNull("no registration result", result);
		return result;
	}

	@Override
	public void close() {
		provider.halt();
		socket.close();
	}

	public void onStatusChanged(int callstate, NameAddress party) {
		// Only the state is queued; the party is dropped.
		states.add(callstate);
	}

	public void onReceivedInfo(Message message) {
		infos.add(message);
	}

	public boolean isBusy() {
		return busy;
	}

	public Context getContext() {
		return RuntimeEnvironment.getApplication();
	}

	public void onFailure() {
	}

	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result, int expires) {
		// E.g. a 200 granting 120 s is queued as "success 200 OK 120", the form the registration
		// tests compare against.
		results.add("success " + result + " " + expires);
	}

	public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
		results.add("failure " + result);
	}

	public void onMWIUpdate(RegisterAgent ra, boolean mwi, int voiceMessages, String account) {
	}
}
