/*
 * Message types passed between the file transfer, player and UI code. Each nested class is a small
 * value carrier. Transfer events share the File base, which holds the record and a progress count.
 * The finished variants default that count to 10000. Player events come in three kinds: state
 * reports (PlayerState, PlayerTrackState, PlayerShuffleState, PlayerRepeatState, PlayerUIState),
 * commands (the PlayerAction classes) and a Playlist snapshot.
 */
package pt.sapo.android.cloudpt.utils;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.services.MediaPlayerService2;

public class Events {

	/**
	 * Base for transfer events, carrying the JSON file record and a progress value in the same
	 * units the finished events use.
	 */
	public static class File {
		public JSONObject file;
		public long progress;

		public File(JSONObject file, long progress) {
			this.file = file;
			this.progress = progress;
		}
	}

	public static class FileDownload extends File {

		public FileDownload(JSONObject file, long progress) {
			super(file, progress);
		}
	}

	/**
	 * Download finished event. The one-argument constructor fixes progress at 10000, and the
	 * two-argument form lets the sender supply its own value.
	 */
	public static class FileDownloadFinished extends FileDownload {

		public FileDownloadFinished(JSONObject file) {
			super(file, 10000);
		}

		public FileDownloadFinished(JSONObject file, long progress) {
			super(file, progress);
		}

	}

	public static class FileUpload extends File {

		public FileUpload(JSONObject file, long progress) {
			super(file, progress);
		}
	}

	/**
	 * Upload counterpart of FileDownloadFinished, using the same 10000 default.
	 */
	public static class FileUploadFinished extends FileUpload {

		public FileUploadFinished(JSONObject file) {
			super(file, 10000);
		}

		public FileUploadFinished(JSONObject file, long progress) {
			super(file, progress);
		}

	}

	public static class PlayerState {

		public MediaPlayerService2.PlayerStates state;

		public PlayerState(MediaPlayerService2.PlayerStates state) {
			this.state = state;
		}
	}

	public static class PlayerUIState {

		public boolean visible;

		public PlayerUIState(boolean visible) {
			this.visible = visible;
		}
	}

	/**
	 * Carries the current playback position and the track duration as two ints, set by the sender.
	 */
	public static class PlayerTrackState {

		public int currentPos;
		public int duration;

		public PlayerTrackState(int currentPos, int duration) {
			this.currentPos = currentPos;
			this.duration = duration;
		}
	}

	public static class Playlist {
		public JSONObject[] playlist;

		public Playlist(JSONObject[] playlist) {
			this.playlist = playlist;
		}
	}

	/**
	 * The action classes with no fields carry no data. Receivers react to the event type alone.
	 */
	public static class PlayerActionPlayPause {

	}

	public static class PlayerActionStop {

	}

	public static class PlayerActionPrevious {

	}

	public static class PlayerActionNext {

	}

	public static class PlayerActionRepeat {

	}

	public static class PlayerActionShuffle {

	}

	/**
	 * Seek command whose position is an int chosen by the sender.
	 */
	public static class PlayerActionSeek {
		public int position;

		public PlayerActionSeek(int position) {
			this.position = position;
		}
	}

	/**
	 * Selects an item to play, giving both its index and its JSON record.
	 */
	public static class PlayerActionPick {
		public int position;
		public JSONObject item;

		public PlayerActionPick(int position, JSONObject item) {
			this.position = position;
			this.item = item;
		}
	}

	public static class PlayerShuffleState {
		public boolean state;

		public PlayerShuffleState(boolean state) {
			this.state = state;
		}
	}

	public static class PlayerRepeatState {
		public MediaPlayerService2.RepeatStates state;

		public PlayerRepeatState(MediaPlayerService2.RepeatStates state) {
			this.state = state;
		}
	}

}
