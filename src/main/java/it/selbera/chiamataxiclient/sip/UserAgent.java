/*
 * Runs one SIP call at a time as a small state machine in call_state, with all SIP handling under
 * the agent's lock. Outgoing calls go through call, then onResponse, which acknowledges the
 * INVITE's final answer and starts media; incoming ones through onRequest, accept and the far
 * end's ACK. hangup and the far end's BYE or CANCEL end a call through endCall, which stops the
 * RTP threads and closes the socket. setState queues listener notifications on a single-thread
 * executor so they arrive in order and outside the lock.
 */
package it.selbera.chiamataxiclient.sip;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.zoolu.net.IpAddress;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;

/**
 * One call at a time: an outgoing INVITE offering G.711 u-law, or an incoming INVITE (answered 486
 * while the listener is busy or a call is on). Once the call is active, RTP runs over the call's
 * socket. State changes go to the listener in order, from a thread of the agent.
 */
public class UserAgent implements SipProviderListener {

	public static final int UA_STATE_IDLE = 0;
	public static final int UA_STATE_INCOMING_CALL = 1;
	public static final int UA_STATE_OUTGOING_CALL = 2;
	public static final int UA_STATE_INCALL = 3;

	public final UserAgentProfile user_profile;

	private final SipProvider sip_provider;
	private final UserAgentListener listener;
	private final RtpStreamReceiverListener receiver_listener;
	private final RtpStreamSenderListener sender_listener;
	/**
	 * At most one thread, dying after 10 s idle; the unbounded queue keeps callbacks in submission
	 * order.
	 */
	private final ThreadPoolExecutor events = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
		Thread thread = new Thread(r, "UserAgent");
		thread.setDaemon(true);
		return thread;
	});

	private int call_state = UA_STATE_IDLE;
	// The current (or last) call: Call-ID, this end's and the far end's From/To values with their
	// tags, the far end's address and the URI of requests inside the call.
	private String call_id;
	private String local_tag;
	private String local;
	private String remote;
	private NameAddress remote_party;
	private String remote_target;
	/**
	 * CSeq of the last request this end sent in the call.
	 */
	private int cseq;
	/**
	 * The outgoing INVITE while no final answer has come.
	 */
	private Transaction invite_transaction;
	/**
	 * Kept so it can be sent again when the final answer is repeated.
	 */
	private Message ack;
	private Message incoming_invite;
	/**
	 * The 200 was sent for the incoming call, but its ACK has not come yet.
	 */
	private boolean accepted;
	/**
	 * Requests other than INVITE still waiting for a final answer.
	 */
	private final ArrayList<Transaction> transactions = new ArrayList<Transaction>();
	/**
	 * The call's RTP socket, owned by the agent until endCall closes it.
	 */
	private DatagramSocket socket;
	private RtpStreamReceiver receiver;
	private RtpStreamSender sender;

	public UserAgent(SipProvider sip_provider, UserAgentProfile user_profile, UserAgentListener listener, RtpStreamReceiverListener receiver_listener, RtpStreamSenderListener sender_listener) {
		this.sip_provider = sip_provider;
		this.user_profile = user_profile;
		this.listener = listener;
		this.receiver_listener = receiver_listener;
		this.sender_listener = sender_listener;
		sip_provider.addSipProviderListener(this);
	}

	public boolean call(String callee, boolean send_anonymous, int public_port, int video_port, DatagramSocket socket, String icsi) {
		return call(callee, send_anonymous, public_port, video_port, socket, icsi, null);
	}

	/**
	 * Calls callee ("100" is completed with the profile's realm) with an SDP offer at public_port,
	 * the port the far end sees for socket, which carries the call's RTP and is closed when the call
	 * ends. The headers are added to the INVITE. video_port and icsi are not used (audio only).
	 * False when a call is on or the INVITE could not be sent.
	 */
	public synchronized boolean call(String callee, boolean send_anonymous, int public_port, int video_port, DatagramSocket socket, String icsi, Vector<Header> headers) {
		if (call_state != UA_STATE_IDLE)
			return false;
		String target = UserAgentProfile.sipUrl(callee, user_profile.realm);
		newCall(SipProvider.pickToken() + "@" + sip_provider.getViaAddress());
		// From for the call, carrying this end's tag; the far end's tag reaches remote when the
		// answer comes.
		local = (send_anonymous ? "\"Anonymous\" <sip:anonymous@anonymous.invalid>" : "<" + user_profile.from_url + ">") + ";tag=" + local_tag;
		remote = "<" + target + ">";
		remote_party = new NameAddress(new SipURL(target));
		remote_target = target;
		this.socket = socket;
		cseq = 1;
		Message invite = request("INVITE", target, cseq);
		invite.addHeader("Contact", "<" + user_profile.contact_url + ">");
		if (headers != null)
			for (Header header : headers)
				invite.addHeader(header);
		// The SDP gives public_port with the local address from mediaAddress.
		invite.setBody("application/sdp", sdp(user_profile.username, mediaAddress(), public_port));
		final Transaction t = new Transaction(sip_provider, invite, () -> onInviteTimeout());
		try {
			t.start();
		} catch (IOException e) {
			// The socket was handed over, so it is closed even though the call never started.
			socket.close();
			this.socket = null;
			return false;
		}
		invite_transaction = t;
		setState(UA_STATE_OUTGOING_CALL);
		return true;
	}

	/**
	 * Ends the call as its state needs: CANCEL while calling out, 603 to a call coming in, BYE to
	 * an active one. Nothing when idle.
	 */
	public synchronized void hangup() {
		switch (call_state) {
			case UA_STATE_OUTGOING_CALL:
				Message invite = invite_transaction.request;
				// CANCEL copies the INVITE's Via and CSeq number so it matches that transaction;
				// To is the INVITE's, without the far end's tag.
				Message cancel = sameTransaction(invite, "CANCEL", invite.getHeader("To"));
				send(cancel, true);
				break;
			case UA_STATE_INCOMING_CALL:
				// Accepted but not yet acknowledged: the dialog exists, so it is ended with BYE.
				if (accepted)
					send(inDialog("BYE"), true);
				else
					send(Message.createResponse(incoming_invite, 603, "Decline", local_tag), false);
				break;
			case UA_STATE_INCALL:
				send(inDialog("BYE"), true);
				break;
			default:
				return;
		}
		// The call ends locally whether or not the request reached the far end.
		endCall();
	}

	/**
	 * Leaves the agent idle, ready for a call coming in: such a call is taken whenever the agent is
	 * idle and the listener not busy.
	 */
	public synchronized void listen() {
		if (call_state != UA_STATE_IDLE)
			hangup();
	}

	/**
	 * Answers the call coming in (200 with an SDP answer at profile's audio_port, 0 for any); it
	 * becomes active with the far end's ACK.
	 */
	public synchronized void accept() {
		if (call_state != UA_STATE_INCOMING_CALL || accepted)
			return;
		try {
			// Opened only now, so a refused call uses no port; if binding fails nothing is sent
			// and the call keeps ringing.
			socket = new DatagramSocket(user_profile.audio_port);
		} catch (SocketException e) {
			return;
		}
		Message ok = Message.createResponse(incoming_invite, 200, "OK", local_tag);
		ok.addHeader("Contact", "<" + user_profile.contact_url + ">");
		// Unlike call, the answer gives the socket's local port.
		ok.setBody("application/sdp", sdp(user_profile.username, mediaAddress(), socket.getLocalPort()));
		send(ok, false);
		accepted = true;
	}

	/**
	 * Sends an INFO with the text during an active call, and returns it; null otherwise.
	 */
	public synchronized Message info(String body) {
		if (call_state != UA_STATE_INCALL)
			return null;
		Message info = inDialog("INFO");
		info.setBody("text/plain", body);
		send(info, true);
		return info;
	}

	public synchronized int getCallState() {
		return call_state;
	}

	/**
	 * The RTP receiver of the active call, or null.
	 */
	public synchronized RtpStreamReceiver getReceiver() {
		return receiver;
	}

	/**
	 * The Call-ID of the current or last call, or null.
	 */
	public synchronized String getCallId() {
		return call_id;
	}

	public void onReceivedMessage(SipProvider sip_provider, Message message) {
		if (message.isRequest()) {
			// Asked before taking the lock: the listener may be waiting on this agent.
			boolean busy = message.getMethod().equals("INVITE") && listener.isBusy();
			onRequest(message, busy);
		} else {
			onResponse(message);
		}
	}

	private synchronized void onResponse(Message response) {
		int code = response.getStatusCode();
		if (invite_transaction != null && invite_transaction.matches(response)) {
			if (code < 200) {
				invite_transaction.stopRetransmission();
				return;
			}
			Message invite = invite_transaction.request;
			invite_transaction.end();
			invite_transaction = null;
			// Error answers are acknowledged with the INVITE's Via and CSeq and the answer's To,
			// which carries the far end's tag.
			if (code >= 300) {
				ack = sameTransaction(invite, "ACK", response.getHeader("To"));
				send(ack, false);
				// After hangup the call is already over, so only a call still going out is ended
				// here.
				if (call_state == UA_STATE_OUTGOING_CALL)
					endCall();
				return;
			}
			// The To of a 2xx carries the far end's tag and becomes the dialog's remote value.
			remote = response.getHeader("To");
			if (response.getHeader("Contact") != null)
				remote_target = NameAddress.parse(response.getHeader("Contact")).getAddress().toString();
			// The ACK of a 2xx is a new request to the far end's Contact, with the INVITE's CSeq
			// number.
			ack = request("ACK", remote_target, invite.getCSeqNumber());
			send(ack, false);
			InetSocketAddress media = parseMedia(response.getBody());
			if (call_state == UA_STATE_OUTGOING_CALL && media != null) {
				startMedia(media);
				setState(UA_STATE_INCALL);
			} else {
				// Hung up while the answer was on its way, or no media offered: the call is ended.
				send(inDialog("BYE"), true);
				if (call_state == UA_STATE_OUTGOING_CALL)
					endCall();
			}
			return;
		}
		if (ack != null && code >= 200 && ack.getCallId().equals(response.getCallId()) && response.getCSeqMethod().equals("INVITE")) {
			// The final answer again: the ACK was lost.
			send(ack, false);
			return;
		}
		// The return right after the removal ends the loop before the list is read again.
		for (Transaction t : transactions)
			if (t.matches(response)) {
				if (code < 200) {
					t.stopRetransmission();
				} else {
					t.end();
					transactions.remove(t);
				}
				return;
			}
	}

	private synchronized void onRequest(Message request, boolean busy) {
		String method = request.getMethod();
		// Compared with the current or last call's Call-ID, so repeats of the INVITE being handled
		// are ignored.
		boolean current = request.getCallId().equals(call_id);
		switch (method) {
			case "INVITE":
				if (current)
					return;
				if (busy || call_state != UA_STATE_IDLE) {
					// Refused outside any dialog, so the answer gets a throwaway To tag.
					send(Message.createResponse(request, 486, "Busy Here", SipProvider.pickToken()), false);
					return;
				}
				newCall(request.getCallId());
				incoming_invite = request;
				// The caller's To plus this end's tag becomes local; the caller's From, with its
				// tag, becomes remote.
				local = request.getHeader("To") + ";tag=" + local_tag;
				remote = request.getHeader("From");
				remote_party = NameAddress.parse(remote);
				// Requests inside the call go to the caller's Contact, or to its From address when
				// none is given.
				remote_target = request.getHeader("Contact") != null ? NameAddress.parse(request.getHeader("Contact")).getAddress().toString() : remote_party.getAddress().toString();
				// 0 so the first in-dialog request from this end is CSeq 1.
				cseq = 0;
				send(Message.createResponse(request, 180, "Ringing", local_tag), false);
				setState(UA_STATE_INCOMING_CALL);
				return;
			case "ACK":
				// Only the ACK of this end's 200 starts media; the far end's address comes from
				// the INVITE's offer.
				if (current && call_state == UA_STATE_INCOMING_CALL && accepted) {
					InetSocketAddress media = parseMedia(incoming_invite.getBody());
					if (media != null) {
						startMedia(media);
						setState(UA_STATE_INCALL);
					} else {
						hangup();
					}
				}
				return;
			case "BYE":
				if (!current) {
					send(Message.createResponse(request, 481, "Call/Transaction Does Not Exist", SipProvider.pickToken()), false);
					return;
				}
				send(Message.createResponse(request, 200, "OK", null), false);
				// A BYE is acknowledged in every state; only an active or accepted call is ended
				// by it.
				if (call_state == UA_STATE_INCALL || (call_state == UA_STATE_INCOMING_CALL && accepted))
					endCall();
				return;
			case "CANCEL":
				if (!current || call_state != UA_STATE_INCOMING_CALL || accepted) {
					send(Message.createResponse(request, 481, "Call/Transaction Does Not Exist", SipProvider.pickToken()), false);
					return;
				}
				send(Message.createResponse(request, 200, "OK", local_tag), false);
				// The pending INVITE is closed with 487 after the CANCEL itself gets its 200.
				send(Message.createResponse(incoming_invite, 487, "Request Terminated", local_tag), false);
				endCall();
				return;
			case "INFO":
				if (!current || call_state != UA_STATE_INCALL) {
					send(Message.createResponse(request, 481, "Call/Transaction Does Not Exist", SipProvider.pickToken()), false);
					return;
				}
				send(Message.createResponse(request, 200, "OK", null), false);
				// Delivered on the event thread after the 200, in order with state changes.
				events.execute(() -> listener.onReceivedInfo(request));
				return;
		}
	}

	private synchronized void onInviteTimeout() {
		invite_transaction = null;
		// hangup may have ended the call already; only a call still going out is ended.
		if (call_state == UA_STATE_OUTGOING_CALL)
			endCall();
	}

	/**
	 * Resets the per-call fields; callers then set local, remote, remote_target and cseq.
	 */
	private void newCall(String id) {
		call_id = id;
		local_tag = SipProvider.pickToken();
		ack = null;
		incoming_invite = null;
		accepted = false;
	}

	private void setState(int state) {
		call_state = state;
		// remote_party is read now, since a later call may replace it before the task runs.
		final NameAddress party = remote_party;
		events.execute(() -> listener.onStatusChanged(state, party));
	}

	private void startMedia(InetSocketAddress media) {
		// Both threads use the one socket: RTP goes out from the port the SDP announced and comes
		// back to it.
		receiver = new RtpStreamReceiver(socket, receiver_listener);
		sender = new RtpStreamSender(socket, media.getHostString(), media.getPort(), sender_listener);
		receiver.start();
		sender.start();
	}

	/**
	 * Stops RTP, closes the call's socket and leaves the agent idle.
	 */
	private void endCall() {
		if (receiver != null)
			receiver.halt();
		if (sender != null)
			sender.halt();
		receiver = null;
		sender = null;
		// Closing the socket also ends the receiver, which is blocked in receive.
		if (socket != null)
			socket.close();
		socket = null;
		setState(UA_STATE_IDLE);
	}

	private String mediaAddress() {
		// The device's own address when known, else the address used in Via.
		return IpAddress.getLocalIpAddress() != null ? IpAddress.getLocalIpAddress() : sip_provider.getViaAddress();
	}

	private Message request(String method, String uri, int number) {
		return Transaction.createRequest(sip_provider, method, uri, local, remote, call_id, number);
	}

	/**
	 * A new request inside the call (BYE, INFO), with the next CSeq.
	 */
	private Message inDialog(String method) {
		// Pre-increment: after an incoming INVITE the first BYE or INFO is CSeq 1, after an
		// outgoing one CSeq 2.
		return request(method, remote_target, ++cseq);
	}

	/**
	 * CANCEL, or the ACK of an error answer: the INVITE's URI, Via and CSeq number.
	 */
	private static Message sameTransaction(Message invite, String method, String to) {
		// No User-Agent, and the INVITE's exact Via, so the branch matches.
		Message request = Message.createRequest(method, invite.getRequestUri());
		request.addHeader("Via", invite.getHeader("Via"));
		request.addHeader("Max-Forwards", "70");
		request.addHeader("From", invite.getHeader("From"));
		request.addHeader("To", to);
		request.addHeader("Call-ID", invite.getCallId());
		request.addHeader("CSeq", invite.getCSeqNumber() + " " + method);
		return request;
	}

	/**
	 * Requests that expect an answer are sent again until it comes; ACKs and responses once.
	 */
	private void send(Message message, boolean transaction) {
		// A failed send is ignored; the call goes on as if it had been sent.
		try {
			if (transaction) {
				// No timeout callback: an unanswered request just stops being resent.
				final Transaction t = new Transaction(sip_provider, message, null);
				transactions.add(t);
				t.start();
			} else {
				sip_provider.sendMessage(message);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * The SDP offer or answer: G.711 u-law (payload 0) at address and port.
	 */
	static String sdp(String user, String address, int port) {
		// Session id and version are the current time in seconds.
		long version = System.currentTimeMillis() / 1000;
		return "v=0\r\n"
				+ "o=" + (user != null ? user : "-") + " " + version + " " + version + " IN IP4 " + address + "\r\n"
				+ "s=-\r\n"
				+ "c=IN IP4 " + address + "\r\n"
				+ "t=0 0\r\n"
				+ "m=audio " + port + " RTP/AVP 0\r\n"
				+ "a=rtpmap:0 PCMU/8000\r\n";
	}

	/**
	 * Address (the last c= line) and port of the audio in an SDP, or null.
	 */
	static InetSocketAddress parseMedia(String sdp) {
		String address = null;
		int port = -1;
		// Later c= lines override earlier ones, so a media-level address beats the session one; a
		// /ttl suffix is dropped.
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("c=IN IP4 "))
				address = line.substring(9).trim().split("/")[0];
			else if (line.startsWith("m=audio "))
				port = Integer.parseInt(line.split(" ")[1]);
		}
		// For m=audio 4000 RTP/AVP 0 the port is 4000. The address stays unresolved;
		// RtpStreamSender resolves the host string.
		return (address != null && port > 0) ? InetSocketAddress.createUnresolved(address, port) : null;
	}
}
