/*
 * Drives an audio-jack tag reader. Most public commands build a frame, send it with AudioSender,
 * then poll the shared response buffer in 10 ms steps until a reply with the expected code
 * arrives, retrying a few times. open must run first: it stores the context and adapter, creates
 * both handlers and the AudioManager, and registers the headset receiver whose listener runs
 * detection on plug and cancellation on unplug. Flags shared with those threads (available,
 * readingEpc, cancelled, detecting) gate the commands and end their loops early. The int commands
 * return a success value, -2 or -3 from checkState, -1 for an error reply, 1 when no attempt
 * matches, and 2 on an exception.
 */
package com.talnolix;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.talnolix.audio.AudioReceiver;
import com.talnolix.audio.AudioSender;

public class IvrJackService   {	

	/**
	 * Null until open; used for broadcasts and for registering and unregistering the receiver.
	 */
	private Context context = null;
	
	/**
	 * May be null; every callback site checks it first.
	 */
	IvrJackAdapter adapter = null;
	
    /**
     * True from a plug until ReaderHandler handles message 0; WaitThread spins on it from its own
     * thread, hence volatile.
     */
    volatile boolean detecting = false;
    
    /**
     * Set in open; DetectThread uses it to raise the music stream volume before probing.
     */
    AudioManager audioManager;
    
    /**
     * Outcome of the last detection, written by DetectThread and read by ReaderHandler for message
     * 0.
     */
    boolean recognized;

    /**
     * Four-byte id from the last successful version reply, passed to onConnect as a decimal
     * string.
     */
    int deviceId = 0;
    
    /**
     * ReaderHandler receives status messages 0 and 2 from the worker threads; responseHandler is
     * handed to AudioReceiver by startReader.
     */
    ReaderHandler handler = null;
    ServiceHandler responseHandler;
       
    /**
     * Reply bytes and their count; responseLength is volatile so the polling loops see counts
     * advanced on another thread. Each command zeroes it before polling, and successful paths zero
     * it again after reading.
     */
    volatile int responseLength = 0;
    byte[] response = new byte[256];
    
    /**
     * Set on unplug; every retry and poll loop tests it, so a pending command stops and returns 1.
     * Each command clears it on entry, and ReaderHandler clears it after reporting the unplug.
     */
    boolean cancelled = false;
    
	/**
	 * readingEpc is true while continuous reading is confirmed and makes checkState refuse with
	 * -3. epcRunning marks a start request; setting it ends any stopReadEPC loop. available is
	 * true only after a successful detection.
	 */
	boolean readingEpc = false;
	boolean epcRunning = false;
	boolean available = false;
	
	/**
	 * Text passed to onInventory when message 3 is handled; appendInventory extends it.
	 */
	String inventory;
	
    /**
     * Called on unplug and by close; clearing readingEpc lets checkState accept commands again.
     */
    final void resetEpc()
    {
    	readingEpc = false;
    	AudioReceiver.release();
    }	
    
    private void stopReadEPCAsync()
    {
    	// Runs stopReadEPC on its own thread, so the caller does not wait out its retries.
    	new StopReadThread(this).start();
    }
    
    // Maps the battery voltage reading to a charge percentage in steps of 5.
    private static byte voltageToPercent(byte[] response)
    {
        // Byte 3 counts hundreds and byte 4 the rest: bytes 3 and 90 give 390, which meets the 390
        // step and yields 65.
        int voltage = response[3] * 100 + response[4];
        byte battery;

        // Thresholds descend from 415 (100 percent) to 365 (5 percent); anything lower gives 0.
        if (voltage >= 415)
            battery = 100;
        else if (voltage >= 412)
            battery = 95;
        else if (voltage >= 407)
            battery = 90;
        else if (voltage >= 403)
        	battery = 85;
        else if (voltage >= 400)
            battery = 80;
        else if (voltage >= 397)
            battery = 75;
        else if (voltage >= 394)
            battery = 70;
        else if (voltage >= 390)
            battery = 65;
        else if (voltage >= 387)
            battery = 60;
        else if (voltage >= 385)
            battery = 55;
        else if (voltage >= 383)
            battery = 50;
        else if (voltage >= 381)
            battery = 45;
        else if (voltage >= 379)
            battery = 40;
        else if (voltage >= 377)
            battery = 35;
        else if (voltage >= 375)
            battery = 30;
        else if (voltage >= 373)
            battery = 25;
        else if (voltage >= 371)
            battery = 20;
        else if (voltage >= 369)
            battery = 15;
        else if (voltage >= 367)
            battery = 10;
        else if (voltage >= 365)
            battery = 5;
        else
            battery = 0;

        return battery;
    }

    // Checks the frame length and the checksum over the length byte and payload.
    static boolean isValidResponse(IvrJackService service, byte[] data, int length)
    {
        // data[1] is the payload count L, so a full frame holds L+4 bytes: byte 0, the count, the
        // code, L payload bytes and the checksum; L=4 needs 8.
        if (length < (data[1] & 0xff) + 4)
            return false;

        byte sum = 0;
        // The byte sum wraps and covers the count, code and payload; for L=3 it adds data[1] to
        // data[5] and compares with data[6].
        for (int i = 0; i < (data[1] & 0xff) + 2; i++)
            sum += data[i + 1];

        return sum == data[(data[1] & 0xff) + 3];
    }
    
    static void appendInventory(IvrJackService service, String text)
    {
    	service.inventory += text;
    }

    private void sendPauseBroadcast()
    {
    	// Same pause broadcast that open sends before opening the sender.
    	Intent i = new Intent();
    	i.setAction("com.android.music.musicservicecommand.pause");
    	i.putExtra("command", "pause");
    	context.sendBroadcast(i);
    }
	    
    void startReader()
    {
    	// Called on plug before detection, so replies can be captured by the time the first frame
    	// goes out.
    	AudioReceiver.start(responseHandler);
    }
    
    /// <summary>
    /// 检测设备
    /// </summary>
    /// <returns></returns>
    final int detectDevice()
    {
        // Returns 0 once a version reply has stored deviceId, 1 when three attempts bring no such
        // reply or cancelled stops them, and 2 on an exception.
        int result = 0;
        cancelled = false;

        try
        {
            // Outgoing frames are code, count, code+count, payload, then the payload's byte sum,
            // where count covers payload plus checksum; with no payload this gives 1, 0, 1.
            byte[] getVersion = { 0x01, 0x00, 0x01 };

            int retry = 3;
            while (retry-- > 0 && cancelled == false)
            {
                AudioReceiver.stop();

                AudioSender.send(getVersion);

                AudioReceiver.resume();

                // Zeroing the count makes the poll see only bytes that arrive after this send.
                responseLength = 0;

                // Polls up to 100 times 10 ms, about 1 s. It stops early when more than 7 bytes
                // are in, when cancelled, or when three or more bytes are in and byte 0 is not
                // 0x01.
                for (int i = 0; i < 100 && responseLength <= 7 && ((responseLength > 2 && response[0] == 0x01) || responseLength <= 2) && cancelled == false; i++)
                {
                    Thread.sleep(10);
                }

                // Accepts only count 4 with the echoed code 1, as 8 bytes.
                if (responseLength > 7 && response[0] == 0x01)
                {
                    if (response[1] == 0x04 && response[2] == 0x01)
                    {
                        // Big-endian with masks against sign extension: bytes 00 00 01 02 give
                        // 258.
                        int v0 = (response[3] << 24) & 0xff000000;
                        int v1 = (response[4] << 16) & 0x00ff0000;
                        int v2 = (response[5] << 8) & 0x0000ff00;
                        int v3 = response[6] & 0x000000ff;
                        deviceId = v0 + v1 + v2 + v3;

                        return result;
                    }
                }
            }

            // Reached after all three attempts fail or cancelled ends the loop.
            result = 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = 2;
        }

        return result;
    }

    private void registerHeadsetReceiver()
    {
    	// Performs the same registration that open does inline.
    	headsetReceiver = new HeadsetPlugReceiver();
    	headsetReceiver.setListener(new HeadsetPlugListener(this));
    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
    	
    	context.registerReceiver(headsetReceiver, filter);    	    	
    }    
    
    private int checkState()
    {
    	// Availability is tested first, so an unplugged reader gives -2 even while readingEpc is
    	// still set.
    	if(!available) return -2;
    	if(readingEpc) return -3;
    	
    	return 0;
    }
    
    /**
     * para needs at least two bytes: para[0] receives the battery percent and para[1] reply byte
     * 5. Returns 0 on success.
     */
    public int getBatteryBuzzer(byte[] para)
    {
    	int result = 0;
    	
    	int check = checkState();
    	if(check != 0) return check;
    	
        cancelled = false;

        try
        {
            byte[] command = { 0x02, 0x00, 0x02 };


            int retry = 3;
            while (retry-- > 0 && cancelled == false)
            {
                AudioReceiver.stop();

                AudioSender.send(command);

                AudioReceiver.resume();

                responseLength = 0;

                // Each attempt waits up to 200 times 10 ms, about 2 s, for more than 5 bytes.
                for (int i = 0; i < 200 && responseLength <= 5 && cancelled == false; i++)
                {
                    Thread.sleep(10);
                }

                // The reply must carry count 3 and code 2, so bytes 3 to 5 are the payload read
                // below.
                if (responseLength > 5 && response[0] == 0x01)
                {
                    if (response[1] == 0x03 && response[2] == 0x02)
                    {
                        para[0] = voltageToPercent(response);
                        para[1] = response[5];
                        responseLength = 0;

                        
                        return 0;
                    }
                }
            }

            result = 1;
        }
        catch (Exception e)
        {
            // The exception is dropped without logging; the caller sees only 2.
            result = 2;
        }

        return result;
    }
    
    /**
     * Returns 0 when the device answers, with the same reply shape as the battery query.
     */
    public int setBuzzer(boolean on)
    {
    	int result = 0;

    	int check = checkState();
    	if(check != 0) return check;

        cancelled = false;

        try
        {
            // One payload byte, and its checksum equals itself: on sends 2, 2, 4, 1, 1 and off
            // sends 2, 2, 4, 0, 0.
            byte[] command = new byte[5];
            command[0] = 2;
            command[1] = 2;
            command[2] = 4;

            if (on)
            {
                command[3] = 1;
                command[4] = 1;
            }
            else
            {
                command[3] = 0;
                command[4] = 0;
            }

            int retry = 3;
            while (retry-- > 0 && cancelled == false)
            {
                AudioReceiver.stop();

                AudioSender.send(command);

                AudioReceiver.resume();

                responseLength = 0;

                for (int i = 0; i < 200 && responseLength <= 5 && cancelled == false; i++)
                {
                    Thread.sleep(10);
                }

                if (responseLength > 5 && response[0] == 0x01)
                {
                    if (response[1] == 0x03 && response[2] == 0x02)
                    {
                        return 0;
                    }
                }
            }

            result = 1;
        }
        catch (Exception e)
        {
            result = 2;
        }

        return result;
    }    

    /**
     * Only availability is checked, so a call during continuous reading is not refused with -3.
     */
    public int readEPC(boolean continuous)
    {
    	int result = 0;

    	if(!available)
    	{
            return -2;
    	}

        cancelled = false;

        try
        {
            // Sends nothing here: it clears readingEpc, starts the stop frames on another thread
            // and returns 0 at once.
            if (continuous == false)
            {
                readingEpc = false;
                
                new StopReadThread(this).start();
            }
            else
            {
            	// Set before sending so a stopReadEPC loop still running ends instead of undoing
            	// this start.
            	epcRunning = true;
                // One-byte payload 1 with checksum 1; stopReadEPC sends the same frame with 0.
                byte[] command = { 0x03, 0x02, 0x05, 0x01, 0x01 };

                int retry = 3;
                while (retry-- > 0 && cancelled == false)
                {
                    AudioReceiver.stop();

                    AudioSender.send(command);

                    AudioReceiver.resume();

                    responseLength = 0;

                    // Waits for 4 bytes, or for 6 when the count byte is 2, because a two-byte
                    // error reply is longer than the empty acknowledgement.
                    for (int i = 0; i < 200 && (responseLength <= 3 || (response[1] == 0x02 && responseLength <= 5)) && cancelled == false; i++)
                    {
                        Thread.sleep(10);
                    }

                    if (responseLength > 3)
                    {
                        // An acknowledgement with count 0 and code 3 confirms reading; readingEpc
                        // then makes checkState refuse other commands with -3.
                        if (response[0] == 0x01 && response[1] == 0x00 && response[2] == 0x03)
                        {
                            responseLength = 0;
                            readingEpc = true;
                            return result;
                        }
                        else
                        if (responseLength > 5 && response[0] == 0x01 && response[1] == 0x02 && response[2] == 0x02)
                        {
                            // A reply with count 2 and code 2 is reported as -1; the same shape is
                            // treated this way by every tag command below.
                            result = -1;
                            responseLength = 0;
                            return result;
                        }
                    }
                }
                
                result = 1;
            }
        }
        catch (Exception e)
        {
            result = 2;
        }

        return result;
    }
    
    public void stopReadEPC()
    {
    	// Clearing epcRunning first lets a later readEPC end this loop by setting it again.
    	epcRunning = false;

        try
        {
            byte[] command = { 0x03, 0x02, 0x05, 0x00, 0x00 };

            // Up to 10 attempts of at most 20 polls, about 200 ms each. It returns nothing, so the
            // caller cannot tell whether an acknowledgement came; exceptions are only printed.
            int retry = 10;
            while (retry-- > 0 && cancelled == false && epcRunning == false)
            {
                AudioReceiver.stop();

                AudioSender.send(command);

                AudioReceiver.resume();

                responseLength = 0;

                for (int i = 0; i < 20 && (responseLength <= 3 || (response[1] == 0x02 && responseLength <= 5)) && cancelled == false && epcRunning == false; i++)
                {
                    Thread.sleep(10);
                }

                // Same acknowledgement shape as the start frame, count 0 and code 3.
                if (responseLength > 3 && response[0] == 0x01 && response[1] == 0x00 && response[2] == 0x03)
                {
                    return;
                }
            }            
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }    
    }

    /**
     * bank must hold at least 4 bytes; data may have any length. Returns the reply's 16-bit
     * status, which may be nonzero.
     */
    public int selectTag(byte[] bank, byte[] data)
    {
    	int result = 1;
    	
    	int check = checkState();
    	if(check != 0) return check;

        cancelled = false;

        try
        {
            int length = data.length;
            // Three header bytes, four bank bytes, the data, then one checksum byte.
            byte[] command = new byte[length + 8];
            command[0] = 21;
            command[1] = (byte)(length + 5);
            command[2] = (byte)(command[1] + 21);

            // Checksum over bank and data: bank 1, 0, 0, 0 with data 0x12, 0x34 gives 0x47, in a
            // 10-byte frame with count 7 and third byte 28.
            byte sum = 0;
            for (int i = 0; i < 4; i++)
            {
                command[i + 3] = bank[i];
                sum += bank[i];
            }

            for (int i = 0; i < length; i++)
            {
                command[i + 7] = data[i];
                sum += data[i];
            }

            command[length + 7] = sum;

            int retry = 3;
            while (retry-- > 0 && cancelled == false)
            {
                AudioReceiver.stop();

                AudioSender.send(command);

                AudioReceiver.resume();

                responseLength = 0;

                for (int i = 0; i < 200 && responseLength <= 5 && cancelled == false; i++)
                {
                    Thread.sleep(10);
                }

                if (responseLength > 5)
                {
                    // Status is bytes 3 and 4, big-endian: 0x01 0x02 gives 258, and 0 0 gives 0.
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 21)
                    {
                        int hi = (response[3] << 8) & 0x0000ff00;
                        int lo = response[4] & 0x000000ff;
                        result = hi + lo;
                        responseLength = 0;
                        return result;
                    }
                    else
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 0x02)
                    {
                        result = -1;
                        responseLength = 0;
                        return result;
                    }
                }
            }
            
            result = 1;
        }
        catch (Exception e)
        {
            result = 2;
        }

        return result;
    }

    /**
     * The length argument is only sent; data must hold count minus 2 bytes of the reply. Returns
     * the reply's status.
     */
    public int readTag(byte bank, byte addr, byte length, byte[] data)
    {
    	int result = 1;
    	
    	int check = checkState();
    	if(check != 0) return check;

        cancelled = false;

        try
        {
            byte[] command = new byte[7];
            command[0] = 7;
            command[1] = 4;
            command[2] = 11;
            command[3] = bank;
            command[4] = addr;
            command[5] = length;
            // Checksum is bank+addr+length, wrapping in a byte: 1, 2 and 4 give 7.
            command[6] = (byte)(command[3] + command[4]);
            command[6] += command[5];

            int retry = 3;
            while (retry-- > 0 && cancelled == false)
            {
                AudioReceiver.stop();

                AudioSender.send(command);

                AudioReceiver.resume();

                responseLength = 0;

                for (int i = 0; i < 200 && responseLength <= 5 && cancelled == false; i++)
                {
                    Thread.sleep(10);
                }

                if (responseLength > 5)
                {
                    // Any nonzero count with code 7 is accepted. After two status bytes, count
                    // minus 2 data bytes follow from byte 5: count 10 copies response[5..12] into
                    // data[0..7].
                    if (response[0] == 0x01 && (response[1] & 0xff) > 0 && response[2] == 7)
                    {
                        int hi = (response[3] << 8) & 0x0000ff00;
                        int lo = response[4] & 0x000000ff;
                        result = hi + lo;
                        int len = response[1] & 0xff;

                        for (int i = 0; i < len - 2; i++)
                        {
                            data[i] = response[i + 5];
                        }
                        responseLength = 0;
                        return result;
                    }
                    else
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 0x02)
                    {
                        result = -1;
                        responseLength = 0;
                        return result;
                    }
                }
            }
            
            result = 1;
        }
        catch (Exception e)
        {
            result = 2;
        }

        return result;
    }

    /**
     * length is sent as given, separately from data.length; the frame count is data.length plus 4.
     */
    public int writeTag(byte bank, byte addr, byte length, byte[] data)
    {
    	int result = 1;
    	
    	int check = checkState();
    	if(check != 0) return check;

        cancelled = false;

        try
        {
            int dataLength = data.length;
            byte[] command = new byte[dataLength + 7];
            command[0] = 5;
            command[1] = (byte)(dataLength + 4);
            command[2] = (byte)(command[1] + 5);
            command[3] = bank;
            command[4] = addr;
            command[5] = length;

            // Checksum starts with bank, addr and length and then adds every data byte, all
            // wrapping in a byte.
            byte sum = (byte)(command[3] + command[4]);
            sum += command[5];

            for (int i = 0; i < dataLength; i++)
            {
                command[i + 6] = data[i];
                sum += data[i];
            }

            command[dataLength + 6] = sum;

            int retry = 3;
            while (retry-- > 0 && cancelled == false)
            {
                AudioReceiver.stop();

                AudioSender.send(command);

                AudioReceiver.resume();

                responseLength = 0;

                for (int i = 0; i < 200 && responseLength <= 5 && cancelled == false; i++)
                {
                    Thread.sleep(10);
                }

                if (responseLength > 5)
                {
                    // Success needs count 2 with the echoed code 5; status comes from bytes 3 and
                    // 4 as in selectTag.
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 5)
                    {
                        int hi = (response[3] << 8) & 0x0000ff00;
                        int lo = response[4] & 0x000000ff;
                        result = hi + lo;
                        responseLength = 0;
                        return result;
                    }
                    else
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 0x02)
                    {
                        result = -1;
                        responseLength = 0;
                        return result;
                    }
                }
            }
            
            result = 1;
        }
        catch (Exception e)
        {
            result = 2;
        }

        return result;
    }

    /**
     * bank needs at least 4 bytes; the 10-byte frame carries those bytes, addr and action, then a
     * checksum.
     */
    public int lockTag(byte[] bank, byte addr, byte action)
    {
    	int result = 1;
    	
    	int check = checkState();
    	if(check != 0) return check;

        cancelled = false;

        try
        {
            byte[] command = new byte[10];
            command[0] = 9;
            command[1] = 7;
            command[2] = 16;

            for (int i = 0; i < 4; i++)
            {
                command[i + 3] = bank[i];
            }

            command[7] = addr;
            command[8] = action;

            byte sum = 0;
            // Sums command bytes 3 to 8: the four bank bytes, addr and action.
            for (int i = 0; i < 6; i++)
            {
                sum += command[i + 3];
            }

            command[9] = sum;

            int retry = 3;
            while (retry-- > 0 && cancelled == false)
            {
                AudioReceiver.stop();

                AudioSender.send(command);

                AudioReceiver.resume();

                responseLength = 0;

                for (int i = 0; i < 200 && responseLength <= 5 && cancelled == false; i++)
                {
                    Thread.sleep(10);
                }

                if (responseLength > 5)
                {
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 9)
                    {
                        int hi = (response[3] << 8) & 0x0000ff00;
                        int lo = response[4] & 0x000000ff;
                        result = hi + lo;
                        responseLength = 0;
                        return result;
                    }
                    else
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 0x02)
                    {
                        result = -1;
                        responseLength = 0;
                        return result;
                    }
                }
            }
            
            result = 1;
        }
        catch (Exception e)
        {
            result = 2;
        }

        return result;
    }
    
    /**
     * bank needs at least 4 bytes. TID receives up to 8 bytes; EPC needs room for one length byte
     * plus the remaining reply bytes. Both are filled only when the status is 0.
     */
    public int readEPCTID(byte[] bank, byte[] TID, byte[] EPC)
    {
    	int result = 1;
    	
    	int check = checkState();
    	if(check != 0) return check;

        cancelled = false;

        try
        {
            byte[] command = new byte[8];
            command[0] = 23;
            command[1] = 5;
            command[2] = 28;

            byte sum = 0;
            for (int i = 0; i < 4; i++)
            {
                command[i + 3] = bank[i];
                sum += command[i + 3];
            }
            command[7] = sum;

            int retry = 3;
            while (retry-- > 0 && cancelled == false)
            {
                AudioReceiver.stop();

                AudioSender.send(command);

                AudioReceiver.resume();

                responseLength = 0;

                for (int i = 0; i < 200 && responseLength <= 5 && cancelled == false; i++)
                {
                    Thread.sleep(10);
                }

                if (responseLength > 5)
                {
                    if (response[0] == 0x01 && (response[1] & 0xff) > 0 && response[2] == 23)
                    {
                        int hi = (response[3] << 8) & 0x0000ff00;
                        int lo = response[4] & 0x000000ff;
                        result = hi + lo;
                        int len = response[1] & 0xff;
                        len -= 2;
                        // Reply data starts at byte 5, after the two status bytes, and len counts
                        // it.
                        byte begin = 5;

                        if (result == 0)
                        {
                            // The first 8 bytes go to TID, the rest to EPC after a leading length byte.
                            int i = 0;
                            for (i = 0; i < len && i < 8; i++)
                            {
                                TID[i] = response[i + begin];
                            }

                            if (len > 8)
                            {
                                EPC[0] = (byte)(len - 8);
                            }

                            // With count 22, len is 20: TID gets response[5..12], EPC[0] is 12,
                            // and EPC[1..12] get response[13..24].
                            for (; i < len; i++)
                            {
                                EPC[i - 7] = response[i + begin];
                            }
                        }
                        responseLength = 0;
                        return result;
                    }
                    else
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 0x02)
                    {
                        result = -1;
                        responseLength = 0;
                        return result;
                    }
                }
            }
            result = 1;
        }
        catch (Exception e)
        {
            result = 2;
        }

        return result;    	
    	
    }

    /**
     * password needs at least 4 bytes, which are also summed into the checksum.
     */
    public int killTag(byte[] password)
    {
    	int result = 1;
    	
    	int check = checkState();
    	if(check != 0) return check;

        cancelled = false;

        try
        {
            byte[] command = new byte[8];
            command[0] = 19;
            command[1] = 5;
            command[2] = 24;

            byte sum = 0;
            for (int i = 0; i < 4; i++)
            {
                command[i + 3] = password[i];
                sum += command[i + 3];
            }
            command[7] = sum;

            int retry = 3;
            while (retry-- > 0 && cancelled == false)
            {
                AudioReceiver.stop();
                AudioSender.send(command);
                AudioReceiver.resume();

                responseLength = 0;

                for (int i = 0; i < 200 && responseLength <= 5 && cancelled == false; i++)
                {
                    Thread.sleep(10);
                }

                if (responseLength > 5)
                {
                    // Success needs count 2 with the echoed code 19; status comes from bytes 3 and
                    // 4.
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 19)
                    {
                        int hi = (response[3] << 8) & 0x0000ff00;
                        int lo = response[4] & 0x000000ff;
                        result = hi + lo;
                        responseLength = 0;
                        return result;
                    }
                    else
                    if (response[0] == 0x01 && response[1] == 0x02 && response[2] == 0x02)
                    {
                        result = -1;
                        responseLength = 0;
                        return result;
                    }
                }
            }
            result = 1;
        }
        catch (Exception e)
        {
            result = 2;
        }

        return result;
    }    

    public void open(Context context, IvrJackAdapter adapter)
    {
    	// Must run before any command, because they depend on the handlers, the audio manager and
    	// the detection it triggers.
    	this.context = context;
    	this.adapter = adapter;
    	
    	Intent i = new Intent();
    	i.setAction("com.android.music.musicservicecommand.pause");
    	i.putExtra("command", "pause");
    	context.sendBroadcast(i);    	
    	
    	AudioSender.open();

        // Both handlers are created with the no-argument Handler constructor, so they bind to the
        // Looper of the thread calling open.
        responseHandler = new ServiceHandler(this, this);
        handler = new ReaderHandler(this, this);

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);    
        
		headsetReceiver = new HeadsetPlugReceiver();
        headsetReceiver.setListener(new HeadsetPlugListener(this));
    	
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
    	
    	// ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state may be delivered
    	// right after registering.
    	context.registerReceiver(headsetReceiver, filter);    
        
    }
    
    /**
     * Null until open, so close skips unregistering if open never ran.
     */
    private HeadsetPlugReceiver headsetReceiver;
    
    public void close()
    {
        // stopReadEPC runs on the calling thread here, so close can block for up to about 2 s of
        // retries.
        if(readingEpc) stopReadEPC();    
        
        resetEpc();

        AudioSender.close();
        
        if(headsetReceiver!= null && context != null) context.unregisterReceiver(headsetReceiver);    
    }
}
