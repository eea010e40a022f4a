/*
 * Checks that AudioDecoder splits one recorded burst of back-to-back frames correctly. The frames
 * are encoded with AudioSender.encode and fed through a ShadowAudioRecord source. The decoder's
 * messages are collected on the main looper.
 */
package com.talnolix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void eachFrameOfABurstEndsAtItsOwnLength() throws Exception {
        byte[][] frames = { { 0, 3, 3 }, { 3, 2, 4, 12, 0, 21 }, { 2, 7, 0x12, 0x34, 0x4F } };
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            pcm.write(AudioSender.encode(frame));
        }
        short[] burst = new short[pcm.size() / 2];
        // encode writes little-endian 16-bit samples, so the bytes are read back into shorts in
        // the same order.
        ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(burst);
        int[] position = { 0 };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // After the burst, the source yields zeros, so the decoder hears silence
                    // rather than the burst again.
                    audioData[offset + i] = position[0] < burst.length ? burst[position[0]++] : 0;
                }
                // Every read is reported as full, whatever the size asked for.
                return size;
            }
        });
        List<byte[]> received = new ArrayList<>();
        AudioDecoder decoder = new AudioDecoder(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Only the first arg1 bytes of the message's array are taken, since the array can
                // be longer than the data.
                received.add(Arrays.copyOf((byte[]) message.obj, message.arg1));
            }
        });

        decoder.startRecording();
        // Runs on the test thread and returns before stopRecording; the messages it posts wait in
        // the main looper until the idle below.
        decoder.recordAndDecode();
        decoder.stopRecording();
        shadowOf(Looper.getMainLooper()).idle();

        byte[] data = received.get(0);
        assertEquals(3 + 3 + 6 + 5, data.length);
        assertArrayEquals(frames[1], Arrays.copyOfRange(data, 5, 11));
        // copyOfRange excludes its end, so these are positions 5 to 10 and 12 to 16, six and five
        // bytes, the lengths of frames[1] and frames[2], all within the first message.
        assertArrayEquals(frames[2], Arrays.copyOfRange(data, 12, 17));
    }
}
