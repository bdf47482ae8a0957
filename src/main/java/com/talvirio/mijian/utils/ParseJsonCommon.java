/*
 * Turns a JSON array text into a list of new instances of a holder class. Each String field gets
 * the value of the key with the same name, found by reflection. The model classes depend on this,
 * so their field names must equal the reply keys.
 */
package com.talvirio.mijian.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a JSON array of objects into holder objects.
 */
public class ParseJsonCommon {

	/**
	 * Makes one new instance of cls per array element and sets each of its String fields from
	 * the key of the same name; a missing or null key leaves the field null. Throws when the
	 * text is not a JSON array of objects.
	 */
	public static List<Object> parseJsonData(String jsonArrayText, Class<?> cls)
			throws Exception {
		List<Object> list = new ArrayList<Object>();
		JSONArray array = new JSONArray(jsonArrayText);
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// newInstance needs an accessible no-argument constructor; giving a holder only
			// constructors with arguments makes every parse throw.
			Object obj = cls.newInstance();
			for (Field field : cls.getDeclaredFields()) {
				// Static fields, fields that are not String, and keys that are absent or null are
				// skipped, so those fields keep whatever the constructor left, null for the
				// holders.
				if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class
						|| !item.has(field.getName()) || item.isNull(field.getName())) {
					continue;
				}
				// The holders' fields are private, so access must be opened before set.
				field.setAccessible(true);
				// getString turns non-string values into text, so a reply value 5 is stored as
				// "5".
				field.set(obj, item.getString(field.getName()));
			}
			list.add(obj);
		}
		return list;
	}
}
