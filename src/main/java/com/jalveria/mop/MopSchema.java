/*
 * ORMLite row for the mopschema table that keeps one API version and its schema text. storeMopApi
 * sets both in memory only, so persisting the row is left to the caller.
 */
package com.jalveria.mop;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "mopschema")
public class MopSchema {

	@DatabaseField(generatedId = true)
	private int Id;
	@DatabaseField
	private String mMopApiSchema;
	@DatabaseField
	private String mMopApiVersion;

	public String getMopApiSchema() {
		return mMopApiSchema;
	}

	public String getMopApiVersion() {
		return mMopApiVersion;
	}

	public void storeMopApi(String pVersion, String pSchema) {
		mMopApiVersion = pVersion;
		mMopApiSchema = pSchema;
	}

}
