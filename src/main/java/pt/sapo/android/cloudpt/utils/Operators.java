/*
 * Static null-tolerant emptiness checks for strings and collections. The class has a private
 * constructor, so it cannot be instantiated.
 */
package pt.sapo.android.cloudpt.utils;

import android.text.TextUtils;

import java.util.Collection;

public class Operators {
	private Operators(){
		
	}
	
	public static boolean isEmpty(String string) {
		return TextUtils.isEmpty(string);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean isEmpty(Collection col) {
		// Returns true for null or for a collection whose size is zero.
		return col == null || (col != null && col.size() <= 0);
	}
}
