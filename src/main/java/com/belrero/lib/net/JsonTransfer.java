/*
 * Reads one named field (by default "data") from an org.json JSONObject and maps it to a Java
 * object with Gson, and serializes objects back to JSON. Errors while reading the source or the
 * field are printed and swallowed.
 */
package com.belrero.lib.net;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class JsonTransfer {
	/**
	 * 封装并解析 data 字段
	 */
	public static <T> T fromJson(String src, Type type) {

		return fromJson(src, type, "data");
	}

	public static <T> T fromJson(String src, Type type, String name) {
		T t = null;
		try {
			JSONObject jsonObject = new JSONObject(src);
			t = fromJson(jsonObject, type, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

	public static <T> T fromJson(JSONObject src, Type type) {

		return fromJson(src, type, "data");

	}

	public static <T> T fromJson(JSONObject src, Type type, String name) {

		Gson gson = new Gson();
		String data = "";
		try {
			data = src.getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the field could not be read, data stays empty and Gson returns null.
		return gson.fromJson(data, type);
	}

	public static <T> T fromJson(JSONObject src, Class<T> clazz) {

		return fromJson(src, clazz, "data");

	}

	/**
	 * A Class argument selects these overloads over the Type ones, and they map the first element
	 * of an array field instead of the whole field.
	 */
	public static <T> T fromJson(JSONObject src, Class<T> clazz, String name) {

		Gson gson = new Gson();
		String data = "";
		try {
			// 取数组字段的第一个元素
			data = src.getJSONArray(name).getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gson.fromJson(data, clazz);
	}

	public static String toJson(Object src) {
		Gson gson = new Gson();
		String data = "";
		try {
			data = gson.toJson(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public static <T> T simpleFromJson(String src, Class<T> clazz) {

		Gson gson = new Gson();
		String data = src;
		return gson.fromJson(data, clazz);
	}

	public static <T> T simpleFromJson(String src, Type type) {
		Gson gson = new Gson();
		return gson.fromJson(src, type);
	}

}
