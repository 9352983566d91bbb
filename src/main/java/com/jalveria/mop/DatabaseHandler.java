/*
 * Opens the app's ORMLite SQLite database and hands out cached DAOs for its eight entity tables. A
 * fresh install creates all tables in onCreate. An upgrade from version 2 drops the older tables
 * and recreates the full set, and the version the database had before upgrading is recorded in a
 * public static field. Each DAO is fetched on first request and forgotten when the helper closes.
 */
package com.jalveria.mop;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Class that handles database operations / initialization
 *
 */
public class DatabaseHandler extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this above the stored version makes the helper call onUpgrade when the database is
	 * next opened.
	 */
	public static final int DATABASE_VERSION = 3;

	private static final String DATABASE_NAME = "mopSite.db";

	/**
	 * Holds the pre-upgrade version once onUpgrade has run. Until then it equals DATABASE_VERSION,
	 * so a value of 2 means the tables were rebuilt from version 2 in this process.
	 */
	public static int DATABASE_OLD_VERSION = 3;

	private Dao<Site, Integer> siteDao;
	private Dao<CommonSchema, Integer> commonSchemaDao;
	private Dao<MopSchema, Integer> mopSchemaDao;
	private Dao<Floor, Integer> floorDao;
	private Dao<Favorite, Integer> favoriteDao;
	private Dao<Lift, Integer> liftDao;
	private Dao<Location, Integer> locationDao;
	private Dao<CallType, Integer> callTypeDao;

	/** Constructor */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		siteDao = null;
		commonSchemaDao = null;
		mopSchemaDao = null;
		floorDao = null;
		favoriteDao = null;
		liftDao = null;
		locationDao = null;
		callTypeDao = null;
	}

	/**
	 * Clearing the cached DAOs makes the next getter request a new one from the helper instead of
	 * reusing one obtained before closing.
	 */
	@Override
	public void close() {
		super.close();
		siteDao = null;
		commonSchemaDao = null;
		mopSchemaDao = null;
		floorDao = null;
		favoriteDao = null;
		liftDao = null;
		locationDao = null;
		callTypeDao = null;

	}

	/** Accessors for database objects */
	public Dao<CallType, Integer> getCallTypeDao() throws SQLException {
		// On the first call this asks ORMLite for the DAO, and later calls return the cached one.
		// Every getter below follows the same pattern.
		if (callTypeDao == null) {
			callTypeDao = getDao(CallType.class);
		}
		return callTypeDao;
	}

	public Dao<CommonSchema, Integer> getCommonApiDao() throws SQLException {
		if (commonSchemaDao == null) {
			commonSchemaDao = getDao(CommonSchema.class);
		}
		return commonSchemaDao;
	}

	public Dao<Favorite, Integer> getFavoriteDao() throws SQLException {
		if (favoriteDao == null) {
			favoriteDao = getDao(Favorite.class);
		}
		return favoriteDao;
	}

	public Dao<Floor, Integer> getFloorDao() throws SQLException {
		if (floorDao == null) {
			floorDao = getDao(Floor.class);
		}
		return floorDao;
	}
	
	public Dao<Lift, Integer> getLiftDao() throws SQLException {
		if (liftDao == null) {
			liftDao = getDao(Lift.class);
		}
		return liftDao;
	}
	
	public Dao<Location, Integer> getLocationDao() throws SQLException {
		if (locationDao == null) {
			locationDao = getDao(Location.class);
		}
		return locationDao;
	}

	public Dao<MopSchema, Integer> getMopApiDao() throws SQLException {
		if (mopSchemaDao == null) {
			mopSchemaDao = getDao(MopSchema.class);
		}
		return mopSchemaDao;
	}

	public Dao<Site, Integer> getSiteDao() throws SQLException {
		if (siteDao == null) {
			siteDao = getDao(Site.class);
		}
		return siteDao;
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		// Any failure aborts creation with an unchecked exception, because this callback cannot
		// throw SQLException.
		try { 
			TableUtils.createTable(connectionSource, Site.class);
			TableUtils.createTable(connectionSource, Floor.class);
			TableUtils.createTable(connectionSource, Favorite.class);
			TableUtils.createTable(connectionSource, Lift.class);
			TableUtils.createTable(connectionSource, Location.class);
			TableUtils.createTable(connectionSource, CommonSchema.class);
			TableUtils.createTable(connectionSource, MopSchema.class);
			TableUtils.createTable(connectionSource, CallType.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {

		DATABASE_OLD_VERSION = oldVersion;

		try {
			
			// Only a version 2 database is rebuilt; any other old version keeps its tables
			// unchanged.
			if (oldVersion == 2) {

				// Delete the old entities
				TableUtils.dropTable(connectionSource, Site.class, true);
				TableUtils.dropTable(connectionSource, Floor.class, true);
				TableUtils.dropTable(connectionSource, Favorite.class, true);
				TableUtils.dropTable(connectionSource, Lift.class, true);
				TableUtils.dropTable(connectionSource, Location.class, true);
				TableUtils.dropTable(connectionSource, CommonSchema.class, true);
				TableUtils.dropTable(connectionSource, MopSchema.class, true);
				
				// Create new database	
				TableUtils.createTable(connectionSource, Site.class);
				TableUtils.createTable(connectionSource, Floor.class);
				TableUtils.createTable(connectionSource, Favorite.class);
				TableUtils.createTable(connectionSource, Lift.class);
				TableUtils.createTable(connectionSource, Location.class);
				TableUtils.createTable(connectionSource, CommonSchema.class);
				TableUtils.createTable(connectionSource, MopSchema.class);
				TableUtils.createTable(connectionSource, CallType.class);
			}
			
		} catch (SQLException e) {
			// database upgrade failed, ignore
		}
	}
}
