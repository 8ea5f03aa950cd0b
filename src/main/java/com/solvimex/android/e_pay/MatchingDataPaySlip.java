package com.solvimex.android.e_pay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the payslip folders that slip_list returns: [{"name": ..., "files": [{"id", "key", "name",
 * "display"}, ...]}, ...]. A file is found again by its display text.
 */
public class MatchingDataPaySlip {

    /**
     * Folder name to the display texts of its files, both in the server's order.
     */
    public static HashMap<String, List<String>> getData(JSONArray folders) throws JSONException {
        LinkedHashMap<String, List<String>> detail = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < folders.length(); i++) {
            JSONObject folder = folders.getJSONObject(i);
            JSONArray files = folder.getJSONArray("files");
            List<String> displays = new ArrayList<String>();
            for (int j = 0; j < files.length(); j++) {
                displays.add(files.getJSONObject(j).get("display") + "");
            }
            detail.put(folder.get("name") + "", displays);
        }
        return detail;
    }

    public static String getFileId(JSONArray folders, String display) {
        return getFile(folders, display).optString("id");
    }

    public static String getFileKey(JSONArray folders, String display) {
        return getFile(folders, display).optString("key");
    }

    public static String getFileName(JSONArray folders, String display) {
        return getFile(folders, display).optString("name");
    }

    /**
     * The first file with that display text, or an empty object when there is none.
     */
    private static JSONObject getFile(JSONArray folders, String display) {
        for (int i = 0; i < folders.length(); i++) {
            JSONArray files = folders.optJSONObject(i).optJSONArray("files");
            for (int j = 0; j < files.length(); j++) {
                if (display.equals(files.optJSONObject(j).optString("display"))) {
                    return files.optJSONObject(j);
                }
            }
        }
        return new JSONObject();
    }
}
