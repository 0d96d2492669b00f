/*
 * Rewrites a log message by applying every replacement rule from SingletonPattern in the map's
 * unspecified order, each rule working on the previous rule's output.
 */
package com.pelbetix.touda.common.log;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFilterKey {

	public String InvokeMsg(String message) {
		String msg = message;
		Map<Object, String> mapPattern = SingletonPattern.getInstance();
		for (Object pattern : mapPattern.keySet()) {
			Pattern p = (Pattern) pattern;
			Matcher m = p.matcher(msg);
			if (m.find()) {
				msg = m.replaceAll(mapPattern.get(pattern));
			}
		}
		return msg;
	}

}
