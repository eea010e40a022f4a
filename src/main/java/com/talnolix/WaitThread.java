/*
 * Polls every 100 ms until detection ends, then posts message 2, so the unplug report follows any
 * pending detection result.
 */
package com.talnolix;

final class WaitThread extends Thread
{

	final HeadsetPlugListener listener;
	
	WaitThread(HeadsetPlugListener listener)
	{		
		this.listener = listener;
	}
	
	@Override
	public final void run()
	{
    	while(this.listener.service.detecting)
    	{
    		try
    		{
    			Thread.sleep(100);
    		}
    		catch(InterruptedException ie)
    		{
    		}
    	}
	    	
        this.listener.service.handler.sendEmptyMessage(2);
	}
}
