/*
 * Sends call-type, destination-call and page events to the analytics library, but only in
 * remote-call mode, when the session allows user-data collection and the site data has a
 * site-catalyst value of 1. trackCallType keeps the call type in shared static state. A later
 * trackDestinationCall reports that type and then resets it.
 */
package com.jalveria.mop;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.HashMap;

class AnalyticsTracker {
	/**
	 * Set by trackCallType and cleared after trackDestinationCall reports it, so a destination
	 * call with no call type before it reports "".
	 */
	private static String currentCallType = "";
	
	/**
	 * Outside RemoteCall mode both privacy methods do nothing.
	 */
	public static void optOutOfPrivacy() {
		if(AppMode.defaultMode == AppMode.Mode.RemoteCall)
			Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
	}
	
	public static void optInToPrivacy() {
		if(AppMode.defaultMode == AppMode.Mode.RemoteCall)
			Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
	}
	
	public static void initAnalytics(Context context) {
		Config.setContext(context);
	}
	
	public static void trackCallType(String callType) {
		// The conditions short-circuit from left to right, so getSiteData is null-checked before
		// its site-catalyst value is read.
		if(AppMode.defaultMode == AppMode.Mode.RemoteCall && MOPApplication.getSessionManager().isCollectUserData() && MOPApplication.getSiteData()!=null && MOPApplication.getSiteData().getSiteCatalyst() == 1) {
			currentCallType = callType;
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("callType", currentCallType);
			dataMap.put("siteName", MOPApplication.getSiteData().getSiteName());
			
			Analytics.trackAction("callType", dataMap);
		}
	}
	
	public static void trackDestinationCall() {
		if(AppMode.defaultMode == AppMode.Mode.RemoteCall && MOPApplication.getSessionManager().isCollectUserData() && MOPApplication.getSiteData()!=null && MOPApplication.getSiteData().getSiteCatalyst() == 1) {
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("destinationCall", "yes");
			dataMap.put("callType", currentCallType);
			dataMap.put("siteName", MOPApplication.getSiteData().getSiteName());
			
			Analytics.trackAction("destinationCall", dataMap);
			// Cleared after reporting so the next destination call is not paired with an old call
			// type.
			currentCallType = "";
		}
	}
	
	public static void trackCurrentPage(String currentPage) {
		if(AppMode.defaultMode == AppMode.Mode.RemoteCall && MOPApplication.getSessionManager().isCollectUserData() && MOPApplication.getSiteData()!=null && MOPApplication.getSiteData().getSiteCatalyst() == 1) {
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("KoneRemoteCall", "CurrentPage");
			// The page name passed in becomes the tracked state name.
			Analytics.trackState(currentPage, dataMap);
		}
	}
}
