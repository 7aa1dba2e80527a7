/*
 * Starts the two network peers of a call as external processes for one test: a STUN-only coturn
 * and a SIPp user-agent server. Each runs on UDP ports picked free at construction, and close
 * stops both. sipInfo builds the SipInfo that points the app at them, and sipLog reads back what
 * the SIPp scenario has logged so tests can assert on it.
 */
package it.selbera.chiamataxiclient;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The peers of the call, from Debian, started for a test: coturn (STUN only) and SIPp with the
 * stand-in scenario stubs/sipp/uas.xml, each on free ports of 127.0.0.1, with the SIP account of
 * the control-centre stand-in's config. SIPp's log and its message trace are kept under target/.
 */
final class CallPeers implements AutoCloseable {
	/**
	 * SERVER_NUMBER, SIP_USER and SIP_PASSWORD are passed to SIPp as scenario keys. Tests that
	 * pass a different number or password to sipInfo therefore make SIPp see a mismatch.
	 */
	static final String SERVER_NUMBER = "100";
	static final String SIP_NUMBER = "2001";
	static final String SIP_USER = "2001";
	static final String SIP_PASSWORD = "taxi2001";

	final int stunPort;
	final int sipPort;
	final File sipLog;
	private final StandIn stun;
	private final StandIn sip;

	CallPeers() throws IOException {
		// Each port comes from freeUdpPort, so the two peers and the SIPp media port each get a
		// separate port.
		stunPort = freeUdpPort();
		sipPort = freeUdpPort();
		// The log name includes the SIP port, so runs under target/ do not overwrite each other's
		// logs.
		sipLog = new File("target/sipp-" + sipPort + ".log").getAbsoluteFile();
		// The first argument is the output line that marks the peer as started, as with "started"
		// for SIPp below.
		stun = new StandIn("Total General servers", "turnserver", "-n", "--stun-only",
				"--listening-ip=127.0.0.1", "--listening-port=" + stunPort, "--no-cli", "--no-tls", "--no-dtls",
				"--log-file=stdout", "--simple-log", "--pidfile=" + new File("target/turnserver-" + stunPort + ".pid").getAbsolutePath());
		// SIPp reads tone.ulaw from its folder; "started" comes just before it binds, and the
		// app's REGISTER is sent again until it answers.
		sip = new StandIn("started", "bash", "-c", "cd stubs/sipp && echo started && exec sipp -sf uas.xml"
				+ " -i 127.0.0.1 -p " + sipPort + " -mi 127.0.0.1 -mp " + freeUdpPort()
				+ " -key user " + SIP_USER + " -key password " + SIP_PASSWORD + " -key number " + SERVER_NUMBER
				+ " -nostdin -trace_logs -log_file " + sipLog + " -trace_msg -message_file " + sipLog + ".msg");
	}

	/** The SIP account as the control centre hands it out, here at these peers. */
	SipInfo sipInfo(String serverNumber, String password) {
		// The number and password are parameters so that tests can ask for a number SIPp refuses
		// or a wrong password.
		return new SipInfo("127.0.0.1:" + sipPort, serverNumber, "127.0.0.1:" + stunPort, SIP_NUMBER, SIP_USER, password);
	}

	/** What SIPp's scenario has logged so far. */
	String sipLog() {
		try {
			// Both a log that SIPp has not created yet and a read error give "", so tests see no
			// traffic rather than an exception.
			return sipLog.exists() ? new String(Files.readAllBytes(sipLog.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			return "";
		}
	}

	static int freeUdpPort() throws IOException {
		// Binding to port 0 lets the system pick a free port, which is read and then released when
		// the socket closes.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Override
	public void close() {
		sip.close();
		stun.close();
	}
}
