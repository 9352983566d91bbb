/*
 * Holds the sites and the common and MOP schema records loaded from the ORMLite database at
 * construction, plus a current site that most getters and setters delegate to. With no current
 * site, getters return defaults such as null, -1, "" or an empty list. Removing a site deletes its
 * floor, favorite, lift, location and call-type rows before the site row, then resolveSiteState
 * recomputes the current site. Some setters persist at once through saveCurrentSite; others only
 * change the in-memory site, which a later save must store. Nearly every SQLException is caught
 * and ignored, and several methods update the in-memory lists whether or not the database write
 * succeeded.
 */
package com.jalveria.mop;

import android.content.Context;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SiteManager {
	/**
	 * Null means no site is selected. It is set by loading, adding, creating or selecting a site,
	 * and cleared by clearCurrentSite, removal, an empty resolveSiteState or updateGroupConfig.
	 */
	private Site currentSite = null;
	private DatabaseHandler databaseHandler = null;
	private List<Site> sites = null;
	private List<CommonSchema> commonSchemas = null;
	private List<MopSchema> mopSchemas = null;
	
	/**
	 * Set by storeFavorite from the slot state before the store, and read-and-cleared by the
	 * matching consume method.
	 */
	private boolean favoriteSlot0Empty = false;
	private boolean favoriteSlots123Empty = false;
	private boolean locationSelected = false;
	/**
	 * Set when updateGroupConfig drops the current location; read-and-cleared by
	 * resetCurrentLocationCleared.
	 */
	private boolean currentLocationCleared = false;
	
	public SiteManager(Context ctx){
		this.sites = new ArrayList<Site>();
		this.commonSchemas = new ArrayList<CommonSchema>();
		this.mopSchemas = new ArrayList<MopSchema>();
		
		this.databaseHandler = OpenHelperManager.getHelper(ctx, DatabaseHandler.class);
		// Loaded right away, so getters are usable as soon as construction finishes.
		loadAll();
	}

	private void loadAll() {
		try {
			// If the site query throws, all three lists keep the empty lists made in the
			// constructor; a later query failing leaves the earlier results in place.
			this.sites = databaseHandler.getSiteDao().queryForAll();
			this.commonSchemas = databaseHandler.getCommonApiDao().queryForAll();
			this.mopSchemas = databaseHandler.getMopApiDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The first row returned becomes current; with no rows, currentSite stays null.
		if(!sites.isEmpty())
			currentSite = sites.get(0);
	}
	
	public String getServerToken(){
		String token = null;
		
		if(currentSite!=null)
			token = currentSite.getServerToken();
		
		return token;
	}

	public String getServerUrl(){
		String ret = null;
		
		if(currentSite!=null)
			ret = currentSite.getServerUrl();
		
		return ret;
	}
	
	public int getSiteCatalyst() {
		int ret = -1;
		if(currentSite != null)
			ret = currentSite.getSiteCatalyst();
		
		return ret;
	}
	
	public byte[] getSiteCertificate(){
		// Callers get a one-byte array rather than null when no site is current.
		byte[] cert = new byte[1];
		
		if(currentSite != null)
			cert = currentSite.getSiteCertificate();
		
		return cert;
	}
	public String getSiteCommonApiVersion(){
		String version = "";
		
		if(currentSite != null)
			version = currentSite.getSiteCommonApiVersion();
		
		return version;
	}
	
	public int getSiteCount(){
		return sites.size();
	}
	
	/**
	 * Linear search by id; an unknown id gives a new empty list.
	 */
	public List<Location> getLocationsForSite(int siteId) {
		for(Site site : sites){
			if(site.getSiteId() == siteId){
				return site.getLocations();
			}
		}
		return new ArrayList<Location>();
	}
	
	public String getSiteMopApiVersion(){
		String version = "";
		
		if(currentSite != null)
			version = currentSite.getSiteMopApiVersion();
		
		return version;
	}
	
	public String getSiteName() {
		String ret = "";
		
		if(currentSite!=null)
			ret = currentSite.getSiteName();
		
		return ret;
	}
	
	// 1 = single site (selected), 2 = no sites, 3 = several sites
	int resolveSiteState() {
		int siteState = 0;
		
		// Exactly one site is made current, none clears currentSite, and several leave it
		// unchanged.
		if(sites.size()==1) {
			siteState = 1;
			currentSite = sites.get(0);
		}
		else if(sites.size()>1) {
			siteState = 3;
		}
		else {
			siteState = 2;
			currentSite = null;
		}
		
		return siteState;
	}
	
	/**
	 * Returns a copy, so callers cannot add to or remove from the internal list.
	 */
	public List<Site> getSites() {
		if(sites!=null)
			return new ArrayList<Site>(sites);
		
		return new ArrayList<Site>();
	}
	
	/**
	 * False when no site is current.
	 */
	public boolean shouldShowWelcome() {
		boolean ret = false;
		
		if(null != currentSite && !currentSite.getWelcomeShown())
			ret = true;
		
		return ret;
	}
	
	boolean hasCommonApiVersion(String version) {
		boolean hasApi = false;
		
		for(CommonSchema comApi : commonSchemas) {
			// Exact, case-sensitive match, whereas getCommonApiSchema compares ignoring case.
			if(comApi.getCommonApiVersion().equals(version)) {
				hasApi = true;
				break;
			}
		}
		
		return hasApi;
	}
	
	/**
	 * Returns true at most once for each time storeFavorite sets the flag.
	 */
	public boolean consumeFavorites123Empty() {
		boolean empty = this.favoriteSlots123Empty;
		if(empty)
			this.favoriteSlots123Empty = false;
		return empty;
	}
	
	public boolean consumeFavoriteSlot0Empty() {
		boolean empty = this.favoriteSlot0Empty;
		if(empty)
			this.favoriteSlot0Empty = false;
		return empty;
	}
	
	public boolean isCurrentSiteInFavorites() {
		boolean retVal = false;
		
		// With no current site this reports true.
		if(currentSite == null)
			retVal = true;
		else
			retVal = currentSite.isInFavorites(); 
		
		return retVal;
	}
	
	/**
	 * Clears the flag and returns whether it was set.
	 */
	boolean resetCurrentLocationCleared() {
		// Clears the flag unconditionally; the effect matches the conditional clear in the consume
		// methods.
		boolean cleared = this.currentLocationCleared;
		this.currentLocationCleared = false;
		return cleared;
	}
	
	boolean hasMopApiVersion(String version) {
		boolean hasApi = false;
		
		for(MopSchema mopApi : mopSchemas) {
			if(mopApi.getMopApiVersion().equals(version)) {
				hasApi = true;
				break;
			}
		}
		
		return hasApi;
	}
	
	public boolean hasSiteWithOriginalUrl(String originalServerUrl) {
		boolean hasSiteWithUrl = false;
		
		for(Site site : sites) {
			if(site.getOriginalServerUrl().equals(originalServerUrl)) {
				hasSiteWithUrl = true;
				break;
			}
		}
		
		return hasSiteWithUrl;
	}
	
	public boolean isLocationSelected(){
		return locationSelected;
	}

	public void clearCurrentSite() {
		this.currentSite = null;
		locationSelected = false;
	}
	
	/**
	 * Each table gets its own try, so one failure does not stop the other deletes; Location uses
	 * the columns mSite_id and mLocationId, while the other tables use mSiteId and mLocation_id.
	 */
	public void deleteLocationData(int locationId, int siteId) {
		try {
			DeleteBuilder<Floor, Integer> deleteBuilder = databaseHandler.getFloorDao().deleteBuilder();
			deleteBuilder.where().eq("mSiteId", siteId).and().eq("mLocation_id", locationId);
			deleteBuilder.delete();
		} catch (SQLException e) {
		}
		try {
			DeleteBuilder<Favorite, Integer> deleteBuilder = databaseHandler.getFavoriteDao().deleteBuilder();
			deleteBuilder.where().eq("mSiteId", siteId).and().eq("mLocation_id", locationId);
			deleteBuilder.delete();
		} catch (SQLException e) {
		}
		try {
			DeleteBuilder<Lift, Integer> deleteBuilder = databaseHandler.getLiftDao().deleteBuilder();
			deleteBuilder.where().eq("mSiteId", siteId).and().eq("mLocation_id", locationId);
			deleteBuilder.delete();
		} catch (SQLException e) {
		}
		try {
			DeleteBuilder<Location, Integer> deleteBuilder = databaseHandler.getLocationDao().deleteBuilder();
			deleteBuilder.where().eq("mSite_id", siteId).and().eq("mLocationId", locationId);
			deleteBuilder.delete();
		} catch (SQLException e) {
		}
	}
	
	/**
	 * Dependent rows go first, then the site row, then the list entry; the break right after
	 * sites.remove keeps the for-each from continuing over a changed list. An unknown id deletes
	 * nothing but still resolves the state.
	 */
	public int removeSite(int siteId) {
		for(Site site : sites){
			if(site.getSiteId()==siteId){
				deleteFloors(siteId);
				deleteFavorites(siteId);
				deleteLifts(siteId);
				deleteLocations(siteId);
				deleteCallTypes(siteId);
				try {
					databaseHandler.getSiteDao().delete(site);
				} catch (SQLException e) {
				}
				sites.remove(site);
				break;
			}
		}
		return resolveSiteState();
	}
	
	public void selectFirstSiteLocation(){
		if(sites.size()>0){
			currentSite = sites.get(0);
			// Together the two tests mean exactly one location.
			if(currentSite.getLocationCount()>0 && currentSite.getLocationCount()==1){
				currentSite.selectFirstLocation();
				locationSelected = true;
			}
			else
				locationSelected = false;
		}
	}
	
	public void selectSiteLocation(int siteId, int locationId){
		// The last matching site wins; if none matches, the previous current site stays and
		// receives the location id.
		for(Site site : sites){
			if(site.getSiteId()==siteId)
				currentSite = site;
		}
		if(currentSite!=null){
			currentSite.selectLocation(locationId);
			locationSelected = true;
		}
	}

	public void addSite(Site site) {
		
		AndroidConnectionSource connectionSource = new AndroidConnectionSource(this.databaseHandler);
		
		try {
			Dao<Site, Integer> siteDao = DaoManager.createDao(connectionSource, Site.class);
			siteDao.create(site);
		} catch (SQLException e) {
		}
		
		// The site is listed and made current even if the database insert threw.
		sites.add(site);
		currentSite = site;
		// Only a site with exactly one location has it auto-selected.
		if(currentSite.getLocationCount()==1) {
			currentSite.selectFirstLocation();
			locationSelected = true;
		}
		else
			locationSelected = false;
	}

	public void setConfigUpdateNeeded(boolean val) {
		if(currentSite != null) {
			currentSite.setConfigUpdateNeeded(val);
			saveCurrentSite();
		}
	}
	
	void deleteCallTypes(int siteId) {
		try {
			DeleteBuilder<CallType, Integer> deleteBuilder = databaseHandler.getCallTypeDao().deleteBuilder();
			deleteBuilder.where().eq("mSite_id", siteId);
			
			deleteBuilder.delete();
		}
		catch (SQLException e){
		}
	}

	/**
	 * Persisted call types are deleted and in-memory ones cleared before the JSON is applied and
	 * the site saved.
	 */
	public void setFloorAccess(JSONObject floorAccessJson) {
		if(currentSite!=null){
			deleteCallTypes(currentSite.getSiteId());
			currentSite.clearCallTypes();
			currentSite.setFloorAccess(floorAccessJson);
			saveCurrentSite();
		}		
	}
	
	void deleteFavorites(int siteId) {
		try {
		DeleteBuilder<Favorite, Integer> deleteBuilder = databaseHandler.getFavoriteDao().deleteBuilder();
		deleteBuilder.where().eq("mSiteId", siteId);
		deleteBuilder.delete();
		} catch (SQLException e) {
		}
	}

	public void updateGroupConfig(JSONObject groupConfigJson) {
		if(currentSite!=null){
			// A local reference keeps the site usable after currentSite may be set to null inside
			// the loop.
			Site site = currentSite;
			// setGroupConfig returns the location ids to keep; every other location has its rows
			// deleted and is removed from the site.
			List<Integer> keptLocationIds = currentSite.setGroupConfig(groupConfigJson);
			for(Location location : currentSite.getLocations()){
				if(!keptLocationIds.contains(location.getLocationId())){
					deleteLocationData(location.getLocationId(), site.getSiteId());
					site.removeLocation(location.getLocationId());
					// If the dropped location is the session's selection, the session's location
					// and site are reset to -1; if it is also the site's current location, the
					// current site is cleared and the cleared flag is set.
					if(MOPApplication.getSessionManager().getSelectedLocate() == location.getLocationId()) {
						MOPApplication.getSessionManager().setSelectedLocate(-1);
						MOPApplication.getSessionManager().setSelectedSite(-1);
						if(site.getCurrentLocationId() == location.getLocationId()) {
							currentSite = null;
							locationSelected = false;
							currentLocationCleared = true;
						}
					}
				}
			}
			saveCurrentSite();
		}
	}

	void deleteFloors(int siteId) {
		try {
			DeleteBuilder<Floor, Integer> deleteBuilder = databaseHandler.getFloorDao().deleteBuilder();
			deleteBuilder.where().eq("mSiteId", siteId);
			deleteBuilder.delete();
			} catch (SQLException e) {
			}	
	}

	public void setGroupConfigHash(String hash) {
		if(currentSite != null)
			currentSite.setGroupConfigHash(hash);	
	}

	/**
	 * Deletes the floor and lift rows, clears the in-memory group config, then saves the site.
	 */
	public void clearGroupConfig(){
		if(currentSite != null) {
			deleteFloors(currentSite.getSiteId());
			deleteLifts(currentSite.getSiteId());
		
			currentSite.clearGroupConfig();
			saveCurrentSite();
		}
	}

	public void setLocationNameForSite(int siteId, int locationId,
			String locationName) {
		// Changes the in-memory site only; nothing is saved.
		for(Site site : sites)
			if(site.getSiteId()==siteId)
				site.setLocationName(locationId, locationName);
	}

	void deleteLifts(int siteId) {
		try{
			DeleteBuilder<Lift, Integer> deleteBuilder = databaseHandler.getLiftDao().deleteBuilder();
			deleteBuilder.where().eq("mSiteId", siteId);
			deleteBuilder.delete();
		}
		catch(SQLException e) {
		}
		
	}

	public void setOriginalServerUrl(String url){
		if(currentSite != null)
			currentSite.setOriginalServerUrl(url);
	}
	
	void deleteLocations(int siteId) {
		try{
			DeleteBuilder<Location, Integer> deleteBuilder = databaseHandler.getLocationDao().deleteBuilder();
			deleteBuilder.where().eq("mSite_id", siteId);
			deleteBuilder.delete();
		}
		catch(SQLException e) {
		}
	}
	
	public void setOriginalSiteName(String siteName) {
		if(currentSite != null)
			currentSite.setOriginalSiteName(siteName);
	}
	
	/**
	 * Saves the in-memory state of currentSite to its row.
	 */
	public void saveCurrentSite(){
		try {
			databaseHandler.getSiteDao().update(currentSite);
		} catch (SQLException e) {
		}
	}
	public void setRegistered(boolean state) {
		if(currentSite != null)
			currentSite.setRegistered(state);	
	}

	void updateSite(Site site) {
		try {
			databaseHandler.getSiteDao().update(site);
		} catch (SQLException e) {
		}
	}
	
	public void setServerToken(String serverToken) {
		if(currentSite != null)
			currentSite.setServerToken(serverToken);
	}

	/**
	 * The new site is made current but not added to sites or stored; addSite does both.
	 */
	public Site createNewSite() {
		currentSite = new Site(true);
		return currentSite;
	}

	public void setSiteCatalyst(int catalystState) {
		if(currentSite != null) {
			currentSite.setSiteCatalyst(catalystState);
			saveCurrentSite();
		}
	}

	/**
	 * After removal, currentSite is cleared, and resolveSiteState then makes the remaining site
	 * current if exactly one is left.
	 */
	public int removeCurrentSite() {
		if(currentSite != null) {
			removeSite(currentSite.getSiteId());
			currentSite = null;
			locationSelected = false;
		}
		return resolveSiteState();
	}

	public void setCommonApiVersion(String versionString) {
		if(currentSite != null)
			currentSite.setCommonApiVersion(versionString);
	}

	public void clearCommonSchemas() {
		AndroidConnectionSource connectionSource = new AndroidConnectionSource(this.databaseHandler);
		
		try {
			TableUtils.clearTable(connectionSource, com.jalveria.mop.CommonSchema.class);
			// The in-memory list is cleared only if clearing the table succeeded.
			commonSchemas.clear();
		} catch (SQLException e) {
		}
	}

	public void setSiteCoordinates(String coordinates) {
		if(currentSite != null)
			currentSite.setSiteCoordinates(coordinates);
	}

	public void clearMopSchemas() {
		AndroidConnectionSource connectionSource = new AndroidConnectionSource(this.databaseHandler);
		
		try {
			TableUtils.clearTable(connectionSource, com.jalveria.mop.MopSchema.class);
			mopSchemas.clear();
		} catch (SQLException e) {
		}
	}

	public void setMopApiVersion(String versionString) {
		if(currentSite != null)
			currentSite.setMopApiVersion(versionString);	
	}

	public void deleteFavorite(int slot) {
		if(currentSite != null) {
			currentSite.deleteFavorite(slot);
			saveCurrentSite();
		}
	}

	public void setSiteName(String name) {
		if(currentSite != null)
			currentSite.setSiteName(name);
	}

	public List<Floor> getAllowedFloors() {
		if(currentSite != null)
			return currentSite.getAllowedFloorDefinitions();
		
		return new ArrayList<Floor>();
	}

	/**
	 * Renames every site with a matching id and saves each one through updateSite.
	 */
	public void renameSite(String name, int siteId) {
		for(Site site : sites) {
			if(site.getSiteId() == siteId) {
				site.setSiteName(name);
				updateSite(site);
			}
		}
	}

	public ArrayList<CallType> getCallTypes() {
		if(currentSite != null) {
			return currentSite.getCallTypes();
		}
		
		return new ArrayList<CallType>();
	}

	public void setWelcomeShown(boolean state) {
		if(currentSite != null) {
			currentSite.setWelcomeShown(state);
			saveCurrentSite();
		}
	}

	String getCommonApiSchema(String versionString) {
		String schemaContent = "";
		
		for(CommonSchema comApi : commonSchemas) {
			// Case-insensitive match; if several records match, the last one wins, and no match
			// gives "".
			if(comApi.getCommonApiVersion().compareToIgnoreCase(versionString)==0){
				schemaContent = comApi.getCommonApiSchema();
			}
		}
		
		return schemaContent;
	}

	public void storeCommonApi(String commonApiVersion,	String apiContent) {
		CommonSchema commonSchema = new CommonSchema();
		commonSchema.storeCommonApi(commonApiVersion, apiContent);
		// Added to memory before the insert; the same version can be stored more than once.
		commonSchemas.add(commonSchema);
		
		AndroidConnectionSource connectionSource = new AndroidConnectionSource(this.databaseHandler);
		
		try {
			Dao<CommonSchema, Integer> schemaDao = DaoManager.createDao(connectionSource, CommonSchema.class);
			schemaDao.create(commonSchema);
		} catch (SQLException e) {
		}
	}

	public boolean isConfigUpdateNeeded() {
		boolean retVal = false;
		// With no current site, an update is reported as needed.
		if(currentSite == null)
			retVal = true;
		else
			retVal = currentSite.getConfigUpdateNeeded();
		
		return retVal;
	}

	public void storeFavorite(Favorite favorite) {
		// The flags describe the slots before this store. Example: storing a recent favorite while
		// slot 0 has none sets favoriteSlot0Empty to true, so a consumer can detect the first
		// fill.
		if(favorite.getFavoriteIndex()==Favorite.RECENT_FAVORITE) {
			if(getFavoritePair(Favorite.RECENT_FAVORITE)==null) {
				favoriteSlot0Empty = true;
			}
			else favoriteSlot0Empty = false;
		}
		else {
			// True only when slots one to three are all empty; with no current site every lookup
			// returns null, so the flag becomes true.
			if(getFavoritePair(Favorite.FAVORITE_ONE)==null && getFavoritePair(Favorite.FAVORITE_TWO)==null && getFavoritePair(Favorite.FAVORITE_THREE)==null) {
				favoriteSlots123Empty = true;
			}
			else favoriteSlots123Empty = false;
		}
			
		if(currentSite!=null){
			currentSite.storeFavorite(favorite);
			saveCurrentSite();
		}
	}
	
	public int getCurrentLocationId() {
		int ret = -1;
		
		if(currentSite != null)
			ret = currentSite.getCurrentLocationId();
		
		return ret;
	}

	public void storeMopApi(String mopApiVersion, String apiContent) {
		MopSchema mopSchema = new MopSchema();
		mopSchema.storeMopApi(mopApiVersion, apiContent);
		mopSchemas.add(mopSchema);
		
		AndroidConnectionSource connectionSource = new AndroidConnectionSource(this.databaseHandler);
		
		try {
			Dao<MopSchema, Integer> schemaDao = DaoManager.createDao(connectionSource, MopSchema.class);
			schemaDao.create(mopSchema);
		} catch (SQLException e) {
		}
	}

	public DatabaseHandler getDatabaseHandler() {
		return this.databaseHandler;
	}

	public Favorite getFavoritePair(int slot) {
		// Null when no site is current; the same holds for getFloorWithIndex.
		if(currentSite != null)
			return currentSite.getFavoritePair(slot);
		
		return null;		
	}

	public Floor getFloorWithIndex(int index) {
		if(currentSite != null)
			return currentSite.getFloorWithIndex(index);
		
		return null;
	}

	/**
	 * The key of the group configuration's hash: the current site's pass phrase.
	 */
	public String getHashKey() {
		if(currentSite != null)
			return currentSite.getPassPhrase();
		
		return "";
	}

	public String getGroupConfigHash() {
		if(currentSite != null)
			return currentSite.getGroupConfigHash();
		
		return "";
	}

	/**
	 * Returns "" when no site is current.
	 */
	public String getLiftNameWithIndex(int liftIndex, int groupId, int locationId) {
		if(currentSite != null)
			return currentSite.getLiftNameWithIndex(liftIndex, groupId, locationId);
		
		return "";
	}

	public String getLocationName() {
		if(currentSite != null)
			return currentSite.getLocationName();	
		
		return "";
	}

	String getMopApiSchema(String versionString) {
		String schemaContent = "";
		
		for(MopSchema mopSchema : mopSchemas) {
			// Matches the same way as getCommonApiSchema: case-insensitive, and the last match
			// wins.
			if(mopSchema.getMopApiVersion().compareToIgnoreCase(versionString)==0) {
				schemaContent = mopSchema.getMopApiSchema();
			}
		}
		
		return schemaContent;
	}
	
}
