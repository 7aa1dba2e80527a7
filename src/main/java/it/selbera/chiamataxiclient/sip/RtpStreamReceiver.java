/*
 * A thread that plays one call's received audio: each datagram from the shared socket is checked
 * by payloadOffset, its sequence number tracked to count losses through countPacket, its payload
 * decoded by G711 and scaled by the settings' ear gain, and the samples written to an AudioTrack
 * that run creates and releases. halt only takes effect after the next datagram or failed receive,
 * so closing the socket is what stops a silent stream.
 */
package it.selbera.chiamataxiclient.sip;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import it.selbera.chiamataxiclient.ApplicationChiamaTaxi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Plays the call's incoming RTP (G.711 u-law, payload 0) through an AudioTrack, with the ear gain
 * of the current speaker mode. Speaker mode and statistics are kept for the whole process.
 */
public class RtpStreamReceiver extends Thread {

	/** 0 speaker, 2 earpiece. */
	private static int speaker_mode = 2;
	/**
	 * Process-wide counters guarded by the class lock; only resetStatistics clears them between
	 * calls.
	 */
	private static long received;
	private static long lost;

	private final DatagramSocket socket;
	private final RtpStreamReceiverListener listener;
	private volatile boolean running = true;

	/**
	 * Reads from socket once started; halt(), and closing the socket, end it.
	 */
	public RtpStreamReceiver(DatagramSocket socket, RtpStreamReceiverListener listener) {
		super("RtpStreamReceiver");
		this.socket = socket;
		this.listener = listener;
	}

	@Override
	public void run() {
		// At least 3200 bytes, 1600 samples or 200 ms of 16-bit mono at 8000 Hz.
		int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		track.play();
		byte[] buffer = new byte[1500];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		// -1 until the first packet, which counts no loss.
		int expected = -1;
		while (running) {
			try {
				socket.receive(packet);
			} catch (IOException e) {
				break;
			}
			int offset = payloadOffset(buffer, packet.getLength());
			if (offset < 0)
				continue;
			int sequence = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
			// Differences are taken mod 65536: expected 10 and sequence 13 give 3 lost; sequence 9
			// gives 65535, a late packet; expected 65535 and sequence 0 give 1.
			int gap = expected < 0 ? 0 : (sequence - expected) & 0xFFFF;
			countPacket(gap);
			// Late or repeated packets are still played but do not move expected back.
			if (gap < 0x8000)
				expected = (sequence + 1) & 0xFFFF;
			// Read per packet, so a speaker or gain change applies at once.
			float gain = ApplicationChiamaTaxi.getSettings().getEarGain(getSpeakerMode() == 0);
			// One u-law byte per sample: a 172-byte packet with no CSRCs gives 160 samples.
			short[] samples = new short[packet.getLength() - offset];
			for (int i = 0; i < samples.length; i++)
				samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, G711.ulaw2linear(buffer[offset + i]) * gain));
			track.write(samples, 0, samples.length);
		}
		track.stop();
		track.release();
	}

	public void halt() {
		running = false;
	}

	/**
	 * Sets the speaker mode (0 speaker, 2 earpiece) and the phone's speakerphone with it.
	 */
	public void speaker(int mode) {
		setSpeakerMode(mode);
		AudioManager audio = (AudioManager) listener.getContext().getSystemService(Context.AUDIO_SERVICE);
		audio.setSpeakerphoneOn(mode == 0);
	}

	public static synchronized void setSpeakerMode(int mode) {
		speaker_mode = mode;
	}

	public static synchronized int getSpeakerMode() {
		return speaker_mode;
	}

	public static synchronized void resetStatistics() {
		received = 0;
		lost = 0;
	}

	public static synchronized String getStatisticsString() {
		return "received " + received + ", lost " + lost;
	}

	/**
	 * gap: packets missing before this one; a late or repeated packet gives a gap of 0x8000 or more
	 * and adds no loss.
	 */
	private static synchronized void countPacket(int gap) {
		received++;
		if (gap < 0x8000)
			lost += gap;
	}

	/**
	 * Where the u-law payload starts in an RTP packet (after the header and its CSRCs), or -1 when
	 * it is not RTP version 2 with payload type 0.
	 */
	static int payloadOffset(byte[] packet, int length) {
		if (length < 12 || (packet[0] & 0xC0) != 0x80 || (packet[1] & 0x7F) != 0)
			return -1;
		int offset = 12 + 4 * (packet[0] & 0x0F);
		return offset <= length ? offset : -1;
	}
}
