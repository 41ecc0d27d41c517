/*
 * Presents a list of objects as an Android cursor, with one row per element and one column per
 * public field of the first element, read by reflection, plus a final "_id" column that holds the
 * row position. Moving the cursor caches the current element in onMove, and each getter reads the
 * field at the given column index from that element.
 */
package pt.sapo.mobile.android.sapokit.db;

import android.database.AbstractCursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CursorFromListWrapper <T> extends AbstractCursor {

	List<T> list;
	String[] mColumnNames = null;
	Field[] fields;
	int currentPos = -1;
	T currentObj;
	
	public CursorFromListWrapper (List<T> list) {
		this.list = list;
		// Columns come from the first element's class, so every element is read through that
		// class's public fields.
		this.fields = list.get(0).getClass().getFields();
	}
	
	@Override
	public String[] getColumnNames() {
		if (mColumnNames == null) {
			List<String> columnNames = new ArrayList<String>();
			for (Field field : fields) {
		        columnNames.add(field.getName());
			}
			// Extra column past the public fields, backed by the cursor position
			columnNames.add("_id");
			
			// Built once and cached, so column index i matches fields[i] and index fields.length
			// is "_id".
			mColumnNames = columnNames.toArray(new String[0]);
		}
		return mColumnNames;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		currentPos = newPosition;
		// Getters read only this cached element, so they reflect the row last moved to.
		currentObj = list.get(currentPos);
    	return super.onMove(oldPosition, newPosition);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public double getDouble(int column) {
		try {
			return fields[column].getDouble(currentObj);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// A failed reflective read is printed and yields 0 rather than throwing.
		return 0;
	}

	@Override
	public float getFloat(int column) {
		try {
			return fields[column].getFloat(currentObj);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int getInt(int column) {
	    try {
	    	// With three fields, for example, column 3 is "_id" and returns the position, such as
	    	// 0 for the first row.
	    	if (column >= fields.length) {
	    		return currentPos;
	    	} else {
	    		return fields[column].getInt(currentObj);
	    	}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public long getLong(int column) {
	    try {
	    	if (column >= fields.length) {
	    		return currentPos;
	    	} else {
	    		return fields[column].getLong(currentObj);
	    	}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public short getShort(int column) {
		try {
			return fields[column].getShort(currentObj);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public String getString(int column) {
	    try {
	    	if (column >= fields.length) {
	    		// The position as text, such as "2" for the third row.
	    		return currentPos + "";
	    	} else {
	    		Object obj = fields[column].get(currentObj);
				
				return obj != null ? obj.toString() : null;
	    	}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isNull(int column) {
		try {
			// The "_id" column past the fields is the row position, never null.
			return column < fields.length && fields[column].get(currentObj) == null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

}
