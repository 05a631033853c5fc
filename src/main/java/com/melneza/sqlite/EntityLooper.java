/*
 * Callback that receives an entity of type T together with a Cursor.
 */
package com.melneza.sqlite;

import android.database.Cursor;

public interface EntityLooper<T> {
	public void each(T entity, Cursor cursor);
}
