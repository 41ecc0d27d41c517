package pt.sapo.mobile.android.sapokit.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {

	private JSONUtils() {
	}

	/**
	 * The objects of the array under key; no array there gives an empty result.
	 */
	public static JSONObject[] getJSONObjectArray(JSONObject json, String key) throws JSONException {
		// A missing key or a non-array value gives null here, so the result is empty.
		JSONArray array = json.optJSONArray(key);
		JSONObject[] result = new JSONObject[array == null ? 0 : array.length()];
		for (int i = 0; i < result.length; i++) {
			// Throws JSONException when an element is not an object.
			result[i] = array.getJSONObject(i);
		}
		return result;
	}
}
