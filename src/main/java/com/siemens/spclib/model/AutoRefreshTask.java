/*
 * Posted with a delay by VerificationDataCallback; asks that callback's portal model to recheck
 * live-image auto refresh, passing the callback's shared flags map.
 */
package com.siemens.spclib.model;

/**
 * Will be run in the UI thread.
 *
 */
public class AutoRefreshTask implements Runnable {
	public final VerificationDataCallback verificationCallback;

	public AutoRefreshTask(VerificationDataCallback verificationCallback) {
		this.verificationCallback = verificationCallback;
	}

	@Override
	public void run() {
		verificationCallback.portalModel.checkAutoRefreshLiveImageForVerificationZone(verificationCallback.flags);
	}
}
