package com.talnolix.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the UHF reader on the headset jack, a device that tests cannot have, built on
 * Robolectric's audio shadows. It hears what AudioSender plays, decodes the command, acts on its
 * own state (id, battery, buzzer, the tags in its field) and answers in the same line code through
 * what AudioRecord reads, at a microphone's pace: 640 samples about every 14.5 ms, silence when it
 * has nothing to say. As a reader does once it has heard a command, it starts each answer after a
 * turnaround of two blocks of silence, so none is lost while the command still plays. During an
 * inventory it reports the tags in its field every few blocks.
 */
public final class JackReaderDevice
        implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {

    /** The tag status for an access that the tag refuses: a locked field or a wrong password. */
    public static final int ACCESS_DENIED = 0x0004;

    /** Error codes of the error reply. */
    static final int BAD_COMMAND = 1, NO_TAG = 2, OVERRUN = 3;

    private static final int SAMPLE_RATE = 44100;
    private static final int BLOCK = 640;
    private static final int TURNAROUND_BLOCKS = 2;
    private static final int SILENT_BLOCKS = 6;
    private static final int REPORT_BLOCKS = 10;

    private final Context context;
    private final int id;

    public volatile int volts = 4, hundredths = 12;
    public volatile boolean buzzer;
    public final List<Tag> field = new ArrayList<>();

    private boolean plugged, answering, inventory;
    private byte[] selection = new byte[0];
    private byte[] accessPassword = new byte[4];
    private short[] pending = new short[0];
    private int position, quietBlocks;

    /** A Gen2 tag: its four banks, reserved holding the kill then the access password. */
    public static final class Tag {
        final byte[][] banks;
        /** The lock action of each lock field: kill and access password, EPC, TID, user. */
        final int[] locks = new int[5];
        boolean killed;

        public Tag(String epc, String tid, String user, String killPassword, String accessPassword) {
            banks = new byte[][] { bytes(killPassword + accessPassword), bytes(epc), bytes(tid), bytes(user) };
        }

        public String bank(int bank) {
            StringBuilder hex = new StringBuilder();
            for (byte b : banks[bank]) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }

        public boolean isKilled() {
            return killed;
        }

        boolean securedBy(byte[] password) {
            byte[] own = Arrays.copyOfRange(banks[0], 4, 8);
            return Arrays.equals(own, new byte[4]) || Arrays.equals(own, password);
        }

        /** Gen2: writable (passwords also readable) when unlocked, or locked and secured. */
        boolean allows(int field, byte[] password) {
            return locks[field] < 2 || (locks[field] == 2 && securedBy(password));
        }
    }

    public JackReaderDevice(Context context, int id) {
        this.context = context;
        this.id = id;
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
    }

    public void plugIn(boolean answering) {
        synchronized (this) {
            plugged = true;
            this.answering = answering;
        }
        broadcast(1);
    }

    public void plugOut() {
        synchronized (this) {
            plugged = false;
            inventory = false;
            pending = new short[0];
        }
        broadcast(0);
    }

    public synchronized boolean isInventoryOn() {
        return inventory;
    }

    private void broadcast(int state) {
        context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
        if (!plugged || !answering) {
            return;
        }
        short[] samples = new short[audioData.length / 2];
        ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // each positive pulse is a bit, short for 1 and long for 0
        List<Boolean> bits = new ArrayList<>();
        int width = 0;
        for (int i = 0; i <= samples.length; i++) {
            if (i < samples.length && samples[i] > 0) {
                width++;
            } else if (width > 0) {
                bits.add(width <= 9);
                width = 0;
            }
        }
        // lead pulse, two header bits, then 0, eight data bits and 1 1 for each byte
        byte[] frame = new byte[Math.max(0, bits.size() - 3) / 11];
        boolean framed = bits.size() == 3 + 11 * frame.length && bits.get(1) && bits.get(2);
        for (int n = 0; n < frame.length; n++) {
            int at = 3 + 11 * n;
            framed &= !bits.get(at) && bits.get(at + 9) && bits.get(at + 10);
            for (int i = 0; i < 8; i++) {
                frame[n] |= (bits.get(at + 1 + i) ? 1 : 0) << i;
            }
        }
        queue(framed ? answer(frame) : error(BAD_COMMAND));
    }

    /** [cmd][len][cmd+len], then when len > 0 len-1 payload bytes and their sum. */
    private byte[] answer(byte[] f) {
        int len = f.length < 3 ? -1 : f[1] & 0xff;
        if (len < 0 || (byte) (f[0] + f[1]) != f[2] || f.length != (len == 0 ? 3 : 3 + len)) {
            return error(BAD_COMMAND);
        }
        byte[] p = len == 0 ? new byte[0] : Arrays.copyOfRange(f, 3, f.length - 1);
        if (len > 0 && sum(p) != f[f.length - 1]) {
            return error(BAD_COMMAND);
        }
        switch (f[0]) {
            case 0x01:
                return reply(0x01, new byte[] { (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id });
            case 0x02:
                if (p.length == 1) {
                    buzzer = p[0] != 0;
                }
                return reply(0x02, new byte[] { (byte) volts, (byte) hundredths, (byte) (buzzer ? 1 : 0) });
            case 0x03:
                inventory = p.length == 1 && p[0] == 1;
                quietBlocks = 0;
                return reply(0x03, new byte[0]);
            case 0x15:
                accessPassword = Arrays.copyOf(p, 4);
                selection = Arrays.copyOfRange(p, 4, p.length);
                return selected() == null ? error(NO_TAG) : status(0x15, 0);
            case 0x07:
                return read(selected(), p[0], p[1] & 0xff, p[2] & 0xff);
            case 0x05:
                return write(selected(), p[0], p[1] & 0xff, p[2] & 0xff, Arrays.copyOfRange(p, 3, p.length));
            case 0x09:
                return lock(selected(), Arrays.copyOf(p, 4), p[4], p[5]);
            case 0x17: {
                Tag tag = selected();
                if (tag == null) {
                    return error(NO_TAG);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0);
                out.write(0);
                out.write(tag.banks[2], 0, 8);
                out.write(tag.banks[1], 0, tag.banks[1].length);
                return reply(0x17, out.toByteArray());
            }
            case 0x13: {
                Tag tag = selected();
                if (tag == null) {
                    return error(NO_TAG);
                }
                byte[] kill = Arrays.copyOf(tag.banks[0], 4);
                boolean right = !Arrays.equals(kill, new byte[4]) && Arrays.equals(kill, p);
                tag.killed = right;
                return status(0x13, right ? 0 : ACCESS_DENIED);
            }
            default:
                return error(BAD_COMMAND);
        }
    }

    /** The first live tag whose EPC starts with the selection. */
    private Tag selected() {
        for (Tag tag : field) {
            if (!tag.killed && tag.banks[1].length >= selection.length
                    && Arrays.equals(Arrays.copyOf(tag.banks[1], selection.length), selection)) {
                return tag;
            }
        }
        return null;
    }

    /** The lock fields that words [addr, addr + len) of a bank lie in. */
    private static List<Integer> fields(int bank, int addr, int len) {
        List<Integer> fields = new ArrayList<>();
        if (bank != 0) {
            fields.add(bank + 1);
        } else {
            for (int field = 0; field < 2; field++) {
                if (addr < 2 * field + 2 && addr + len > 2 * field) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private byte[] read(Tag tag, int bank, int addr, int len) {
        if (tag == null) {
            return error(NO_TAG);
        }
        if (bank < 0 || bank > 3 || 2 * (addr + len) > tag.banks[bank].length) {
            return error(OVERRUN);
        }
        if (bank == 0) {
            for (int field : fields(bank, addr, len)) {
                if (!tag.allows(field, accessPassword)) {
                    return status(0x07, ACCESS_DENIED);
                }
            }
        }
        byte[] data = new byte[2 + 2 * len];
        System.arraycopy(tag.banks[bank], 2 * addr, data, 2, 2 * len);
        return reply(0x07, data);
    }

    private byte[] write(Tag tag, int bank, int addr, int len, byte[] data) {
        if (tag == null) {
            return error(NO_TAG);
        }
        if (bank < 0 || bank > 3 || data.length != 2 * len || 2 * (addr + len) > tag.banks[bank].length) {
            return error(OVERRUN);
        }
        for (int field : fields(bank, addr, len)) {
            if (!tag.allows(field, accessPassword)) {
                return status(0x05, ACCESS_DENIED);
            }
        }
        System.arraycopy(data, 0, tag.banks[bank], 2 * addr, data.length);
        return status(0x05, 0);
    }

    private byte[] lock(Tag tag, byte[] password, int field, int action) {
        if (tag == null) {
            return error(NO_TAG);
        }
        if (field < 0 || field > 4 || action < 0 || action > 3) {
            return error(BAD_COMMAND);
        }
        // only a secured tag locks, and a permanent lock action is final
        if (!tag.securedBy(password) || tag.locks[field] % 2 == 1) {
            return status(0x09, ACCESS_DENIED);
        }
        tag.locks[field] = action;
        return status(0x09, 0);
    }

    /** An inventory report: the count, then for each tag its EPC's length, the EPC and its sum. */
    private byte[] report() {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        int count = 0;
        for (Tag tag : field) {
            byte[] epc = tag.banks[1];
            if (!tag.killed && tags.size() + epc.length + 2 + 5 <= 256) {
                tags.write(epc.length);
                tags.write(epc, 0, epc.length);
                tags.write(sum(epc));
                count++;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(count);
        out.write(tags.toByteArray(), 0, tags.size());
        return count == 0 ? null : reply(0x03, out.toByteArray());
    }

    private static byte[] status(int cmd, int status) {
        return reply(cmd, new byte[] { (byte) (status >> 8), (byte) status });
    }

    private static byte[] error(int code) {
        return status(0x02, code);
    }

    /** [len][cmd][payload][sum of len, cmd and payload]. */
    private static byte[] reply(int cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) payload.length;
        frame[1] = (byte) cmd;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        frame[frame.length - 1] = sum(Arrays.copyOf(frame, frame.length - 1));
        return frame;
    }

    private static byte sum(byte[] data) {
        byte sum = 0;
        for (byte b : data) {
            sum += b;
        }
        return sum;
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Replaces what is still to be heard with a turnaround, the frame in whole blocks, then silence. */
    private void queue(byte[] frame) {
        if (frame == null) {
            return;
        }
        byte[] pcm = AudioSender.encode(frame);
        int blocks = TURNAROUND_BLOCKS + (pcm.length / 2 + BLOCK - 1) / BLOCK + SILENT_BLOCKS;
        pending = new short[blocks * BLOCK];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                .get(pending, TURNAROUND_BLOCKS * BLOCK, pcm.length / 2);
        position = 0;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        try {
            TimeUnit.NANOSECONDS.sleep(sizeInShorts * 1_000_000_000L / SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        synchronized (this) {
            if (position >= pending.length && inventory && ++quietBlocks >= REPORT_BLOCKS) {
                quietBlocks = 0;
                queue(report());
            }
            for (int i = 0; i < sizeInShorts; i++) {
                audioData[offsetInShorts + i] = position < pending.length ? pending[position++] : 0;
            }
        }
        return sizeInShorts;
    }
}
