/*
 * Converts between JSON string arrays and Java string lists, so callers can keep id lists as text.
 */
package billing.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores lists of ids as JSON arrays of strings.
 */
public final class JsonListUtils {

    /**
     * Invalid JSON gives an empty list.
     */
    public static ArrayList<String> parseList(String json) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // If an element throws partway through, the elements read before it stay in the
                // returned list.
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.d("w", "parseList fail ： " + e.getMessage());
        }
        return list;
    }

    public static String toJson(List<String> list) {
        // E.g. a list of a and b gives the text ["a","b"].
        return new JSONArray(list).toString();
    }
}
