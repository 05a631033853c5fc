/*
 * Null-tolerant helpers around org.json: parse text into JSONObject or JSONArray, read typed
 * fields with fixed defaults, and serialize any object with Gson. Parsing returns null for null or
 * empty text and turns parse errors into BadNetworkException after printing the stack trace. The
 * getters return null, 0 or false both when the object is null and when the key is missing or
 * holds JSON null, so callers cannot tell those cases from a real default value.
 */
package com.melneza.common.utils;

import com.melneza.common.exception.BadNetworkException;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static JSONObject toObj(String json) throws BadNetworkException {
        // Empty input yields null rather than an exception, so callers must null-check the result.
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure, e.g. malformed text, surfaces as BadNetworkException with the
            // JSON error as its cause.
            throw new BadNetworkException(e);
        }
    }

    public static JSONArray toArrayObj(String json) throws BadNetworkException {
        // Same contract as toObj, for text holding an array.
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BadNetworkException(e);
        }
    }

    public static String getString(JSONObject obj, String key) {
        // isNull is true for a missing key as well as an explicit JSON null; non-string values
        // such as numbers come back in their string form.
        return obj == null || obj.isNull(key) ? null : obj.optString(key, null);
    }

    public static int getInt(JSONObject obj, String key) {
        // Numeric strings such as "44" convert to 44; values that are not numbers fall back to 0.
        return obj == null || obj.isNull(key) ? 0 : obj.optInt(key, 0);
    }

    public static long getLong(JSONObject obj, String key) {
        return obj == null || obj.isNull(key) ? 0 : obj.optLong(key, 0);
    }

    public static boolean getBoolean(JSONObject obj, String key) {
        // A value that is neither a boolean nor the string true or false yields false.
        return obj == null || obj.isNull(key) ? false : obj.optBoolean(key, false);
    }

    public static JSONObject getJSONObject(JSONObject obj, String key) {
        // Also null when the key holds something other than an object, such as an array.
        return (obj == null || obj.isNull(key)) ? null : obj.optJSONObject(key);
    }

    public static JSONObject getJSONObject(JSONArray array, int index) {
        // Returns null when the index is out of range or the element is not an object.
        try {
            return array.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONArray getJSONArray(JSONObject obj, String key) {
        return obj == null || obj.isNull(key) ? null : obj.optJSONArray(key);
    }

    public static String toString(Object object) {
        if (object == null) {
            // Null stays null instead of becoming the Gson text null.
            return null;
        }
        // A new Gson instance with default settings on each call.
        return new Gson().toJson(object);
    }

    public static void main(String[] args) throws BadNetworkException {
        // Manual check that parses a sample array of objects and prints it.
        System.out
            .println(toArrayObj("[{\"key\":\"GD\",\"name\":\"广东省\",\"num\":\"44\"},{\"key\":\"SH\",\"name\":\"上海市\",\"num\":\"43\"},"
                + "{\"key\":\"UB\",\"name\":\"湖北省\",\"num\":\"10\"},{\"key\":\"BJ\",\"name\":\"北京市\",\"num\":\"8\"},"
                + "{\"key\":\"AH\",\"name\":\"安徽省\",\"num\":\"3\"},{\"key\":\"TJ\",\"name\":\"天津市\",\"num\":\"2\"},"
                + "{\"key\":\"ZJ\",\"name\":\"浙江省\",\"num\":\"2\"},{\"key\":\"CQ\",\"name\":\"重庆市\",\"num\":\"2\"},"
                + "{\"key\":\"SC\",\"name\":\"四川省\",\"num\":\"2\"},{\"key\":\"GZ\",\"name\":\"贵州省\",\"num\":\"0\"},"
                + "{\"key\":\"YN\",\"name\":\"云南省\",\"num\":\"0\"},{\"key\":\"XZ\",\"name\":\"西  藏\",\"num\":\"0\"},"
                + "{\"key\":\"AX\",\"name\":\"陕西省\",\"num\":\"0\"},{\"key\":\"GS\",\"name\":\"甘肃省\",\"num\":\"0\"},"
                + "{\"key\":\"QH\",\"name\":\"青海省\",\"num\":\"0\"},{\"key\":\"NX\",\"name\":\"宁  夏\",\"num\":\"0\"},"
                + "{\"key\":\"XJ\",\"name\":\"新  疆\",\"num\":\"0\"},{\"key\":\"TW\",\"name\":\"台湾省\",\"num\":\"0\"},"
                + "{\"key\":\"XG\",\"name\":\"香  港\",\"num\":\"0\"},{\"key\":\"AM\",\"name\":\"澳  门\",\"num\":\"0\"},"
                + "{\"key\":\"GX\",\"name\":\"广  西\",\"num\":\"0\"},{\"key\":\"HN\",\"name\":\"海南省\",\"num\":\"0\"},"
                + "{\"key\":\"EB\",\"name\":\"河北省\",\"num\":\"0\"},{\"key\":\"SX\",\"name\":\"山西省\",\"num\":\"0\"},"
                + "{\"key\":\"NM\",\"name\":\"内蒙古\",\"num\":\"0\"},{\"key\":\"LN\",\"name\":\"辽宁省\",\"num\":\"0\"},"
                + "{\"key\":\"JL\",\"name\":\"吉林省\",\"num\":\"0\"},{\"key\":\"HL\",\"name\":\"黑龙江\",\"num\":\"0\"},"
                + "{\"key\":\"FJ\",\"name\":\"福建省\",\"num\":\"0\"},{\"key\":\"JX\",\"name\":\"江西省\",\"num\":\"0\"},"
                + "{\"key\":\"SD\",\"name\":\"山东省\",\"num\":\"0\"},{\"key\":\"EN\",\"name\":\"河南省\",\"num\":\"0\"},"
                + "{\"key\":\"UN\",\"name\":\"湖南省\",\"num\":\"0\"},{\"key\":\"JS\",\"name\":\"江苏省\",\"num\":\"0\"}]"));

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ttt", 1);
        map.put("fdsaf", Lists.newArrayList("fdsafds", "fdsafdsa"));
        System.out.println(Lists.newArrayList("fdsafds", "fdsafdsa"));
    }
}
