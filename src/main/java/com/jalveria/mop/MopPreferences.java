/*
 * Reads and writes the app's settings, flags and stored ids in one SharedPreferences file, giving
 * each key a default when it is absent. Version strings are stored as "major.minor" text and
 * returned packed into one int so they can be compared numerically.
 */
package com.jalveria.mop;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the "mop_preferences" file opened in private mode. Every setter uses apply(),
 * so the write to disk is asynchronous. Later reads in this process see the new value at once.
 */
public class MopPreferences {
	/** getUitype values: the floor list, or the floor slider. */
	public static final int UI_LIST = 1;
	public static final int UI_FLOOR_SLIDER = 2;

	private final SharedPreferences preferences;
	/**
	 * Reassigned by every setter; each call takes a fresh editor and applies it, so edits are
	 * never batched across calls.
	 */
	private SharedPreferences.Editor editor;
	
	public MopPreferences(Application app) {
		
		preferences = app.getSharedPreferences("mop_preferences", Context.MODE_PRIVATE);
		
	}
	
	// preferences
	
	public boolean isCollectUserData(){
		// Defaults to true, so data collection is on until false is stored.
		return preferences.getBoolean("collectUserData", true);
	}

	public int getCommonApiVersion(){
		// Packs major into the high 16 bits and minor into the low bits: the default "2.0" gives
		// 131072, and "1.7" gives 65543, which sorts below "1.10" at 65546.
		String commonApiVersion = preferences.getString("common_api_version", "2.0");
		// A stored value with no '.' makes substring throw StringIndexOutOfBoundsException, and a
		// non-numeric part makes parseInt throw NumberFormatException.
		int verIdx = commonApiVersion.indexOf(".");
		int major = Integer.parseInt(commonApiVersion.substring(0, verIdx));
		int minor = Integer.parseInt(commonApiVersion.substring(verIdx + 1, commonApiVersion.length()));
		return (major << 16) | minor;
	}

	public boolean isFavoriteCallHelp(){
		return preferences.getBoolean("favoriteCallHelp", false);
	}

	public int getMinimumCommonApiVersion(){

		// Reads the key spelled "mimimum_common_api_version"; writers must use the same spelling,
		// or this default of 1.7 (65543) is returned.
		String minCommonApiVersion = preferences.getString("mimimum_common_api_version", "1.7");
		int verIdx = minCommonApiVersion.indexOf(".");
		int major = Integer.parseInt(minCommonApiVersion.substring(0, verIdx));
		int minor = Integer.parseInt(minCommonApiVersion.substring(verIdx + 1, minCommonApiVersion.length()));
		return (major << 16) | minor;

	}

	public int getMinimumMopApiVersion(){

		// Same packing; the default "1.6" gives (1 << 16) | 6 = 65542.
		String minMopApiVersion = preferences.getString("minimum_mop_api_version", "1.6");
		int verIdx = minMopApiVersion.indexOf(".");
		int major = Integer.parseInt(minMopApiVersion.substring(0, verIdx));
		int minor = Integer.parseInt(minMopApiVersion.substring(verIdx + 1, minMopApiVersion.length()));
		return (major << 16) | minor;

	}

	public int getMopApiVersion(){

		String mopApiVersion = preferences.getString("mop_api_version", "2.0");
		int verIdx = mopApiVersion.indexOf(".");
		int major = Integer.parseInt(mopApiVersion.substring(0, verIdx));
		int minor = Integer.parseInt(mopApiVersion.substring(verIdx + 1, mopApiVersion.length()));
		return (major << 16) | minor;

	}

	public boolean isRecentCallHelp(){
		return preferences.getBoolean("recentCallHelp", false);
	}
	
	public int getSelectedLocate(){
		
		// -1 is returned when nothing has been stored.
		return preferences.getInt("selected_locate", -1);
		
	}
	
	public int getSelectedSite(){
		
		return preferences.getInt("selected_site", -1);
		
	}
	
	public boolean isTermsAccepted(){
		
		return preferences.getBoolean("terms_accepted", false);
		
	}
	
	public int getUitype(){
		
		// Falls back to UI_LIST when no type has been stored.
		return preferences.getInt("uitype", UI_LIST);
		
	}
	
	public boolean isRegistered(){
		
		return preferences.getBoolean("hasRegistered", false);
		
	}
	
	public void setCollectUserData(boolean isCollect){
		editor = preferences.edit();
		editor.putBoolean("collectUserData", isCollect);
		editor.apply();
	}

	public void setFavoriteCallHelp(boolean isEnabled){
		editor = preferences.edit();
		editor.putBoolean("favoriteCallHelp", isEnabled);
		editor.apply();
	}


	public void setRecentCallHelp(boolean isEnabled){
		editor = preferences.edit();
		editor.putBoolean("recentCallHelp", isEnabled);
		editor.apply();
	}

	public void setRegistered(boolean isRegistered){
		
		editor = preferences.edit();
		editor.putBoolean("hasRegistered", isRegistered);
		editor.apply();
		
	}
	
	public void setSelectedLocate(int locationId){
		
		editor = preferences.edit();
		editor.putInt("selected_locate", locationId);
		editor.apply();
		
	}
	
	public void setSelectedSite(int siteId){
		
		editor = preferences.edit();
		editor.putInt("selected_site", siteId);
		editor.apply();
		
	}
	
	public void setTermsAccepted(boolean accept){
		
		editor = preferences.edit();
		editor.putBoolean("terms_accepted", accept);
		editor.apply();
		
	}
	
	public void setLoginUserId(int id){
		
		editor = preferences.edit();
		editor.putInt("login_user_id", id);
		editor.apply();
		
	}
	
	public void setLoginSessionId(int id){
		
		editor = preferences.edit();
		editor.putInt("login_session_id", id);
		editor.apply();
		
	}
	
	public void setUitype(int uitype){
		
		editor = preferences.edit();
		editor.putInt("uitype", uitype);
		editor.apply();
		
	}
	
	public void setUseSounds(boolean use){
		
		editor = preferences.edit();
		editor.putBoolean("use_sounds", use);
		editor.apply();
		
	}
	
	public boolean isUseSounds(){
		// Sounds are on unless false has been stored.
		return preferences.getBoolean("use_sounds", true);
	}
}
