package com.pelbetix.touda.proxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A service's reply: its body text, read as a JSON object where it is one.
 */
public class Result {

	private final String body;

	private final JSONObject json;

	public Result(String body) {
		this.body = body;
		Object parsed = null;
		try {
			parsed = JSON.parse(body);
		} catch (RuntimeException e) {
			// not JSON: only get() has a value
		}
		this.json = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
	}

	/**
	 * The top-level value of the JSON reply.
	 */
	public Object get(String key) {
		return json.get(key);
	}

	public <T> T get(String key, Class<T> type) {
		return json.getObject(key, type);
	}

	/**
	 * The whole reply body.
	 */
	public Object get() {
		return body;
	}
}
