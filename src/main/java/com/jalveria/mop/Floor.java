/*
 * ORMLite entity for the floor table, one row per floor of a site. Its Location is a required
 * foreign row that is auto-created on insert and refreshed when queried.
 */
package com.jalveria.mop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "floor")
public class Floor {

    @DatabaseField(generatedId = true)
    private int Id;

    @DatabaseField
    public int mIndex;

    @DatabaseField
    public String mMark;

    @DatabaseField
    public boolean mAllowed;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Location mLocation;

    @DatabaseField
    public int mSiteId;

    @DatabaseField
    public int mFloorType;

    /**
     * ORMLite needs this no-argument constructor to build rows from query results.
     */
    public Floor() {
    }

    public Floor(int index, String mark, boolean allowed, Location location, int siteId, int floorType) {
        mIndex = index;
        mMark = mark;
        mAllowed = allowed;
        mLocation = location;
        mSiteId = siteId;
        mFloorType = floorType;
    }
}
