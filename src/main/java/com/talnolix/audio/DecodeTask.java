/*
 * Runnable that runs AudioReceiver.decodeLoop on the worker thread.
 */
package com.talnolix.audio;

final class DecodeTask implements Runnable {

        public final void run() {
            AudioReceiver.decodeLoop();
        }

}
