/*
 * Converts between 16-bit linear PCM and 8-bit G.711 u-law, encoding microphone samples for
 * RtpStreamSender and decoding received ones for RtpStreamReceiver.
 */
package it.selbera.chiamataxiclient.sip;

/**
 * G.711 u-law: 16-bit linear samples to 8-bit codes and back.
 */
class G711 {

	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	static byte linear2ulaw(int sample) {
		int sign = (sample >> 8) & 0x80;
		if (sign != 0)
			sample = -sample;
		if (sample > CLIP)
			sample = CLIP;
		sample += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	static short ulaw2linear(byte code) {
		int u = ~code & 0xFF;
		int exponent = (u >> 4) & 0x07;
		// Parsed as (mantissa * 8 + BIAS) shifted by exponent, then minus BIAS: code 0xFF decodes
		// to 0.
		int sample = (((u & 0x0F) << 3) + BIAS << exponent) - BIAS;
		return (short) ((u & 0x80) != 0 ? -sample : sample);
	}
}
