/*
 * Wires the three table classes into SQLCipher's open helper at schema version 1.
 */
package com.ixtafen.ixtafen.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the "ixtafen" database through SQLCipher's SQLiteOpenHelper and creates or upgrades all
 * three tables together.
 */
public class Database extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ixtafen";
	/**
	 * Raising this number makes the helper call onUpgrade on existing installs, which rebuilds
	 * every table empty.
	 */
	private static final int DATABASE_VERSION = 1;

	public Database(Context context) {
		// Null selects the library's default cursor factory.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Each table is created or rebuilt in the order threads, messages, contacts, always on the
		// same database handle.
		ThreadsTable.onCreate(database);
		MessagesTable.onCreate(database);
		ContactsTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		ThreadsTable.onUpgrade(database, oldVersion, newVersion);
		MessagesTable.onUpgrade(database, oldVersion, newVersion);
		ContactsTable.onUpgrade(database, oldVersion, newVersion);
	}

}
