/*
 * AbstractCursor keeps the position, and each getter reads the current row through getPosition.
 * The narrower numeric getters cast getLong or getDouble, so a value past the int range wraps. A
 * missing key gives 0 through the opt* defaults rather than an error.
 */
package pt.sapo.mobile.android.sapokit.db;

import android.database.AbstractCursor;

import org.json.JSONObject;

/**
 * Exposes JSON rows as a read-only Cursor: the given columns in their order, read from each row by
 * name, plus a trailing "_id" column holding the row position.
 */
public class CursorFromJSONWrapper extends AbstractCursor {

	JSONObject[] rows;
	String[] columns;

	public CursorFromJSONWrapper(JSONObject[] rows, String[] columns) {
		this.rows = rows == null ? new JSONObject[0] : rows;
		// One extra slot holds "_id": columns {"name","size"} become name, size, _id, and isId(2)
		// is true. A null columns array fails here.
		this.columns = new String[columns.length + 1];
		System.arraycopy(columns, 0, this.columns, 0, columns.length);
		this.columns[columns.length] = "_id";
	}

	@Override
	public String[] getColumnNames() {
		return columns;
	}

	@Override
	public int getCount() {
		return rows.length;
	}

	private boolean isId(int column) {
		return column == columns.length - 1;
	}

	private JSONObject row() {
		return rows[getPosition()];
	}

	@Override
	public String getString(int column) {
		if (isId(column)) {
			return String.valueOf(getPosition());
		}
		// isNull is true for a missing key and for JSON null alike, so both give null here rather
		// than optString's empty string.
		return isNull(column) ? null : row().optString(columns[column]);
	}

	@Override
	public short getShort(int column) {
		return (short) getLong(column);
	}

	@Override
	public int getInt(int column) {
		return (int) getLong(column);
	}

	@Override
	public long getLong(int column) {
		return isId(column) ? getPosition() : row().optLong(columns[column]);
	}

	@Override
	public float getFloat(int column) {
		return (float) getDouble(column);
	}

	@Override
	public double getDouble(int column) {
		return isId(column) ? getPosition() : row().optDouble(columns[column], 0);
	}

	@Override
	public boolean isNull(int column) {
		return !isId(column) && row().isNull(columns[column]);
	}
}
