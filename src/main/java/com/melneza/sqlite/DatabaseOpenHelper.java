/*
 * A SQLiteOpenHelper that runs caller-supplied SQL lists with no cursor factory. The create and
 * upgrade lists must be set through the package-private setters before the database is first
 * opened. Android then calls onCreate for a new file or onUpgrade when the version rises.
 */
package com.melneza.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melneza.common.utils.Lists;

import java.util.List;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private List<String> createSqls;
	private List<String> upgradeSqls;

	DatabaseOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	void setCreateSqls(List<String> createSqls) {
		this.createSqls = createSqls;
	}

	List<String> getCreateSqls() {
		return this.createSqls;
	}

	List<String> getUpgradeSqls() {
		return this.upgradeSqls;
	}

	void setUpgradeSqls(List<String> upgradeSqls) {
		this.upgradeSqls = upgradeSqls;
	}

	boolean tableExists(String tableName) {
		String sql = "select count(*) from Sqlite_master where type ='table' and name = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { tableName });
		try {
			// count(*) always yields one row, so the count itself decides
			return cursor.moveToNext() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (!Lists.isNullOrEmpty(createSqls)) {
			for (String sql : createSqls) {
				// Statements run in list order, and an exception here is not caught.
				db.execSQL(sql);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The version numbers are ignored, so the whole upgrade list runs on any upgrade. Each
		// statement has its own try, so one failing statement does not stop the rest.
		for (String sql : upgradeSqls) {
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
