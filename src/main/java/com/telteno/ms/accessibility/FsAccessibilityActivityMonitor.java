/*
 * Adapts the accessibility service into the Activities source of the scanning code. register keeps
 * the listener and installs this object as the service's static callback. Each activity change the
 * service reports is wrapped in a TaskInfo and passed to the listener. When the service is
 * destroyed and no longer enabled, the parental control feature is switched off through
 * ProtectionManager.
 */
package com.telteno.ms.accessibility;

import android.content.ComponentName;
import android.content.Context;

import com.telteno.activitymonitor.TaskInfo;

import app.scan.Activities;
import app.scan.ProtectionFeature;
import app.scan.ProtectionManager;

/**
 * Activities implementation for Accessibility service as activity events source.
 */
public class FsAccessibilityActivityMonitor implements Activities, FsAccessibilityService.IAccessibilityCallback {

    
	/**
	 * Used only for the enabled checks in isAccessibilityEnabled and onServiceDestroyed.
	 */
	private final Context context;
	
    /**
     * Null means unregistered; it is read and written only while holding this object's lock.
     */
    private Listener listener;
    
    public FsAccessibilityActivityMonitor(final Context context) {
        this.context = context;
    }
   
	/**
	 * Registers the listener to be updated by the accessibility service about new activities.
	 */
    @Override
    public final synchronized boolean register(final Listener listener) {
        this.listener = listener;
        // The service keeps a single static callback, so registering replaces whatever object was
        // installed before.
        FsAccessibilityService.setCallback(this);
        return true;
    }
    
    @Override
    public final synchronized boolean unregister() {
    	this.listener = null;
    	// The static callback is cleared whichever object installed it.
    	FsAccessibilityService.setCallback(null);
    	return true;
    }
    
    @Override
    public final boolean isAccessibilityEnabled() {
        // Reports false while no listener is registered, even if the service itself is enabled.
        return listener != null && FsAccessibility.isServiceEnabled(context);
    }
    
	/**
	 * Invoked by accessibility service when focus changed to a new activity.
	 */
	@Override
    public final void onActivityChanged(ComponentName activity, boolean isScreenSplit, boolean isHuaweiLauncherEvent, boolean isUserSwitchEvent, boolean isTimeZoneChangeEvent, boolean isPinned) {
		// The lock keeps unregister from clearing the listener between the null check and the
		// call.
		synchronized (this) {
	        if(listener != null) {
	            TaskInfo info = new TaskInfo();
	            // The service reports only the focused component, so that component fills both the
	            // top and the base activity.
	            info.topActivity = activity;
	            info.baseActivity = activity;
	            info.isInMultiWindowMode = isScreenSplit;
	            info.huaweiUltraBatteryExploiter = isHuaweiLauncherEvent;
	            info.guestModeExploiter = isUserSwitchEvent;
	            info.timeZoneExploiter = isTimeZoneChangeEvent;
	            info.screenPinExploiter = isPinned;
	            listener.onTaskChanged(info);
	        }
		}
	}

	@Override
	public final void onServiceDestroyed() {
		// disable parental control if the accessibility service is not enabled anymore
		if(! FsAccessibility.isServiceEnabled(context)) {
			ProtectionManager manager = ProtectionManager.getInstance();
			// Sends false for the ordinal of PARENTAL_CONTROL, which switches that feature off.
			manager.sendFeatureMessage(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
		}
	}
}
