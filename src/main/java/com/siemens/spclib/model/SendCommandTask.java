/*
 * Sends one prepared request to the portal, blocking up to the timeout, then hands the reply
 * bytes, or null on failure, to a SendCommandResponseTask posted on the main looper.
 */
package com.siemens.spclib.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.siemens.spclib.utils.NetworkUtils;

/**
 * Will be run in a background thread.
 *
 */
public class SendCommandTask implements Runnable {
	
	public final PortalModel portalModel;
	public final String commandText;
	public final String requestName; 
	public final byte[] requestBytes;
	public final PortalModel.ResponseCallback callback;
	public final int timeout;
	
	public SendCommandTask(PortalModel portalModel, byte[] requestBytes, int timeout, String requestName, String commandText, PortalModel.ResponseCallback callback) {
		this.portalModel = portalModel;
		this.requestBytes = requestBytes;
		this.timeout = timeout;
		this.requestName = requestName;
		this.commandText = commandText;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		// Looper.prepare throws if the thread already has a looper, so each run needs a thread
		// that has none.
		Looper.prepare();
		byte[] data = null;
		try {
			// send request to server and block until response comes in
			data = NetworkUtils.getResult(portalModel.portalAddress, requestBytes, timeout, true);
		} catch (Exception e) {
			Log.e("SPC", "Error during sendCommand: " + requestName + " / " + e);
			// Only named requests show an error here; the posted task still runs, with null data.
			if (requestName != null)
				portalModel.showError(requestName, e.getLocalizedMessage());
		}

		new Handler(Looper.getMainLooper()).post(new SendCommandResponseTask(this, data));
	}
}
