/*
 * Checks that fields bound with @InjectPreference follow the default shared preferences in both
 * directions. Utils.canDownloadPlaylist reads the stored playlist_download_type.
 * Uploader2.cancelAll writes an empty JSON array back to toUpload.
 */
package pt.sapo.mobile.android.sapokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.utils.Utils;

/**
 * {@code @InjectPreference} fields read and write the default shared preferences.
 */
@RunWith(AppTestRunner.class)
public class InjectPreferenceTest {

	/**
	 * The default preferences of the Robolectric application, the store the injected fields are
	 * expected to use.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void fieldReadsTheStoredPreference() {
		// commit() writes synchronously, so the very next read through the field already sees "2".
		prefs().edit().putString("playlist_download_type", "2").commit();
		assertTrue(Utils.canDownloadPlaylist());
		prefs().edit().putString("playlist_download_type", "0").commit();
		assertFalse(Utils.canDownloadPlaylist());
	}

	@Test
	public void fieldAssignmentStoresThePreference() {
		// A one-entry upload queue in the JSON form the field stores.
		prefs().edit().putString("toUpload", "[[\"content://x/1\",\"/\"]]").commit();
		Uploader2.cancelAll();
		// Emptying the queue through the injected field must write "[]" back to the preference.
		assertEquals("[]", prefs().getString("toUpload", null));
	}
}
