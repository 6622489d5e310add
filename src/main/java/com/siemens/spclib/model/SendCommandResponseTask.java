/*
 * Processes a server reply after SendCommandTask posts it to the main looper; null bytes mean the
 * network step failed. The bytes are decoded as a FleXMLMessage, the RESULT attribute decides
 * success, and failures are reported, end the session and may prompt a follow-up dialog. The task
 * then calls the request's callback and, unless the callback set audioReady, starts the next
 * refresh from the model's current refresh key or its pending queue.
 */
package com.siemens.spclib.model;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.util.Log;

import com.siemens.spclib.R;
import com.siemens.spclib.utils.ContextUtils;
import com.siemens.spclib.utils.StringUtils;

import java.util.Map;

/**
 * Will be run in the UI thread.
 *
 */
public class SendCommandResponseTask implements Runnable {

	public final byte[] responseData;
	public final SendCommandTask sendCommandTask;
	
	public SendCommandResponseTask(SendCommandTask sendCommandTask, byte[] responseData) {
		this.sendCommandTask = sendCommandTask;
		this.responseData = responseData;
	}
	
	@Override
	public void run() {
		boolean error = responseData == null;
		FleXMLMessage msg = null; 
		
		if (!error) {
			msg = new FleXMLMessage();
			msg.setResponseData(responseData);
			msg.decode();
			msg.log(null);
			// Stays -1 when the reply has no RESULT, which counts as an error; e.g. RESULT "65"
			// parses to 65 and passes.
			int code = -1;
			Map<String, String> message = sendCommandTask.portalModel.parseMessageAttributes(msg);
			if (message != null && message.get("RESULT") != null)
				code = Integer.parseInt(message.get("RESULT"));
			// result codes 0, 1, 65 and 306 are not treated as errors
			if (code != 0 && code != 1 && code != 65 && code != 306) {
				error = true;
				// Invalid-response text when attributes could not be parsed, else a resource named
				// str_ret_error_<code>, else "<CMD_RESULT> : <code>".
				String errorMsg;
				if (message == null)
					errorMsg = sendCommandTask.portalModel.context.getString(R.string.str_server_response_invalid);
				else {
					errorMsg = StringUtils.getStringResourceByName("str_ret_error_" + code, sendCommandTask.portalModel.context);
					if (errorMsg == null)
						errorMsg = message.get("CMD_RESULT") + " : " + code;
				}
				// Code 77 on an area change request opens a query dialog instead of an error;
				// AreaChangeReplyReceiver waits for its broadcast and unregisters itself.
				if (code == 77 && sendCommandTask.commandText.contains("CMD_AREA_CHANGE_MODE")) {
					BroadcastReceiver br = new AreaChangeReplyReceiver(this);
					sendCommandTask.portalModel.context.registerReceiver(br, new IntentFilter("ModelErrorReplyNotification"));
					ContextUtils.showInfoQuery(sendCommandTask.portalModel.context, StringUtils.getStringResourceByName(sendCommandTask.requestName, sendCommandTask.portalModel.context), errorMsg, sendCommandTask.portalModel.context.getString(R.string.str_reasons), sendCommandTask.portalModel.context.getString(R.string.str_ok));
				}
				else {
					Log.e("SPC", "Server error during sendCommand: " + sendCommandTask.requestName + " / " + errorMsg);
					// Unnamed requests and refreshes whose key ends in "Silent" fail without a
					// dialog.
					if (sendCommandTask.requestName != null && (sendCommandTask.portalModel.refreshKey == null || !sendCommandTask.portalModel.refreshKey.endsWith("Silent"))) 
						sendCommandTask.portalModel.showError(sendCommandTask.requestName, errorMsg);
				}
				sendCommandTask.portalModel.sessionId = null;
			}			
			
			// Code 54 during a panels refresh drops the stored password and credentials.
			if (code == 54 && sendCommandTask.portalModel.refreshKey != null &&
					sendCommandTask.portalModel.refreshKey.equals("panels")) {
				sendCommandTask.portalModel.setPassword(null);
				sendCommandTask.portalModel.deleteCredentials(true);
			}
		}

		// Reset before the callback so a callback that sets it again can skip the pending-refresh
		// step below.
		sendCommandTask.portalModel.audioReady = false;
		if (sendCommandTask.callback != null)
			sendCommandTask.callback.onResponse(!error, msg);
		
		//check for pending refresh
		if (!sendCommandTask.portalModel.audioReady) {
			String key = sendCommandTask.portalModel.refreshKey;
			Object keyArg = sendCommandTask.portalModel.refreshArgument;
			sendCommandTask.portalModel.refreshKey = null;
			sendCommandTask.portalModel.refreshArgument = null;
			// With no current key, the oldest queued refresh is taken and removed, even if the
			// error rule below then discards it.
			if (key == null && sendCommandTask.portalModel.pendingRefreshes.size() > 0) {
				key = sendCommandTask.portalModel.pendingRefreshes.get(0).key;
				keyArg = sendCommandTask.portalModel.pendingRefreshes.get(0).object;
				sendCommandTask.portalModel.pendingRefreshes.remove(0);
			}
			//on error - suppress refresh, but still cancel refresh request
			key = (error && !sendCommandTask.portalModel.refreshRequested) ? null : key;
			sendCommandTask.portalModel.refresh(key, keyArg);
			sendCommandTask.portalModel.refreshRequested = false;
		}
	}
	
}
