/*
 * Gives a request reliability over UDP: start sends it and arms two tasks on a shared timer, one
 * resending at doubling intervals and one ending the transaction at the overall timeout. The owner
 * matches answers through matches and then calls stopRetransmission for a provisional one or end
 * for a final one; end decides whether the timeout callback still runs. All tasks of all
 * transactions run on one daemon thread.
 */
package it.selbera.chiamataxiclient.sip;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;

/**
 * A request sent over UDP: sent again after T1, 2*T1, ... (at most T2 apart) until an answer comes,
 * and given up when no final answer comes within SipStack.transaction_timeout (on_timeout, when
 * given, is then run).
 */
class Transaction {

	/**
	 * Daemon, so pending tasks do not keep the process alive.
	 */
	private static final Timer timer = new Timer("SipTransaction", true);

	final Message request;
	private final SipProvider sip_provider;
	private final Runnable on_timeout;
	private TimerTask retransmission;
	private TimerTask timeout;
	/**
	 * Next resend delay: with a start of 500 and a cap of 4000 the resends come 500, 1000, 2000,
	 * 4000 and 4000 ms apart.
	 */
	private long interval;

	Transaction(SipProvider sip_provider, Message request, Runnable on_timeout) {
		this.sip_provider = sip_provider;
		this.request = request;
		this.on_timeout = on_timeout;
	}

	synchronized void start() throws IOException {
		sip_provider.sendMessage(request);
		interval = SipStack.retransmission_timeout;
		scheduleRetransmission();
		timeout = new TimerTask() {
			public void run() {
				// end returns false when a final answer already ended the transaction, so
				// on_timeout never runs after one.
				if (end() && on_timeout != null)
					on_timeout.run();
			}
		};
		timer.schedule(timeout, SipStack.transaction_timeout);
	}

	private void scheduleRetransmission() {
		retransmission = new TimerTask() {
			public void run() {
				retransmit();
			}
		};
		timer.schedule(retransmission, interval);
	}

	private synchronized void retransmit() {
		// A resend task that had already started when stopRetransmission ran finds null here and
		// does nothing.
		if (retransmission == null)
			return;
		try {
			sip_provider.sendMessage(request);
		} catch (IOException e) {
			// A failed resend stops further resends; the overall timeout still fires.
			return;
		}
		interval = Math.min(interval * 2, SipStack.max_retransmission_timeout);
		scheduleRetransmission();
	}

	/**
	 * A new request from this end: Via with a fresh branch, From, To, Call-ID, CSeq and, when set,
	 * User-Agent.
	 */
	static Message createRequest(SipProvider sip_provider, String method, String uri, String from, String to, String call_id, int cseq) {
		Message request = Message.createRequest(method, uri);
		// The branch starts with RFC 3261's z9hG4bK prefix; rport asks for the answer to return to
		// the source port.
		request.addHeader("Via", "SIP/2.0/UDP " + sip_provider.getViaAddress() + ":" + sip_provider.getPort() + ";rport;branch=z9hG4bK" + SipProvider.pickToken());
		request.addHeader("Max-Forwards", "70");
		request.addHeader("From", from);
		request.addHeader("To", to);
		request.addHeader("Call-ID", call_id);
		request.addHeader("CSeq", cseq + " " + method);
		if (SipStack.ua_info != null)
			request.addHeader("User-Agent", SipStack.ua_info);
		return request;
	}

	/**
	 * The response belongs to this request: same Call-ID and CSeq.
	 */
	boolean matches(Message response) {
		// Matching ignores the Via branch, so answers to CANCEL and INVITE with the same CSeq
		// number differ only by method.
		return !response.isRequest()
				&& request.getCallId().equals(response.getCallId())
				&& request.getCSeqNumber() == response.getCSeqNumber()
				&& request.getCSeqMethod().equals(response.getCSeqMethod());
	}

	/**
	 * A provisional answer came: no more retransmissions, the timeout still runs.
	 */
	synchronized void stopRetransmission() {
		if (retransmission != null) {
			retransmission.cancel();
			retransmission = null;
		}
	}

	/**
	 * A final answer came, or the request is dropped. False when it had already ended.
	 */
	synchronized boolean end() {
		stopRetransmission();
		if (timeout == null)
			return false;
		timeout.cancel();
		timeout = null;
		return true;
	}
}
