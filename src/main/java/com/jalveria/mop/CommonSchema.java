package com.jalveria.mop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity used to store latest valid commonapi version.
 *
 */
@DatabaseTable(tableName = "commonschema")
public class CommonSchema {
	 
	@DatabaseField(generatedId = true)
	private int Id;
	
	@DatabaseField
	private String mCommonApiVersion;
	
	@DatabaseField
	private String mCommonApiSchema;
	
	public String getCommonApiSchema() {
		return mCommonApiSchema;
	}
	
	public String getCommonApiVersion() {
		return mCommonApiVersion;
	}
	
	/**
	 * Method to save latest commonapi version and schema to database.
	 * @param commonApiVersion
	 * @param commonApiSchema
	 */
	public void storeCommonApi(String commonApiVersion, String commonApiSchema){
	 
		// This only sets the fields. The caller must still save this object through its DAO for
		// the values to reach the database.
		mCommonApiVersion = commonApiVersion; 
		mCommonApiSchema = commonApiSchema;
	}
}
