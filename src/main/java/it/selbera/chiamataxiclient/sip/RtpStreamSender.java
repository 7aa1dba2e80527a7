/*
 * A thread that reads 160-sample blocks from the microphone, scales them by the settings' mic
 * gain, encodes them with G711 into one reused RTP packet and sends it, paced by a 20 ms clock
 * rather than by the recorder. A read or send failure ends the loop and is reported once, after
 * the recorder is released.
 */
package it.selbera.chiamataxiclient.sip;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import it.selbera.chiamataxiclient.ApplicationChiamaTaxi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;

/**
 * Records the microphone through an AudioRecord and sends it, with the mic gain, as RTP (G.711
 * u-law, payload 0, 20 ms a packet) from the call's socket to the far end's media address.
 */
public class RtpStreamSender extends Thread {

	private static final int SAMPLES = 160;

	private final DatagramSocket socket;
	private final String host;
	private final int port;
	private final RtpStreamSenderListener listener;
	private volatile boolean running = true;

	public RtpStreamSender(DatagramSocket socket, String host, int port, RtpStreamSenderListener listener) {
		super("RtpStreamSender");
		this.socket = socket;
		this.host = host;
		this.port = port;
		this.listener = listener;
	}

	@Override
	public void run() {
		int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		record.startRecording();
		short[] samples = new short[SAMPLES];
		// 12 header bytes plus one u-law byte per sample.
		byte[] packet = new byte[12 + SAMPLES];
		int ssrc = new SecureRandom().nextInt();
		// Version 2 with no padding, extension or CSRCs; byte 1 gives marker 0 and payload type 0.
		packet[0] = (byte) 0x80;
		packet[1] = 0;
		packet[8] = (byte) (ssrc >> 24);
		packet[9] = (byte) (ssrc >> 16);
		packet[10] = (byte) (ssrc >> 8);
		packet[11] = (byte) ssrc;
		int sequence = 0;
		int timestamp = 0;
		long next = System.currentTimeMillis();
		boolean failed = false;
		try {
			InetAddress address = InetAddress.getByName(host);
			while (running) {
				int read = record.read(samples, 0, SAMPLES);
				if (read < 0) {
					failed = true;
					break;
				}
				int gain = ApplicationChiamaTaxi.getSettings().getMicGain();
				// Samples the recorder did not fill are sent as silence.
				for (int i = 0; i < SAMPLES; i++)
					packet[12 + i] = G711.linear2ulaw(i < read ? Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * gain)) : 0);
				packet[2] = (byte) (sequence >> 8);
				// Only the low 16 bits are written, so the sequence wraps from 65535 to 0.
				packet[3] = (byte) sequence;
				packet[4] = (byte) (timestamp >> 24);
				packet[5] = (byte) (timestamp >> 16);
				packet[6] = (byte) (timestamp >> 8);
				packet[7] = (byte) timestamp;
				socket.send(new DatagramPacket(packet, packet.length, address, port));
				sequence++;
				timestamp += SAMPLES;
				// One packet each 20 ms, whether or not the recorder blocks.
				next += 20;
				// When sending falls behind, no sleep happens until the schedule is caught up.
				long wait = next - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
			}
		} catch (IOException e) {
			// A send error after halt, such as the socket closed by the call's end, is not
			// reported.
			failed = running;
		} catch (InterruptedException e) {
		}
		record.stop();
		record.release();
		// Runs on this thread; an interrupt ends the loop without a report.
		if (failed)
			listener.onFailure();
	}

	public void halt() {
		running = false;
	}
}
