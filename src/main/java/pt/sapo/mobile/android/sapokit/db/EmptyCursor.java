/*
 * With a count of zero, every AbstractCursor move call returns false, so the fixed answers below
 * (null, zero, isNull true) reach only callers that read without moving to a row first.
 */
package pt.sapo.mobile.android.sapokit.db;

import android.database.AbstractCursor;

/**
 * A Cursor with no rows and no columns.
 */
public class EmptyCursor extends AbstractCursor {

	@Override
	public String[] getColumnNames() {
		return new String[0];
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public String getString(int column) {
		return null;
	}

	@Override
	public short getShort(int column) {
		return 0;
	}

	@Override
	public int getInt(int column) {
		return 0;
	}

	@Override
	public long getLong(int column) {
		return 0;
	}

	@Override
	public float getFloat(int column) {
		return 0;
	}

	@Override
	public double getDouble(int column) {
		return 0;
	}

	@Override
	public boolean isNull(int column) {
		return true;
	}
}
