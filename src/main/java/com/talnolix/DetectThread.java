/*
 * Detects the reader on a worker thread after a plug event. It raises music volume to its maximum,
 * waits 100 ms, runs detectDevice, records the outcome and posts message 0 to the ReaderHandler.
 */
package com.talnolix;

import android.media.AudioManager;

final class DetectThread extends Thread
{
	final HeadsetPlugListener listener;

	DetectThread(HeadsetPlugListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void run()
	{
		try
		{
			int max = listener.service.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			listener.service.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

		    Thread.sleep(100);
		    		    
		    int result = listener.service.detectDevice();

		    // available follows recognized, so commands pass checkState only after a zero result;
		    // an exception clears recognized but leaves available as it was.
		    listener.service.recognized = result == 0;
		    listener.service.available = listener.service.recognized;
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    listener.service.recognized = false;
		}

		listener.service.handler.sendEmptyMessage(0);
		
	}
	
}
