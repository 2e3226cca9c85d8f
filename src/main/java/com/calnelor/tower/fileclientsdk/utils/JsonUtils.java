/*
 * Wraps fastjson conversions between Java objects and JSON text. Each method catches any exception
 * from the parser or serializer, logs it, and returns a fallback value instead of throwing. The
 * fallbacks are an empty string, null, an empty list or an empty map, so callers must check
 * results rather than catch exceptions.
 */
package com.calnelor.tower.fileclientsdk.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * json解析方法
 *
 */
public class JsonUtils {

	private static Logger logger = LoggerFactory.getLogger(JsonUtils.class);

	/**
	 * 将object转为string
	 * @param obj
	 * @return
	 */
	public static String writeObjectToFastJson(Object obj) {
		// Stays empty only when toJSONString throws; the error is logged and not rethrown.
		String jsonStr = "";
		try {
			jsonStr = JSONObject.toJSONString(obj);
		} catch (Exception e) {
			logger.error("Map序列化错误 " + e.getMessage(), e);
		}

		return jsonStr;
	}

	/**
	 * 解析实体
	 * @param json
	 * @param object
	 * @param <T>
	 * @return
	 */
	public static <T> T writeFastJsonToObject(String json, Class<T> object) {
		// Null is returned when parsing fails, for example on malformed text or a type mismatch.
		T instance = null;
		try {
			instance = JSONObject.parseObject(json, object);
		} catch (Exception e) {
			logger.error("解析文本错误!", e);
		}
		return instance;
	}

	/**
	 * 将string转为list<object>
	 * @param json
	 * @param object
	 * @return
	 */
	public static <T> List<T> writeFastJsonToListObject(String json, Class<T> object) {
		// This empty list is returned only if parseArray throws; on success it is replaced by the
		// parser's own list.
		List<T> jsonList = Lists.newArrayList();

		try {
			jsonList = JSONObject.parseArray(json, object);
		} catch (Exception e) {
			logger.error("解析文本错误!", e);
		}

		return jsonList;
	}

	/**
	 * 将string转为map
	 * @param json
	 * @return
	 */
	public static Map writeFastJsonToMap(String json) {
		// Survives only when parsing throws; otherwise replaced by the parsed JSONObject, which
		// fastjson implements as a Map<String, Object>.
		Map<String, Object> instance = Maps.newHashMap();
		try {
			instance = JSONObject.parseObject(json);
		} catch (Exception e) {
			logger.error("解析文本错误!", e);
		}
		return instance;
	}

}
