/*
 * Download categories, each mapping to a storage folder on the device. parse and
 * toPath(JSONObject) turn a record's "downloadType" string into one of these constants.
 */
package pt.sapo.android.cloudpt.utils;

import android.content.Context;

import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.annotation.Inject;

public enum DownloadType {
	cache, offline, playlist, export;

	/**
	 * Any unknown, misspelled or null name falls back to export. valueOf throws for these, and the
	 * catch swallows the exception.
	 */
	public static DownloadType parse(String type) {
		try {
			return DownloadType.valueOf(type);
		} catch (Exception e) {
			return export;
		}
	}

	/**
	 * export matches no case, so it yields null. cache uses the external cache dir, while offline
	 * and playlist use subfolders of the external files dir.
	 */
	public String toPath() {
		String path = null;
		switch (this) {
		case cache:
			path = context.getExternalCacheDir().getAbsolutePath();
			break;
		case offline:
			path = context.getExternalFilesDir(null).getAbsolutePath()
					+ "/offline";
			break;
		case playlist:
			path = context.getExternalFilesDir(null).getAbsolutePath()
					+ "/playlist";
			break;
		}
		return path;
	}

	/**
	 * The context is injected statically and must be set before toPath is called.
	 */
	@Inject
	static Context context;

	/**
	 * A record with no "downloadType" gives an empty string, which parse maps to export, so the
	 * result is null.
	 */
	public static String toPath(JSONObject file) {
		return parse(file.optString("downloadType")).toPath();
	}
}
