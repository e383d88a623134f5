/*
 * Turns a JSON array of objects into a list of plain maps, one map per element, keeping each
 * field's value as org.json returns it.
 */
package com.elvatia.esale.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	/**
	 * One map per object of the array, keyed by the JSON field names.
	 */
	public static List<Map<String, Object>> toMapList(JSONArray array) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			// Throws JSONException when an element is not an object.
			JSONObject jobj = array.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = jobj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Values keep their JSON types, so nested objects stay JSONObject or JSONArray and
				// JSON null arrives as JSONObject.NULL rather than Java null.
				map.put(key, jobj.get(key));
			}
			list.add(map);
		}
		return list;
	}
}
