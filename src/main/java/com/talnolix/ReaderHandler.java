/*
 * Receives status messages on the Looper thread: message 0 from DetectThread reports detection,
 * message 2 from WaitThread reports unplug, and message 3 passes inventory text. Each report goes
 * to the service's adapter when it is set.
 */
package com.talnolix;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ReaderHandler extends Handler
{
	final IvrJackService service;
	
	WeakReference<IvrJackService> serviceRef;
	
	ReaderHandler(IvrJackService service, IvrJackService s)
	{
		super();
		
		this.service = service;
		
	    serviceRef = new WeakReference<>(s);
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
        // The service is reached through the weak reference, not through the service field.
        IvrJackService s = serviceRef.get();

        switch (msg.what)
        {
            case 0:
            	// Clearing detecting lets a waiting WaitThread post message 2, so an unplug report
            	// always follows the detection message. An unplug during detection sets cancelled,
            	// which suppresses the result here.
            	s.detecting = false;
                if (s.cancelled == false)
                {
                    if (s.recognized)
                    {
                        if (s.adapter != null)
                        { 
                        	s.adapter.onStatusChange(IvrJackStatus.ijsRecognized);
                        	s.adapter.onConnect(String.valueOf(s.deviceId));
                        }
                    }
                    else
                    {
                        if (s.adapter != null)
                        {
                        	s.adapter.onStatusChange(IvrJackStatus.ijsUnRecognized);
                        }
                    }
                }
                break;

            case 2:
                if (s.adapter != null)
                {
                	s.adapter.onStatusChange(IvrJackStatus.ijsPlugout);
                	s.adapter.onDisconnect();
                }
                // Clears the cancel flag left by the unplug, so the next detection result is
                // reported.
                s.cancelled = false;
                break;
                

            case 3:
                if (s.adapter != null)
                {
                    // Passes the accumulated text unchanged.
                    s.adapter.onInventory(s.inventory);
                }
                break;
        }
		
	}

}
