package com.talnolix.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * Plays commands to the reader as mono 16-bit PCM at 44100 Hz, in the line code that AudioDecoder
 * reads: a lead pulse, a header of two 1 bits, then each byte as a 0 start bit, eight data bits
 * least significant first and two 1 stop bits. Each bit is a positive pulse, short for 1 and long
 * for 0, followed by a short negative gap.
 */
public final class AudioSender {

    private static final int SAMPLE_RATE = 44100;
    /**
     * Widths are in samples at 44100 Hz. With the gap, a 1 takes 12 samples and a 0 takes 18.
     */
    private static final int ONE_WIDTH = 6;
    private static final int ZERO_WIDTH = 12;
    private static final int GAP_WIDTH = 6;
    private static final short LEVEL = 20000;

    private static AudioTrack track = null;

    /**
     * Counted from open(), to match the new track's playback head, which starts at 0.
     */
    private static int framesWritten = 0;

    public final static synchronized void open() {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
        framesWritten = 0;
    }

    /**
     * Plays the bytes and returns once the track's playback head has reached their end.
     */
    public final static synchronized void send(byte[] data) throws InterruptedException {
        byte[] pcm = encode(data);
        track.write(pcm, 0, pcm.length);
        // Two bytes per mono 16-bit frame.
        framesWritten += pcm.length / 2;
        while (track.getPlaybackHeadPosition() < framesWritten) {
            Thread.sleep(5L);
        }
    }

    public final static synchronized void close() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    /**
     * The bytes in the line code, as little-endian 16-bit samples.
     */
    static byte[] encode(byte[] data) {
        // For the single byte 0x00 this gives 36 samples of lead and header, then 18 for the start
        // bit, 144 for the data and 24 for the stop bits: 222 samples in all, which is 444 bytes.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        pulse(pcm, ONE_WIDTH);
        pulse(pcm, ONE_WIDTH);
        pulse(pcm, ONE_WIDTH);
        for (byte b : data) {
            pulse(pcm, ZERO_WIDTH);
            for (int i = 0; i < 8; i++) {
                // Least significant bit first, so 0x01 makes the first data pulse short.
                pulse(pcm, ((b >> i) & 1) == 1 ? ONE_WIDTH : ZERO_WIDTH);
            }
            pulse(pcm, ONE_WIDTH);
            pulse(pcm, ONE_WIDTH);
        }
        return pcm.toByteArray();
    }

    private static void pulse(ByteArrayOutputStream pcm, int width) {
        for (int i = 0; i < width + GAP_WIDTH; i++) {
            short sample = i < width ? LEVEL : (short) -LEVEL;
            // Low byte first. write keeps only the low 8 bits of each int.
            pcm.write(sample);
            pcm.write(sample >> 8);
        }
    }
}
