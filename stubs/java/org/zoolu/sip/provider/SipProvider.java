// Stand-in for MjSIP's org.zoolu.sip.provider.SipProvider (no registry serves MjSIP): sends SIP
// messages as text over one UDP socket to the outbound proxy, and hands every message received on
// that socket to the listeners added (the app's own agents).
package org.zoolu.sip.provider;

import it.selbera.chiamataxiclient.sip.SipProviderExtendedListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zoolu.net.SocketAddress;
import org.zoolu.net.UdpSocket;
import org.zoolu.sip.message.Message;

public class SipProvider {

	private static final SecureRandom random = new SecureRandom();

	private final String via_addr;
	private final int host_port;
	private final UdpSocket socket;
	private final SipProviderExtendedListener listener;
	private final CopyOnWriteArrayList<SipProviderListener> listeners = new CopyOnWriteArrayList<SipProviderListener>();
	private volatile SocketAddress outbound_proxy;
	private volatile boolean halted;

	/**
	 * via_addr and host_port are the address this end gives in Via and Contact (the public ones
	 * STUN found). Receiving starts at once, on a thread of its own.
	 */
	public SipProvider(String via_addr, int host_port, UdpSocket socket, SipProviderExtendedListener listener) {
		this.via_addr = via_addr;
		this.host_port = host_port;
		this.socket = socket;
		this.listener = listener;
		Thread receiver = new Thread(new Runnable() { public void run() { receive(); } }, "SipProvider");
		receiver.setDaemon(true);
		receiver.start();
	}

	public String getViaAddress() {
		return via_addr;
	}

	public int getPort() {
		return host_port;
	}

	public void setOutboundProxy(SocketAddress outbound_proxy) {
		this.outbound_proxy = outbound_proxy;
	}

	public void addSipProviderListener(SipProviderListener listener) {
		listeners.add(listener);
	}

	public void removeSipProviderListener(SipProviderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Every message, request or response, goes to the outbound proxy.
	 */
	public void sendMessage(Message message) throws IOException {
		sendRawData(message.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void sendRawData(byte[] data) throws IOException {
		if (halted)
			throw new IOException("SipProvider halted");
		// Responses go to the outbound proxy too. In MjSIP only requests use the outbound proxy,
		// and a response goes back to the address taken from its top Via header.
		socket.send(data, outbound_proxy);
	}

	/**
	 * Closes the socket; the receiving thread ends by itself.
	 */
	public void halt() {
		halted = true;
		listeners.clear();
		socket.close();
	}

	/**
	 * A fresh random token for a tag, a branch (after "z9hG4bK") or a Call-ID.
	 */
	public static String pickToken() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private void receive() {
		while (!halted) {
			byte[] data;
			try {
				data = socket.receive();
			} catch (IOException e) {
				if (!halted)
					listener.onTransportTerminated();
				return;
			}
			Message message;
			try {
				message = Message.parse(new String(data, StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				message = null;
			}
			// Every listener added gets every parsed message here. In MjSIP, SipProvider hands a
			// message only to the listener registered for its transaction, dialog or method, so a
			// listener here also sees traffic meant for other agents.
			if (message != null)
				for (SipProviderListener l : listeners)
					l.onReceivedMessage(this, message);
		}
	}
}
