/*
 * Reads and writes java.util.Properties files at a path. Any I/O failure is printed and swallowed,
 * so loadConfig may then return an empty or partly filled set.
 */
package com.elneto.caojil.tools.database;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropertyUtils {
	public static Properties loadConfig(Context context, String file) {
		Properties properties = new Properties();
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			properties.load(stream);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return properties;
	}

	public void saveConfig(Context context, String file, Properties properties) {
		try {
			FileOutputStream s = new FileOutputStream(file, false);
			// The stream was opened without append, so the whole file is overwritten.
			properties.store(s, "");
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
