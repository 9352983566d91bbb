/*
 * Stores one favorite or recent location as a row linked to a Location, together with the location
 * and site ids copied from it and three integer slots. The constants are values for those slots.
 * cloneFavorite yields a copy that carries the same data but not the generated id.
 */
package com.jalveria.mop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity used to store favorite locations to database
 *
 */
@DatabaseTable(tableName = "favorite")
public class Favorite {
	
	/**
	 * Slot values used by callers. RECENT_FAVORITE shares 0 with the default of an unset int
	 * field.
	 */
	public static final int FAVORITE_EMPTY = 9999;
	public static final int FAVORITE_ONE = 1;
	public static final int FAVORITE_TWO = 2;
	public static final int FAVORITE_THREE = 3;
	public static final int RECENT_FAVORITE = 0;
	 
	@DatabaseField(generatedId = true)
	private int Id;
	
	/**
	 * A new Location is saved automatically, and the Location is loaded together with the
	 * favorite. The row cannot be stored without one.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
	private Location mLocation;
	
	@DatabaseField
	private int mTopFavorite, mBottomFavorite, mFavoriteIndex;

	/**
	 * Kept alongside the foreign Location so the ids can be read without it. Only the
	 * four-argument constructor and the setters fill them.
	 */
	@DatabaseField
	private int mLocationId;
	
	@DatabaseField
	private int mSiteId;
	
	/**
	 * default constructor
	 */
	public Favorite(){
		
	}
	
	public Favorite(Location mLocation) {
		this.mLocation = mLocation;
	}
	
	/**
	 * Constructor for favorite object
	 */
	public Favorite(int topFavorite, int bottomFavorite, int favoriteIndex){
		mTopFavorite = topFavorite;
		mBottomFavorite = bottomFavorite;
		mFavoriteIndex = favoriteIndex;
	}
	
	/**
	 * Constructor for favorite object
	 */
	public Favorite(int topFavorite, int bottomFavorite, int favoriteIndex, Location location){
		mTopFavorite = topFavorite;
		mBottomFavorite = bottomFavorite;
		mFavoriteIndex = favoriteIndex;
		// The location must be non-null here, since both ids are read from it.
		mLocationId = location.getLocationId();
		mSiteId = location.getSiteId();
		mLocation = location;
	}
	
	/**
	 * Creates a duplicate.
	 * @return Duplicate favorite object
	 */
	public Favorite cloneFavorite(){
		
		// The generated Id is not copied, so the duplicate keeps id 0. The Location object is
		// shared with the original, not copied.
		Favorite duplicateFav = new Favorite();
		
		duplicateFav.setBottomFavorite(mBottomFavorite);
		duplicateFav.setTopFavorite(mTopFavorite);
		duplicateFav.setFavoriteIndex(mFavoriteIndex);
		duplicateFav.setLocation(mLocation);	
		duplicateFav.setLocationId(mLocationId);
		duplicateFav.setSiteId(mSiteId);

		return duplicateFav;
	}
	
	public int getBottomFavorite() {
		return mBottomFavorite;
	}

	public int getFavoriteIndex() {
		return mFavoriteIndex;
	}

	public int getLocationId() {
		return mLocationId;
	}

	public int getSiteId() {
		return mSiteId;
	}

	public int getTopFavorite() {
		return mTopFavorite;
	}

	public void setBottomFavorite(int mBottomFavorite) {
		this.mBottomFavorite = mBottomFavorite;
	}

	public void setFavoriteIndex(int mFavoriteIndex) {
		this.mFavoriteIndex = mFavoriteIndex;
	}

	public void setLocation(Location mLocation) {
		this.mLocation = mLocation;
	}

	public void setLocationId(int mLocationId) {
		this.mLocationId = mLocationId;
	}

	public void setSiteId(int mSiteId) {
		this.mSiteId = mSiteId;
	}

	public void setTopFavorite(int mTopFavorite) {
		this.mTopFavorite = mTopFavorite;
	}
	

	
}
