/*
 * Loads one properties file when the class is initialised and serves that one shared Properties
 * object to every caller. Tests change it in place to switch settings.
 */
package com.pelbetix.touda.common.util;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取touda.properties（或touda.properties.file指定的文件）
 */
public class ConfigUtils {
	private static final Logger logger = LoggerFactory.getLogger(ConfigUtils.class);

	private static final Properties PROPERTIES = load();

	private ConfigUtils() {
	}

	private static Properties load() {
		Properties properties = new Properties();
		// The file name comes from the system property, then the environment variable of the same
		// name, then "touda.properties". The classpath is searched before the file system.
		String name = System.getProperty("touda.properties.file");
		if (Strings.isNullOrEmpty(name)) {
			name = System.getenv("touda.properties.file");
		}
		if (Strings.isNullOrEmpty(name)) {
			name = "touda.properties";
		}
		try {
			InputStream in = ConfigUtils.class.getClassLoader().getResourceAsStream(name);
			if (in == null && new File(name).isFile()) {
				in = new FileInputStream(name);
			}
			if (in == null) {
				logger.warn("{} not found, no touda properties loaded", name);
				return properties;
			}
			try {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A read error is logged and not rethrown, so class initialisation still succeeds with
			// whatever was read before the error.
			logger.error("load " + name + " error", e);
		}
		return properties;
	}

	public static Properties getProperties() {
		return PROPERTIES;
	}

	public static String getProperty(String key) {
		return PROPERTIES.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return PROPERTIES.getProperty(key, defaultValue);
	}
}
