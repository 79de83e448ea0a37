/*
 * Defines the schema for the messages table with an integer message_id key, plus create and
 * rebuild helpers.
 */
package com.ixtafen.ixtafen.db;

import net.sqlcipher.database.SQLiteDatabase;

public class MessagesTable {

	/**
	 * Database creation SQL statement
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE messages (" +
		"message_id INTEGER PRIMARY KEY  NOT NULL ," +
		"message_from VARCHAR," +
		"message_text TEXT," +
		"message_on VARCHAR," +
		"message_type VARCHAR DEFAULT (0) ," +
		"message_thread VARCHAR DEFAULT (null)," +
		"message_external_id VARCHAR DEFAULT (null) , " +
		"message_attachment VARCHAR, " +
		"message_attachment_type INTEGER, " +
		"message_order INTEGER);";

	/**
	 * Fails if a messages table already exists, so it belongs only in a fresh database or right
	 * after the drop in onUpgrade.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Drops regardless of oldVersion and newVersion, so every stored message is lost on any
	 * upgrade.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS messages");
		onCreate(database);
	}

}
