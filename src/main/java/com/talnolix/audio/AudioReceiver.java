/*
 * Drives a single AudioDecoder on a background thread through static fields. start builds the
 * decoder, launches DecodeTask and blocks until decodeLoop sets running, then waits 300 ms more.
 * stop and resume only toggle the decoder's recording flag, so the microphone stays open. release
 * ends the loop, joins the thread and only then releases the recorder.
 */
package com.talnolix.audio;

import android.os.Handler;

public final class AudioReceiver {

    private static Thread worker = null;

    static AudioDecoder decoder = null;

    static volatile boolean running = false;

    public final static void stop() {
        if (decoder != null) {
            decoder.setRecording(false);
        }
    }

    public final static void start(Handler handler) {
        decoder = new AudioDecoder(handler);
        worker = new Thread(new DecodeTask());
        worker.start();

        while (!running) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public final static void resume() {
        if (decoder != null) {
            decoder.setRecording(true);
        }
    }

    public final static void release() {
        try {
            running = false;
            if (decoder != null) {
                decoder.setRecording(false);
            }
            if (worker != null && worker.isAlive()) {
                // Joining first lets recordAndDecode leave its read before stopRecording releases
                // the recorder.
                worker.join();
            }
            if (decoder != null) {
                decoder.stopRecording();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    static void decodeLoop() {
        running = true;
        decoder.startRecording();
        // While recording is off this polls every 50 ms. Each recordAndDecode call handles at most
        // one burst.
        while (running) {
            if (!decoder.isRecording()) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            decoder.recordAndDecode();
        }
    }

}
