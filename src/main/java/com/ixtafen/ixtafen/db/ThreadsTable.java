/*
 * Defines the schema for the threads table, keyed by a text thread_id, and the statements that
 * create it or rebuild it from scratch.
 */
package com.ixtafen.ixtafen.db;

import net.sqlcipher.database.SQLiteDatabase;

public class ThreadsTable {

	/**
	 * Database creation SQL statement
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE threads (" +
		"thread_id VARCHAR PRIMARY KEY  NOT NULL  DEFAULT (null) ," +
		"thread_jid VARCHAR," +
		"thread_status INTEGER DEFAULT (1) ," +
		"thread_isown INTEGER," +
		"thread_reason INTEGER," +
		"thread_open_date INTEGER DEFAULT (0) ," +
		"thread_reason_category INTEGER DEFAULT (0) ," +
		"thread_title VARCHAR, " +
		"thread_info TEXT, " +
		"thread_create_date VARCHAR, " +
		"thread_create_order INTEGER, " +
		"thread_email_sent_at INTEGER DEFAULT (0));";

	/**
	 * Plain CREATE without IF NOT EXISTS, so a second call on the same database throws.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The version arguments are unused: all thread rows are discarded and an empty table takes
	 * their place.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS threads");
		onCreate(database);
	}
}
