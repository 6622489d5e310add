/*
 * Handles the reply to the area-change query dialog: a positive answer refreshes the area change
 * mode status, and any reply unregisters the receiver.
 */
package com.siemens.spclib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AreaChangeReplyReceiver extends BroadcastReceiver {

	public final SendCommandResponseTask responseTask;
	
	public AreaChangeReplyReceiver(SendCommandResponseTask responseTask) {
		this.responseTask = responseTask;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("ModelButtonIsPositive", false)) {
			SendCommandTask task = responseTask.sendCommandTask;
			// Reuses the original command text, so the status query keeps its arguments.
			task.portalModel.refresh("areaChangeModeStatus", task.commandText.replace("CMD_AREA_CHANGE_MODE", "CMD_GET_AREA_CHANGE_MODE_STATUS"));
		}
		//clean up
		context.unregisterReceiver(this);
	}

}
