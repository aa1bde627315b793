/*
 * Collects request parameters for HttpUtils in two maps, text values and files, which the getters
 * return directly. Each numeric overload stores String.valueOf of its value, and writing an
 * existing key replaces the old value.
 */
package com.elneto.caojil.tools;

import java.io.File;
import java.util.HashMap;

public class HttpRequestParam {
	HashMap<String, String> params = new HashMap<String, String>();
	HashMap<String, File> fileParams = new HashMap<String, File>();

	public HashMap<String, File> getFileParams() {
		return fileParams;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	public void setFileParams(String key, File f) {
		fileParams.put(key, f);
	}

	public void setParam(String key, char value) {
		params.put(key, String.valueOf(value));
	}

	public void setParam(String key, double value) {
		params.put(key, String.valueOf(value));
	}

	public void setParam(String key, float value) {
		params.put(key, String.valueOf(value));
	}

	public void setParam(String key, int value) {
		params.put(key, String.valueOf(value));
	}

	public void setParam(String key, long value) {
		params.put(key, String.valueOf(value));
	}

	public void setParam(String key, CharSequence value) {
		// A null value is stored as a null map entry, not skipped.
		params.put(key, value == null ? null : value.toString());
	}

	public void setParam(String key, String value) {
		params.put(key, value);
	}

}
