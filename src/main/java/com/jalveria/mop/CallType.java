package com.jalveria.mop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Each row stores one of the call type constants below and belongs to exactly one site.
 */
@DatabaseTable(tableName = "calltype")
public class CallType {

	/** Constants for call type  */
	public static final int NORMAL_CALL          = 0;
	/**
	 * These values are persisted as plain ints, so changing a number changes the meaning of rows
	 * already stored.
	 */
	public static final int HANDICAP_CALL        = 1; 
	public static final int PRIORITY_CALL        = 2;
	public static final int EMPTY_CAR_CALL       = 3;
	public static final int SPACE_ALLOCATION_CALL = 4;
	
	/** Fields used in database */
	@DatabaseField(generatedId = true)
	private int Id;
	
	@DatabaseField
	private int mCallType;
	
	/**
	 * Every call type needs a site, and an unsaved site is inserted when this row is created.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, foreignAutoCreate = true) 
	private Site mSite;
	
	/** No args constructor */
	public CallType(){}
	
	/**
	 * Constructor for a call type of a site.
	 * @param callType
	 * @param site
	 */
	public CallType(int callType, Site site){
		mCallType = callType;
		mSite = site;
	}

	public int getCallType() {
		return mCallType;
	}

}
