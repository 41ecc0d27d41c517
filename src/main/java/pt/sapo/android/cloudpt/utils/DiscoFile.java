/*
 * Plain field holder for a file record; localPath is transient so serializers skip it.
 */
package pt.sapo.android.cloudpt.utils;

public class DiscoFile {
	long bytes;
	String icon;
	boolean is_dir;
	String modified;
	String path;
	transient String localPath;
	boolean thumb_exists;
}
