// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.common.util.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class JsonParserUtils {
	private static final JsonParserUtils single = new JsonParserUtils();
	private final Gson gson = new Gson();

	public static JsonParserUtils getDefault() {
		return single;
	}

	public Map<String, Object> jsonToMap(String json) {
		return gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
	}
}
