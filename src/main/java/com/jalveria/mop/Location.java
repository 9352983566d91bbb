/*
 * Persists one location of a site as an ORMLite row and owns its floors, lifts and favorite slots
 * through eager foreign collections. The constructor gets empty collections from the location DAO,
 * so the application's site data must exist before one is built. Server JSON brings floors and
 * lifts in through setFloorDefinitions and setLiftDefinitions. setFloorAccess later marks which
 * stored floors are allowed and writes each one back. Favorites are fixed slots made by
 * initializeFavorites, then overwritten in place by storeFavorite or deleteFavorite rather than
 * added or removed.
 */
package com.jalveria.mop;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "location")
public class Location {

	@DatabaseField(generatedId = true)
	private int Id;
	/**
	 * Required parent. ORMLite creates the Site row if it is missing on insert and refreshes it
	 * when a Location is read, which getSiteId and storeFavorite rely on.
	 */
	@DatabaseField(canBeNull = false, foreign=true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private Site mSite;
	/**
	 * Holds the name as first received. setOriginalName compares it with mName to tell whether
	 * this location was renamed.
	 */
	@DatabaseField
	private String mOrginalName;
	@DatabaseField
	private String mName;
	@DatabaseField
	private int mLocationId;
	/**
	 * Loaded with the location and ordered by each floor's index ascending, so getFloors returns
	 * floors in index order.
	 */
	@ForeignCollectionField(eager = true, orderColumnName = "mIndex", orderAscending = true)
	private ForeignCollection<Floor> mFloorList;
	@ForeignCollectionField(eager = true)
	private ForeignCollection<Lift> mLifts;
	@ForeignCollectionField(eager = true)
	private ForeignCollection<Favorite> mFavorites;

	/**
	 * No-argument constructor that ORMLite uses when reading rows. The ORM fills the eager
	 * collections, not the code below.
	 */
	public Location() {
	}

	public Location(Site pSite, String pName, int pLocationId) {

		mSite = pSite;
		mOrginalName = pName;
		mName = pName;

		mLocationId = pLocationId;

		// Each empty collection is tied to this location, so adding to it later also inserts the
		// child row. If a DAO call fails, the error is only printed and that field and the ones
		// after it stay null.
		try {
			mFloorList = MOPApplication
					.getSiteData()
					.getDatabaseHandler()
					.getLocationDao()
					.getEmptyForeignCollection("mFloorList");
			mLifts = MOPApplication.getSiteData()
					.getDatabaseHandler().getLocationDao()
					.getEmptyForeignCollection("mLifts");
			mFavorites = MOPApplication
					.getSiteData().getDatabaseHandler().getLocationDao()
					.getEmptyForeignCollection("mFavorites");
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Empties floors and lifts through their collections and leaves favorites alone, so
	 * setFloorDefinitions and setLiftDefinitions can rebuild the group configuration afterwards.
	 */
	public void clearGroupConfig() {
		mFloorList.clear();
		mLifts.clear();
	}

	public void deleteFavorite(int pFavoriteIndex) {

		// Every slot with a matching index is reset and written back. An index with no slot
		// changes nothing, and a failed update is ignored.
		for (Favorite favorite : mFavorites) {
			if (favorite.getFavoriteIndex() == pFavoriteIndex) {
				// A deleted slot gets the same FAVORITE_EMPTY values that initializeFavorites gives an
				// unset slot, so the slot is kept rather than removed.
				favorite.setTopFavorite(Favorite.FAVORITE_EMPTY);
				favorite.setBottomFavorite(Favorite.FAVORITE_EMPTY);
				try {
					mFavorites.update(favorite);
				} catch (SQLException e) {
				}

			}
		}
	}

	public ArrayList<Favorite> getFavorites() {
		// Copies into a new list, so callers can change the list without touching the collection.
		return new ArrayList<Favorite>(mFavorites);
	}

	public ArrayList<Floor> getFloors() {
		return new ArrayList<Floor>(mFloorList);
	}

	public String getGroup() {
		return mName;
	}

	/**
	 * Finds a lift by matching index, location id and group id together and returns its short
	 * name. Returns an empty string when nothing matches, and also whenever this location has one
	 * lift or none, because the search runs only for more than one.
	 */
	public String getLiftNameWithIndex(int pLiftIndex, int pGroupId,
			int pLocationId) {

		String liftName = "";

		if (mLifts.size() > 1) {

			for (Lift lift : mLifts) {
				if ((lift.getIndex() == pLiftIndex)
						&& (lift.getLocationId() == pLocationId)
						&& (pGroupId == lift.getGroupId())) {
					return lift.getShortName();
				}
			}
		}

		return liftName;
	}

	public int getLocationId() {
		return mLocationId;
	}

	public String getName() {
		return mName;
	}

	public int getSiteId() {
		return mSite.getSiteId();
	}

	/**
	 * Creates four empty slots numbered 0 to 3, and only when the location has none, so a repeat
	 * call keeps stored favorites.
	 */
	public void initializeFavorites() {

		if (mFavorites.size() == 0) {
			for (int i = 0; i < 4; i++) {
				Favorite favorite = new Favorite(Favorite.FAVORITE_EMPTY, Favorite.FAVORITE_EMPTY, i, this);
				mFavorites.add(favorite);
			}
		}

	}

	/**
	 * Each stored floor is first marked not allowed, then allowed if any entry's index equals its
	 * own. For example, entries with indexes 2 and 5 allow floors 2 and 5 and deny the rest. A
	 * JSON or SQL error stops the loop silently, and floors not yet reached keep their stored
	 * state.
	 */
	public void setFloorAccess(JSONArray pFloorAccess) {

		try {
			int floorAccessLength = pFloorAccess.length();
			JSONObject jsonObject;
			for (Floor floor : mFloorList) {
				floor.mAllowed = false;

				for (int j = 0; j < floorAccessLength; j++) {
					jsonObject = pFloorAccess.getJSONObject(j);
					if (floor.mIndex == jsonObject.getInt("index")) {
						floor.mAllowed = true;
						break;
					}
				}
				mFloorList.update(floor);
			}

		} catch (JSONException e) {
		} catch (SQLException e) {
		}

	}

	void setFloorDefinitions(JSONArray pFloors, int pSiteId) {
		JSONArray types;
		JSONObject floorObject;
		int floorIndex;

		try {
			int floorsLength = pFloors.length();
			int typeIndex = 0;
			int typesLength;
			int typeFlag = 0;

			// Floors whose index is already stored are skipped, so repeating a definition never
			// duplicates a floor. A new floor takes its short name, else its number, and is
			// dropped if both are null or empty. A JSONException ends the whole parse quietly and
			// keeps the floors already added.
			for (int i = 0; i < floorsLength; i++) {

				floorObject = pFloors.getJSONObject(i);
				typeIndex = 0;
				typeFlag = 0;
				types = floorObject.getJSONArray("types");
				typesLength = types.length();
				// Each type sets its own bit in the flag
				while (typeIndex < typesLength) {
					// Worked example: types 1 and 3 give 2 | 8, a flag of 10.
					double pow = Math.pow(2, types.getJSONObject(typeIndex)
							.getInt("type"));
					int powI = (int) pow;
					typeFlag = typeFlag | powI;
					typeIndex++;
				}
				floorIndex = floorObject.getInt("index");
				boolean isNewFloor = true;
				for (Floor floor : this.mFloorList) {
					if (floor.mIndex == floorIndex) {
						isNewFloor = false;
					}
				}

				if (isNewFloor) {
					if (!floorObject.isNull("short_name")
							&& (floorObject.getString("short_name").length() > 0)) {
						mFloorList.add(new Floor(floorIndex, floorObject
								.getString("short_name"), true, this,
								pSiteId, typeFlag));
					} else if (!floorObject.isNull("number")
							&& (floorObject.getString("number").length() > 0)) {
						mFloorList.add(new Floor(floorIndex, floorObject
								.getString("number"), true, this,
								pSiteId, typeFlag));
					}
				}

			}

		} catch (JSONException e) {
		}

	}

	/**
	 * Adds one lift for each entry with a non-empty short name, tagged with the given site and
	 * group. No stored index is checked, so a repeated call adds the lifts again unless
	 * clearGroupConfig ran first.
	 */
	void setLiftDefinitions(JSONArray pLifts, int pSiteId, int pGroupId) {
		JSONObject liftObject;

		try {

			int liftsLength = pLifts.length();
			for (int i = 0; i < liftsLength; i++) {
				liftObject = pLifts.getJSONObject(i);
				if (!liftObject.isNull("short_name")
						&& (liftObject.getString("short_name").length() > 0)) {
					mLifts.add(new Lift(liftObject.getInt("index"), liftObject
							.getString("short_name"), true, this, pSiteId,
							pGroupId));
				}

			}

		} catch (JSONException e) {
		}

	}

	public void setName(String pName) {
		mName = pName;

	}

	/**
	 * Renames only while the display name still equals the original, ignoring case. Once setName
	 * has given a custom name, a new original name is ignored and the custom name stays.
	 */
	public void setOriginalName(String pName) {

		if (mOrginalName.equalsIgnoreCase(mName)) {
			mName = pName;
			mOrginalName = pName;
		}

	}

	/**
	 * Overwrites the stored slot whose index matches the given favorite, copying its top and
	 * bottom values and this location's ids, then writes it back. The passed object itself is not
	 * stored, and when no slot matches nothing is saved.
	 */
	public void storeFavorite(Favorite pFavorite) {

		for (Favorite favorite : mFavorites) {
			if (favorite.getFavoriteIndex() == pFavorite.getFavoriteIndex()) {
				favorite.setBottomFavorite(pFavorite.getBottomFavorite());
				favorite.setTopFavorite(pFavorite.getTopFavorite());
				favorite.setFavoriteIndex(pFavorite.getFavoriteIndex());
				favorite.setLocationId(this.mLocationId);
				favorite.setSiteId(this.mSite.getSiteId());
				favorite.setLocation(this);
				try {
					mFavorites.update(favorite);
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}
		}
	}

}
