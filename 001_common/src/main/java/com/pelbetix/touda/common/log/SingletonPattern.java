/*
 * Lazily builds a map from each compiled regex to its replacement text, parsed from the
 * touda.logback.sensitivefilter property. getInstance is synchronized, so concurrent first calls
 * share one map.
 */
package com.pelbetix.touda.common.log;

import com.pelbetix.touda.common.util.ConfigUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 单例模式创建pattern，程序只需要加载一次
 */
public class SingletonPattern {

	private SingletonPattern() {
	}

	private static Map<Object, String> instance = null;

	public static synchronized Map<Object, String> getInstance() {
		if (instance == null) {
			// The map is assigned before it is filled, so missing properties or a missing key
			// leave it permanently empty.
			instance = new HashMap<Object, String>();

			Properties properties = ConfigUtils.getProperties();

			if (null != properties) {
				// Expected form is "regex,replacement@regex,replacement"; a single pair needs no "@".
				String SensitiveInfoFilter = properties.getProperty("touda.logback.sensitivefilter");
				if (null != SensitiveInfoFilter) {
					String[] SensitiveInfoValues = SensitiveInfoFilter.split("@");
					if (SensitiveInfoValues.length > 0) {
						for (String SensitiveInfo : SensitiveInfoValues) {
							if (SensitiveInfo.indexOf(",") >= 0) {
								// For example, "secret=\w+,***@id=\d+,id=?" gives two rules. A
								// piece without a comma, or with nothing after it, is dropped, and
								// text after a second comma is ignored.
								String[] SensitiveInfos = SensitiveInfo.split(",");
								if (SensitiveInfos.length > 1) {
									// An invalid regex is printed and skipped; the other rules
									// still load.
									try {
										Pattern p = Pattern.compile(SensitiveInfos[0]);
										instance.put(p, SensitiveInfos[1]);
									} catch (PatternSyntaxException e) {
										e.printStackTrace();
									}
								}
							}

						}
					}
				}
			}
		}
		return instance;
	}
}
