/*
 * Site is an ORMLite-persisted record for one site. It holds server connection data, a
 * certificate, coordinates and API versions, plus eagerly loaded collections of Location and
 * CallType rows. A current location, chosen by id and not persisted, scopes the favorite and floor
 * methods, and most of them do nothing or return empty when none is chosen. setGroupConfig parses
 * a JSON configuration to create or rename locations and pass their floor and lift definitions on,
 * then reselects the current location. setFloorAccess adds call types, updates which floors are
 * allowed, and then deletes favorites that point at floors no longer allowed.
 */
package com.jalveria.mop;

import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "site")
public class Site {
	@DatabaseField(generatedId = true)
	private int Id;
	@DatabaseField
	private String mSiteName;
	@DatabaseField
	private boolean mSiteRegistered;
	@DatabaseField
	private String mServerUrl;
	@DatabaseField
	private int mCountryCode;
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] mSiteCertificate;
	@DatabaseField
	private String mPassPhase;
	@DatabaseField
	private String mOrginalServerUrl;
	@DatabaseField
	private String mOrginalSiteName;
	@DatabaseField
	private float mSiteLattitude;
	@DatabaseField
	private float mSiteLongitude;
	@DatabaseField
	private float mSiteRadius;
	@DatabaseField
	private boolean mWelcomeScreenShown = false;
	@DatabaseField
	private int mSiteCatalyst;
	@DatabaseField
	private boolean mConfigUpdateNeeded = false;
	@DatabaseField
	private String mServerToken;
	@DatabaseField
	private String mCommonApiVersion = "";
	@DatabaseField
	private String mMopApiVersion = "";
	@DatabaseField
	private String mGroupConfigHash = "";

	/**
	 * These two fields carry no DatabaseField annotation, so they are not stored. A site loaded
	 * from the database starts with null and -1 until selectLocation or selectFirstLocation is
	 * called.
	 */
	private Location mCurrentLocation = null;
	private int mCurrentLocationId = -1;
	/**
	 * With eager loading, the collection is filled when the site is read. Adding to, removing from
	 * or updating an ORMLite ForeignCollection writes to the database.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<Location> mLocations;
	@ForeignCollectionField(eager = true)
	private ForeignCollection<CallType> mCallTypes;

	/**
	 * ORMLite uses this constructor when it builds a site from a row and then fills the fields and
	 * collections itself.
	 */
	public Site() {

	}

	/**
	 * With properInit true, empty foreign collections are taken from the site DAO so locations and
	 * call types can be added to a new site. If the DAO throws SQLException, both collections stay
	 * null.
	 */
	public Site(boolean properInit) {
		if (properInit) {
			try {
				mLocations = MOPApplication.getInstance().getDatabaseHelper().getSiteDao().getEmptyForeignCollection("mLocations");
				mCallTypes = MOPApplication.getInstance().getDatabaseHelper().getSiteDao().getEmptyForeignCollection("mCallTypes");
			} catch (SQLException e) {

			}
		}
	}

	/**
	 * For each favorite of the current location, this resolves its top and bottom floor indexes to
	 * floors. If either floor is marked not allowed, the favorite is deleted by its favorite
	 * index. Example: top 7 and bottom 0, with floor 7 now disallowed, deletes that favorite.
	 */
	void checkForInvalidFavorites() {
		if (mCurrentLocation == null) {
			return;
		}
		List<Favorite> favList = mCurrentLocation.getFavorites();
		List<Floor> floorList = mCurrentLocation.getFloors();
		for (Favorite fav : favList) {

			// getFloorWithIndex returns null when no floor has the index, which is why both
			// results are null-checked.
			Floor topFloor = getFloorWithIndex(fav.getTopFavorite());
			Floor bottomFloor = getFloorWithIndex(fav.getBottomFavorite());
			if (topFloor != null || bottomFloor != null) {
				for (Floor floor : floorList) {
					if (!floor.mAllowed) {
						if ((topFloor != null && floor.mIndex == topFloor.mIndex)
								|| (bottomFloor != null && floor.mIndex == bottomFloor.mIndex)) {
							deleteFavorite(fav.getFavoriteIndex());
						}
					}
				}
			}
		}
	}

	public void clearCallTypes() {
		mCallTypes.clear();
	}

	public void clearGroupConfig() {
		for (Location location : mLocations) {
			location.clearGroupConfig();
		}
	}

	public void deleteFavorite(int favoriteIndex) {
		if (mCurrentLocation != null) {
			mCurrentLocation.deleteFavorite(favoriteIndex);
		}
	}

	/**
	 * Collects only floors whose mAllowed is true and sorts them ascending by mIndex in a new
	 * list. Example: allowed indexes 5, 1 and 3 come back as 1, 3, 5. The list is empty when no
	 * location is selected.
	 */
	public List<Floor> getAllowedFloorDefinitions() {
		List<Floor> list = new ArrayList<Floor>();
		if (mCurrentLocation != null) {

			for (Floor floor : mCurrentLocation.getFloors()) {
				if (floor.mAllowed) {
					list.add(floor);
				}
			}
			Collections.sort(list, new Comparator<Floor>() {
				@Override
				public int compare(Floor arg0, Floor arg1) {
					return arg0.mIndex - arg1.mIndex;
				}
			});
		}
		return list;
	}

	/**
	 * The copy lets callers change the list without touching the database-backed collection.
	 */
	public ArrayList<CallType> getCallTypes() {
		return new ArrayList<CallType>(mCallTypes);
	}

	public boolean getConfigUpdateNeeded() {
		return mConfigUpdateNeeded;
	}

	public int getCurrentLocationId() {
		return mCurrentLocationId;
	}

	/**
	 * Returns a clone of the favorite whose index matches, but only when both its floors are set.
	 * It returns null otherwise, including when no location is selected. Callers may change the
	 * clone without changing the stored favorite.
	 */
	public Favorite getFavoritePair(int favoriteIndex) {

		Favorite cloned = null;
		if (mCurrentLocation != null) {
			List<Favorite> favList = mCurrentLocation.getFavorites();
			for (Favorite fav : favList) {
				// FAVORITE_EMPTY marks an unset favorite floor
				if (fav.getFavoriteIndex() == favoriteIndex && fav.getTopFavorite() != Favorite.FAVORITE_EMPTY && fav.getBottomFavorite() != Favorite.FAVORITE_EMPTY) {
					cloned = fav.cloneFavorite();
					return cloned;
				}
			}
		}
		return cloned;
	}

	public List<Floor> getFloorDefinitions() {
		if (mCurrentLocation != null) {
			return mCurrentLocation.getFloors();
		} else {
			return new ArrayList<Floor>();
		}
	}

	/**
	 * Scans every floor and keeps the last match, so with duplicate indexes the later floor wins,
	 * and it returns null when none matches. The current location is read without a null check, so
	 * a location must be selected first.
	 */
	public Floor getFloorWithIndex(int index) {
		Floor match = null;
		List<Floor> list = mCurrentLocation.getFloors();
		for (Floor floor : list) {
			if (floor.mIndex == index) {
				match = floor;
			}
		}
		return match;
	}

	public String getGroupConfigHash() {
		return mGroupConfigHash;
	}

	/**
	 * Returns an empty string when no location is selected.
	 */
	public String getLiftNameWithIndex(int liftIndex, int groupId, int locationId) {
		String name = "";
		if (mCurrentLocation != null) {
			name = mCurrentLocation.getLiftNameWithIndex(liftIndex, groupId, locationId);
		}
		return name;
	}

	public int getLocationCount() {
		return mLocations.size();
	}

	public String getLocationName() {
		String locName = "";
		if (mCurrentLocation != null) {
			locName = mCurrentLocation.getName();
		}
		return locName;
	}

	public List<Location> getLocations() {
		return new ArrayList<Location>(mLocations);
	}

	public String getOriginalServerUrl() {
		return mOrginalServerUrl;
	}

	public String getOriginalSiteName() {
		return mOrginalSiteName;
	}

	public String getPassPhrase() {
		return mPassPhase;
	}

	public boolean getRegistered() {
		return mSiteRegistered;
	}

	public String getServerToken() {
		return mServerToken;
	}

	public String getServerUrl() {
		return mServerUrl;
	}

	public int getSiteCatalyst() {
		return mSiteCatalyst;
	}

	public byte[] getSiteCertificate() {
		return mSiteCertificate;
	}

	public String getSiteCommonApiVersion() {
		return mCommonApiVersion;
	}

	public int getSiteId() {
		return Id;
	}

	public float getSiteLatitude() {
		return mSiteLattitude;
	}

	public float getSiteLongitude() {
		return mSiteLongitude;
	}

	public String getSiteMopApiVersion() {
		return mMopApiVersion;
	}

	public String getSiteName() {
		return mSiteName;
	}

	public float getSiteRadius() {
		return mSiteRadius;
	}

	public boolean getWelcomeShown() {
		return mWelcomeScreenShown;
	}

	/**
	 * Takes the recent favorite pair and reports true if any later favorite holds the same two
	 * floors in either order. Example: recent top 5 and bottom 2 match a favorite with top 2 and
	 * bottom 5. The first list entry is skipped by its position, not by its index.
	 */
	public boolean isInFavorites() {
		boolean ret = false;
		Favorite recent = getFavoritePair(Favorite.RECENT_FAVORITE);
		if (recent == null) {
			return false;
		}
		if (mCurrentLocation != null) {
			List<Favorite> favList = mCurrentLocation.getFavorites();
			int i = 0;
			for (Favorite fav : favList) {
				if (i != 0) {
					if (fav.getBottomFavorite() == recent.getBottomFavorite() && fav.getTopFavorite() == recent.getTopFavorite()) {
						ret = true;
					} else if (fav.getBottomFavorite() == recent.getTopFavorite() && fav.getTopFavorite() == recent.getBottomFavorite()) {
						ret = true;
					}
				}
				i++;
			}
		}
		return ret;
	}

	/**
	 * The certificate is replaced by a one-byte array rather than set to null.
	 */
	public void removeCertificate() {
		mSiteCertificate = new byte[1];
	}

	/**
	 * Removes every location with the given id from the foreign collection, which deletes its row.
	 */
	public void removeLocation(int locationId) {
		for (Location loc : mLocations) {
			if (loc.getLocationId() == locationId) {
				mLocations.remove(loc);
			}
		}
	}

	/**
	 * iterator(0).first() reads the first location row. If SQLException is thrown, the current
	 * selection is left unchanged.
	 */
	public void selectFirstLocation() {
		try {
			mCurrentLocation = mLocations.iterator(0).first();
			mCurrentLocationId = mCurrentLocation.getLocationId();
		} catch (SQLException e) {

		}
	}

	/**
	 * The id is stored even if no location has it, in which case mCurrentLocation keeps its
	 * previous object. When ids repeat, the last match wins.
	 */
	public void selectLocation(int locationId) {
		mCurrentLocationId = locationId;
		for (Location loc : mLocations) {
			if (loc.getLocationId() == locationId) {
				mCurrentLocation = loc;
			}
		}
	}

	public void setCommonApiVersion(String commonApiVersion) {
		mCommonApiVersion = commonApiVersion;
	}

	public void setConfigUpdateNeeded(boolean needed) {
		mConfigUpdateNeeded = needed;
	}

	public void setFloorAccess(JSONObject jsonObject) {
		try {
			// A call type is added only if no stored call type has the same type, so a type listed
			// twice in the JSON is added once.
			if (!jsonObject.isNull("call_types")) {
				JSONArray callTypes = jsonObject.getJSONArray("call_types");
				int callTypeCount = callTypes.length();
				for (int i = 0; i < callTypeCount; i++) {
					JSONObject callTypeObject = callTypes.getJSONObject(i);
					int type = callTypeObject.getInt("type");

					boolean found = false;
					for (CallType callType : mCallTypes) {
						if (callType.getCallType() == type) {
							found = true;
						}
					}
					if (!found) {
						CallType newCallType = new CallType(type, this);
						mCallTypes.add(newCallType);
					}
				}
			}

			// Without a "locations" entry, the top-level "floors" array applies only to the
			// location with id 1.
			if (jsonObject.isNull("locations")) {
				for (Location loc : mLocations) {
					if (loc.getLocationId() == 1) {
						loc.setFloorAccess(jsonObject.getJSONArray("floors"));
					}
				}
			} else {
				JSONArray locations = jsonObject.getJSONArray("locations");
				int locationCount = locations.length();
				for (int i = 0; i < locationCount; i++) {
					int locId = locations.getJSONObject(i).getInt("location_id");
					JSONArray floors = locations.getJSONObject(i).getJSONArray("floors");
					for (Location savedLoc : mLocations) {
						if (savedLoc.getLocationId() == locId) {
							savedLoc.setFloorAccess(floors);
						}
					}
				}
			}
		} catch (JSONException e) {

		}
		// This runs even after a JSONException, so changes made before the failing item are kept
		// and still checked against favorites.
		checkForInvalidFavorites();
	}

	public List<Integer> setGroupConfig(JSONObject jsonObject) {
		Location configLocation = null;
		List<Integer> locationIdList = new Vector<Integer>();
		try {

			if (jsonObject.has("locations") && !jsonObject.isNull("locations")) {
				JSONArray locations = jsonObject.getJSONArray("locations");
				int locCount = locations.length();

				for (int i = 0; i < locCount; i++) {
					boolean found = false;
					JSONObject locObject = locations.getJSONObject(i);

					// Only entries with a non-empty name create or update a location and add an id
					// to the returned list. A missing location_id defaults to 1.
					if (!locObject.isNull("name") && locObject.getString("name").length() > 0) {

						int locationId;
						if (locObject.isNull("location_id")) {
							locationIdList.add(1);
							locationId = 1;
						} else {
							locationId = locObject.getInt("location_id");
							locationIdList.add(locationId);
						}
						for (Location location : mLocations) {
							if (location.getLocationId() == locationId) {
								found = true;
								// An existing location gets only its original name updated, and
								// its display name set through setLocationName is kept.
								location.setOriginalName(locObject.getString("name"));
								configLocation = location;
								break;
							}
						}
						if (!found) {
							Location newLocation = new Location(this, locObject.getString("name"), locationId);
							// Adding to the foreign collection stores the new location before its
							// favorites are initialised.
							mLocations.add(newLocation);
							configLocation = newLocation;
							newLocation.initializeFavorites();
						}
					}

					// Groups go to configLocation, which is the last location matched or created.
					// An entry without a name therefore applies its groups to the previous entry's
					// location, or skips them if there is none yet.
					if (locObject != null && locObject.has("groups") && !locObject.isNull("groups")) {
						JSONArray groups = locObject.getJSONArray("groups");
						if (groups != null) {
							int grpCount = groups.length();
							for (int j = 0; j < grpCount; j++) {
								JSONObject grpObject = groups.getJSONObject(j);
								if (grpObject != null) {
									int groupId = grpObject.getInt("group_id");
									if (configLocation != null) {
										configLocation.setFloorDefinitions(grpObject.getJSONArray("floor_conf"), getSiteId());
										configLocation.setLiftDefinitions(grpObject.getJSONArray("lift_conf"), getSiteId(), groupId);
									}
								}
							}

						}
					}
				}
			}

			if (jsonObject.has("site_coordinates") && !jsonObject.isNull("site_coordinates")) {
				setSiteCoordinates(jsonObject.getString("site_coordinates"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reselecting by the stored id points mCurrentLocation at the matching object in the
		// collection, which may have been created by this call.
		selectLocation(mCurrentLocationId);
		Log.v("zei", "group config PARSING END");
		// Ids are in JSON order and may repeat.
		return locationIdList;
	}

	public void setGroupConfigHash(String hash) {
		mGroupConfigHash = hash;
	}

	/**
	 * Renames every location with the id and writes each change back through the foreign
	 * collection. An SQLException is only printed.
	 */
	public void setLocationName(int locationId, String name) {
		for (Location location : mLocations) {
			if (location.getLocationId() == locationId) {
				location.setName(name);
				try {
					mLocations.update(location);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setMopApiVersion(String mopApiVersion) {
		mMopApiVersion = mopApiVersion;
	}

	public void setOriginalServerUrl(String serverUrl) {
		mOrginalServerUrl = serverUrl;
	}

	public void setOriginalSiteName(String name) {
		mOrginalSiteName = name;
	}

	public void setPassPhrase(String passPhrase) {
		mPassPhase = passPhrase;
	}

	public void setRegistered(boolean isRegistered) {
		mSiteRegistered = isRegistered;
	}

	public void setServerToken(String token) {
		mServerToken = token;
	}

	public void setServerUrl(String serverUrl) {
		mServerUrl = serverUrl;
	}

	public void setSiteCatalyst(int value) {

		mSiteCatalyst = value;

	}

	public void setSiteCertificate(byte[] cert) {
		mSiteCertificate = cert;
	}

	/**
	 * Splits "lat,lon,radius" on commas into three parts. Example: "60.1,24.9,500" gives "60.1"
	 * with offset 5, then "24.9" with offset 10, then "500". Text after a third comma is ignored.
	 */
	public void setSiteCoordinates(String coordString) {
		String[] geolocationsRaw = {"", "", ""};
		if (coordString.length() > 0) {
			int offset = 0;
			for (int i = 0; i < 3; i++) {
				int index = coordString.indexOf(',', offset);
				// When no further comma is found, the part runs to the end of the string.
				if (index == -1 && index < coordString.length()) {
					index = coordString.length();
				}
				geolocationsRaw[i] = coordString.substring(offset, index);
				// Adding one skips the comma, so the next search starts at the following part.
				offset += geolocationsRaw[i].length() + 1;
			}
		}
		// If a part is not a number or is missing (an empty string has none), that value and all
		// later ones keep their previous values.
		try {
			setSiteLatitude(Float.valueOf(geolocationsRaw[0]));
			setSiteLongitude(Float.valueOf(geolocationsRaw[1]));
			setSiteRadius(Float.valueOf(geolocationsRaw[2]));
		} catch (NumberFormatException e) {

		}
	}

	public void setSiteId(int id) {
		Id = id;
	}

	void setSiteLatitude(float latitude) {
		mSiteLattitude = latitude;
	}

	void setSiteLongitude(float longitude) {
		mSiteLongitude = longitude;
	}

	public void setSiteName(String name) {
		mSiteName = name;
	}

	void setSiteRadius(float radius) {
		mSiteRadius = radius;
	}

	public void setWelcomeShown(boolean shown) {
		mWelcomeScreenShown = shown;
	}

	/**
	 * Does nothing when no location is selected.
	 */
	public void storeFavorite(Favorite newFav) {
		if (mCurrentLocation != null) {
			mCurrentLocation.storeFavorite(newFav);
		}
	}
}
