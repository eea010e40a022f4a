/*
 * Reacts to headset plug changes. On plug it starts detection on a DetectThread; on unplug it
 * clears the reading flags, sets cancelled so running command loops end, and hands the unplug
 * report to a WaitThread.
 */
package com.talnolix;

final class HeadsetPlugListener implements StateListener
{
	final IvrJackService service;
	
	HeadsetPlugListener(IvrJackService service)
	{
		this.service = service;
	}
	
	@Override
	public final void onStateChanged(boolean plugged)
	{
		if(plugged)
		{
	        service.startReader();

            if (service.adapter != null)
            {            	
            	service.adapter.onStatusChange(IvrJackStatus.ijsDetecting);	
            }
            
            // detecting is set before the thread starts, so a WaitThread from a quick unplug waits
            // until this detection has been reported.
            service.detecting = true;
    		new DetectThread(this).start();
		}
		else
		{
			service.available = false;
	    	service.readingEpc = false;    	
	    	service.epcRunning = false;
	
	    	service.cancelled = true; 	
	    	
	    	service.resetEpc();
	    	
	    	new WaitThread(this).start();
		}
	}
	
}
