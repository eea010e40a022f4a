/*
 * Drives IvrJackReader against a JackReaderDevice whose field holds tags A and B, under
 * Robolectric. Blocking reader calls go through MainLoop.call, which runs them on a worker while
 * the test thread pumps the main looper that carries the reader's answers; await polls in the same
 * way. Each test connects first. The teardown waits for the service threads, unplugs, waits for
 * the disconnect and then closes the reader, so nothing from one test reaches the next.
 */
package com.pribezo.rfid;

import static com.talnolix.MainLoop.await;
import static com.talnolix.MainLoop.awaitServiceThreads;
import static com.talnolix.MainLoop.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnolix.audio.JackReaderDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IvrJackReaderTest {

    private static final String EPC_A = "E20000000000000000000001";
    private static final String EPC_B = "E20000000000000000000002";
    private static final Mask MASK_B = new Mask(EPC_B);
    private static final String ACCESS_B = "11223344";

    private final Context context = RuntimeEnvironment.getApplication();
    private final JackReaderDevice device = new JackReaderDevice(context, 0x01020304);
    private final JackReaderDevice.Tag tagA = new JackReaderDevice.Tag(EPC_A, "E2801160200000A1", "0000000000000000", "00000000", "00000000");
    /**
     * The kill and lock tests show that tag B's last two strings are its kill and access
     * passwords; the third is its user bank, four 16-bit words long.
     */
    private final JackReaderDevice.Tag tagB = new JackReaderDevice.Tag(EPC_B, "E2801160200000B2", "0000000000000000", "87654321", ACCESS_B);
    private final IvrJackReader reader = new IvrJackReader(context);
    private final List<String> found = new ArrayList<>();

    private void connect() throws InterruptedException {
        device.field.add(tagA);
        device.field.add(tagB);
        device.plugIn(true);
        // onConnect stores the id that getInfo returns, so a non-null answer means the reader on
        // the jack was recognized.
        await(() -> reader.getInfo(RFIDInfo.HARDWARE_VER) != null);
    }

    @After
    public void close() throws Exception {
        awaitServiceThreads();
        device.plugOut();
        await(() -> reader.getInfo(RFIDInfo.HARDWARE_VER) == null);
        reader.close();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void inventoryFiresTheCallbackForEachTag() throws Exception {
        connect();
        // The device was built with 0x01020304, which is 16909060 in decimal, and the reader
        // reports that id as its firmware version.
        assertEquals("16909060", reader.getInfo().get(RFIDInfo.FIRMWARE_VER));
        call(() -> {
            reader.inventory(found::add);
            return null;
        });
        assertTrue(reader.isRunning());
        await(() -> found.size() >= 2);
        assertEquals(Arrays.asList(EPC_A, EPC_B), found.subList(0, 2));
        // While the inventory runs, the service answers the read's commands with -3, which
        // succeeded turns into a ReaderException.
        assertThrows(ReaderException.class, () -> reader.read(Bank.USER, 0, 1));

        // stop clears the callback before the device has stopped, so isRunning is false at once
        // while the device's inventory ends only later.
        reader.stop();
        assertFalse(reader.isRunning());
        await(() -> !device.isInventoryOn());
    }

    @Test
    public void aMaskedInventoryFindsOnlyTheTagsOfTheMask() throws Exception {
        connect();
        call(() -> {
            reader.inventory(found::add, MASK_B);
            return null;
        });
        await(() -> found.size() >= 2);
        // The mask only filters the reported EPCs, and B comes back in successive reports, so the
        // first two finds are both B.
        assertEquals(Arrays.asList(EPC_B, EPC_B), found.subList(0, 2));
        reader.stop();
        await(() -> !device.isInventoryOn());
    }

    @Test
    public void readAndWriteWithTheDefaultMaskAndPassword() throws Exception {
        connect();
        assertTrue(call(() -> reader.write(Bank.USER, 1, "CAFE")).isSuccess());
        // The word pointer counts 16-bit words, so pointer 1 puts CAFE in bytes 2 and 3 of the
        // user bank; with no mask, tag A, first in the field, is the one written.
        assertEquals("0000CAFE00000000", tagA.bank(3));
        RFIDResult read = call(() -> reader.read(Bank.USER, 0, 2));
        assertTrue(read.isSuccess());
        assertEquals("0000CAFE", read.getData());
    }

    @Test
    public void readAndWriteWithAMaskAndAPassword() throws Exception {
        connect();
        assertTrue(call(() -> reader.write(Bank.USER, 0, "BEEF", MASK_B, ACCESS_B)).isSuccess());
        assertEquals("BEEF000000000000", tagB.bank(3));
        assertEquals("BEEF", call(() -> reader.read(Bank.USER, 0, 1, MASK_B, ACCESS_B)).getData());
        RFIDResult ids = call(() -> reader.read(MASK_B));
        assertArrayEquals(new String[] { "E2801160200000B2", EPC_B }, (String[]) ids.getData());

        // 30 is the start of neither EPC, so the selection fails; words 3 and 4 run past the end
        // of the four-word user bank, so that read fails as well.
        assertFalse(call(() -> reader.read(Bank.USER, 0, 1, new Mask("30"))).isSuccess());
        assertFalse(call(() -> reader.read(Bank.USER, 3, 2, MASK_B)).isSuccess());
    }

    @Test
    public void aLockedFieldRefusesAWriteWithoutThePassword() throws Exception {
        connect();
        // USER and LOCK have ordinals 4 and 2, the field and action codes that lockTag passes on.
        assertTrue(call(() -> reader.lock(LockFields.USER, LockType.LOCK, MASK_B, ACCESS_B)).isSuccess());
        RFIDResult refused = call(() -> reader.write(Bank.USER, 0, "BEEF", MASK_B));
        assertFalse(refused.isSuccess());
        assertEquals(1, refused.getError());
        assertEquals("0000000000000000", tagB.bank(3));

        // The overloads without a password argument then use this access password.
        reader.setAccessPwd(ACCESS_B);
        assertTrue(call(() -> reader.write(Bank.USER, 0, "BEEF", MASK_B)).isSuccess());
    }

    @Test
    public void killTakesTheTagOutOfTheField() throws Exception {
        connect();
        // 00000000 is not B's kill password, so the kill is refused; 87654321 is, so the next kill
        // succeeds.
        assertFalse(call(() -> reader.kill("00000000", MASK_B)).isSuccess());
        assertTrue(call(() -> reader.kill("87654321", MASK_B)).isSuccess());
        assertTrue(tagB.isKilled());
    }

    @Test
    public void noReaderOnTheJackThrows() {
        assertThrows(ReaderException.class, () -> reader.read(Bank.USER, 0, 1));
        // With nothing plugged in, the service answers -2, which succeeded turns into a
        // ReaderException, both for a read and for starting an inventory.
        assertThrows(ReaderException.class, () -> reader.inventory(found::add));
    }
}
