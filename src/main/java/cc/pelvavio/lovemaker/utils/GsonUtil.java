package cc.pelvavio.lovemaker.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtil {

	private static final Gson gson = new Gson();

	public static String getJson(Object obj) {
		return gson.toJson(obj);
	}

	/**
	 * Null for null or unparsable text, so callers can tell a missing or damaged file.
	 */
	public static <T> T getObj(String json, Class<T> c) {
		if (json == null) {
			return null;
		}
		try {
			return gson.fromJson(json, c);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
