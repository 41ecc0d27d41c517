package pt.sapo.android.cloudpt;

/**
 * App-wide constants.
 */
public final class Constants {

	/**
	 * Notification ids of the transfer services and the player; 4 is taken by the camera uploaders.
	 */
	public static final class Notifications {
		/**
		 * These ids must stay distinct from each other and from 4, or one notification replaces
		 * another.
		 */
		public static final int DOWNLOADS = 1;
		public static final int UPLOADS = 2;
		public static final int PLAYER = 3;
	}
}
