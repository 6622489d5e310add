/*
 * Handles the reply to a verification data request. Success replaces the type "20" entries in the
 * verification zone items with the reply's data and, with auto refresh on, schedules
 * AutoRefreshTask in 5 seconds; a failed reply carrying a message turns auto refresh off, flags
 * no-permission for codes 77 and 1020, and broadcasts a property list change. Both paths clear the
 * model's refresh key.
 */
package com.siemens.spclib.model;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * ResponseCallback for initiating verification data refresh.
 *
 */
public class VerificationDataCallback implements PortalModel.ResponseCallback {

	public final PortalModel portalModel;
	public final Map flags;

	public VerificationDataCallback(PortalModel portalModel, Map callbackFlags) {
		this.portalModel = portalModel;
		this.flags = callbackFlags;
	}

	//called in the UI thread
	@Override
	public void onResponse(boolean success, FleXMLMessage msg) {
		if (success) {
			portalModel.removeDataType("20", portalModel.vzoneDataItems);
			portalModel.analyzeGetVerificationDataResponse(msg);
			
			if (portalModel.isLiveImageAutoRefresh()) {
				if (portalModel.refreshHandler == null)
					portalModel.refreshHandler = new Handler(Looper.getMainLooper());
				// Clears every pending post on the shared handler, so repeated successes keep one
				// scheduled refresh, not a growing chain.
				portalModel.refreshHandler.removeCallbacksAndMessages(null);
				portalModel.refreshHandler.postDelayed(new AutoRefreshTask(this), 5000L);
			}
			
			//clear any earlier no-permission flag
			flags.remove("imageNoPermission");
		} else {
			if (msg != null) {
				portalModel.setLiveImageAutoRefresh(false);
				
				int code = portalModel.parseResultCode(msg);
				boolean noPermission = (code == 77 || code == 1020);
				flags.put("imageNoPermission", noPermission);

				//notify that the property list changed
				portalModel.context.sendBroadcast(new Intent("PropertyListChangedNotification"));
			}
		}
		portalModel.refreshKey = null;
	}
}
