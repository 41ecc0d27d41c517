/*
 * Holds an index-addressed list of comparators that order file-entry JSON objects by directory
 * flag, name, modified date or size. Each reversed ordering is built from the comparator added
 * just before it, so the order of the adds in the static block fixes both the indexes and the
 * pairs.
 */
package pt.sapo.android.cloudpt.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.common.Log;

public class Sorter {

    /**
     * The indexes run 0 folders first, 1 a-z, 2 z-a, 3 newer first, 4 older first, 5 bigger first,
     * 6 smaller first, so reordering the adds changes what each index sorts by.
     */
    static ArrayList<Comparator<JSONObject>> comparators = new ArrayList<Comparator<JSONObject>>();
    static {

        // folders first
        comparators.add(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // Boolean.compareTo puts false before true, so negating it moves is_dir entries to
                // the front, and a missing is_dir counts as false.
                return -(((Boolean) o1.optBoolean("is_dir", false))
                        .compareTo(o2.optBoolean("is_dir", false)));
            }
        });

        // a-z
        comparators.add(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return Api.fileName(o1.optString("path"))
                        .compareToIgnoreCase(Api.fileName(o2.optString("path")));
            }
        });

        // z-a
        comparators.add(Sorter.reverse(Sorter.get(-1)));

        // newer first
        comparators.add(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    return Api.modifiedFormat.parse(o2.optString("modified")).compareTo(
                            Api.modifiedFormat.parse(o1.optString("modified")));
                } catch (ParseException e) {
                    Log.e("Sorter", "Invalid date", e);
                }
                // An unparseable date is logged and the two entries are treated as equal.
                return 0;
            }
        });

        // older first
        comparators.add(Sorter.reverse(Sorter.get(-1)));

        // bigger first
        comparators.add(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // optLong yields 0 when bytes is missing, so such entries sort as empty.
                return -(((Long) o1.optLong("bytes")).compareTo(o2
                        .optLong("bytes")));

            }
        });

        // smaller first
        comparators.add(Sorter.reverse(Sorter.get(-1)));
    }

    static <T> Comparator<T> reverse(final Comparator<T> comparator) {
        return new Comparator<T>() {
            @Override
            public int compare(T object1, T object2) {
                return comparator.compare(object2, object1);
            }
        };
    }

    public static Comparator<JSONObject> get(int index) {
        if (index < 0) {
            index = index + comparators.size();
        }
        // Indexes from -size to size-1 are accepted; anything else makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return comparators.get(index);
    }
}
