/*
 * Defines the schema for the contacts table, keyed by contact_jid, and the SQLCipher statements
 * that create it or drop and rebuild it.
 */
package com.ixtafen.ixtafen.db;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactsTable {

	/**
	 * Database creation SQL statement
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE contacts (" +
		"contact_jid VARCHAR PRIMARY KEY  NOT NULL ," +
		"contact_first_name VARCHAR DEFAULT (null) ," +
		"contact_pic TEXT," +
		"contact_blocked VARCHAR," +
		"contact_organization VARCHAR," +
		"contact_on_app INTEGER DEFAULT (0) ," +
		"contact_score INTEGER DEFAULT (0) , " +
		"contact_last_name VARCHAR, " +
		"contact_email VARCHAR, " +
		"contact_phone_number VARCHAR);";

	/**
	 * Runs the CREATE statement as is; it fails if a contacts table already exists, so call it
	 * only on a database that lacks one.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Ignores both version numbers and discards every stored contact row before recreating the
	 * empty table.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS contacts");
		onCreate(database);
	}


}
