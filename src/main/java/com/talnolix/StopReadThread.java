package com.talnolix;

/**
 * Runs stopReadEPC on its own thread, so the caller returns without waiting.
 */
final class StopReadThread extends Thread
{
	final IvrJackService service;
	
	StopReadThread(IvrJackService service)
	{
		super();
		
		this.service = service;
	}
	
	@Override
	public final void run()
	{
		service.stopReadEPC();
	}

}
