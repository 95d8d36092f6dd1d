/*
 * Reads fastjson response objects and converts between JSON and Java objects. A response carries a
 * status field ("ok" or "error", compared ignoring case), a msg field with error text and a data
 * field with the payload. The status checks decide success, the data helpers pull the payload
 * string, and the parse methods turn it into typed objects or lists. The static mapping is shared
 * by every call to toJSON(String, String).
 */
package com.belrero.lib.net;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.lib.widget.ToastUtil;

import java.util.Date;
import java.util.List;

public class FastJsonUtils {

	private static String dateFormat = "yyyy-MM-dd HH:mm:ss";
	private static SerializeConfig mapping = new SerializeConfig();

	public static boolean GetJsonStatu(JSONObject jsonObject) {
		try {
			// A null object or a missing status ends in the catch and yields false instead of
			// throwing.
			return jsonObject.getString("status").equalsIgnoreCase("ok");
		} catch (Exception e) {
			return false;
		}

	}

	public static boolean isOkToast(Context context, JSONObject jsonObject) {
		// Every result that is not OK is shown as a toast: msg for "error", otherwise a generic
		// network message, and both paths return false.
		if ("OK".equalsIgnoreCase(jsonObject.getString("status")))
			return true;
		else if ("error".equalsIgnoreCase(jsonObject.getString("status")))
			ToastUtil.show(context, jsonObject.getString("msg"));
		else
			ToastUtil.show(context, context.getResources().getString(R.string.system_netword_exception));
		return false;
	}

	public static String GetErrorString(JSONObject jsonObject, String key) {
		try {
			// Only JSONException is caught, so a null object still throws.
			return jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	/* 获取JSONArray */
	public static JSONArray GetArr(JSONObject job, String key) {
		JSONArray mArr = null;
		try {
			// NullPointerException is also caught, so a null job gives null rather than an
			// exception.
			mArr = job.getJSONArray(key);
			return mArr;
		} catch (JSONException e) {

			return null;
		} catch (NullPointerException e) {

			return null;
		}
	}

	/* 获取key对应的JSONObject */
	public static JSONObject GetObject(JSONObject job, String key) {
		JSONObject mJob = null;
		try {
			mJob = job.getJSONObject(key);
			return mJob;
		} catch (JSONException e) {

			return null;
		} catch (NullPointerException e) {

			return null;
		}
	}

	public static boolean isOk(JSONObject jsonObject) {
		// Putting the literal first makes a null status give false, but a null object still
		// throws.
		return "OK".equalsIgnoreCase(jsonObject.getString("status"));
	}

	/* 获取返回结果中data的数据 */
	public static String getData(JSONObject jsonObject) {
		String data = null;
		try {
			data = jsonObject.getString("data");
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.e("getData 解析异常" + e.getMessage());
		}
		return data;
	}

	/* 返回err状态错误信息 */
	public static String getErrMsg(JSONObject jsonObject) {
		// This default is kept when status is not "error" or reading the fields fails.
		String errMsg = "网络异常";
		try {
			if ("error".equalsIgnoreCase(jsonObject.getString("status"))) {
				errMsg = jsonObject.getString("msg");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("getErrMsg 解析异常" + e.getMessage());
		}
		return errMsg;
	}

	/* 获取key对应的字符串 */
	public static String getString(JSONObject jsonObject, String key) {
		String data = null;
		try {
			data = jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.e("getData 解析异常" + e.getMessage());
		}
		return data;
	}

	public static String toJSON(Object object) {

		// WriteDateUseDateFormat writes Date values as formatted text instead of epoch
		// milliseconds.
		String data = JSON.toJSONString(object, SerializerFeature.WriteDateUseDateFormat);
		return data;
	}

	public static String toJSON(String dateType, String formatType) {
		// The registered Date serializer stays in the shared static mapping after this call
		// returns.
		mapping.put(Date.class, new SimpleDateFormatSerializer(dateType));
		String json = JSON.toJSONString(formatType, mapping);
		return json;
	}

	public static <T> List<T> parseArrayJSON(String data, Class<T> clazz) {
		return JSON.parseArray(data, clazz);
	}

	public static <T> T parseObjectJSON(String jsonStr, Class<T> clazz) {
		return JSON.parseObject(jsonStr, clazz);
	}

	public static <T> List<T> parseDataArrayJSON(JSONObject jsonObject, Class<T> clazz) {
		return JSON.parseArray(getData(jsonObject), clazz);
	}

	public static <T> T parseDataObjectJSON(JSONObject jsonObject, Class<T> clazz) {
		return JSON.parseObject(getData(jsonObject), clazz);
	}

	public static <T> List<T> parseToObject(String json, Class<T> clazz, String jsonName) {
		try {
			// Parses the whole text, takes the jsonName field as a string and parses that as a
			// list; a JSONException is printed and gives null.
			String data = JSONObject.parseObject(json).getString(jsonName);
			return JSON.parseArray(data, clazz);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final static <T> boolean isEmpty(List<T> obj) {
		// A null list and an empty list both count as empty.
		return (obj == null || obj.size() <= 0);
	}
}
