package com.talnolix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ACTION_HEADSET_PLUG and tells its listener whether the jack is now plugged in.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver
{
	private StateListener listener;

	void setListener(StateListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (listener != null)
		{
			// Only state 1 counts as plugged in. A missing extra reads as 0, which is unplugged.
			listener.onStateChanged(intent.getIntExtra("state", 0) == 1);
		}
	}
}
