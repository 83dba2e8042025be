package com.telrerex.json;

import java.util.ArrayList;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;

/**
 * Jackson 解析工具，忽略未知字段
 */
public class Jackson {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	static {
		// Server fields with no matching property are skipped instead of failing the whole read.
		MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static <T> ArrayList<T> getList(JSONArray array, Class<T> clazz) throws Exception {
		// A null array gives an empty, modifiable list rather than null.
		if (array == null) {
			return new ArrayList<T>();
		}
		return MAPPER.readValue(array.toString(),
				MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, clazz));
	}
}
