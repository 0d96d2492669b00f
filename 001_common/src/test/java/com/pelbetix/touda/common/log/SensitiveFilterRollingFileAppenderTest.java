/*
 * Checks the masking appender through a logger named sensitive. Phone numbers and password values
 * are masked, placeholder arguments that are empty or contain a semicolon come out as plain text,
 * and an exception is written on the line after its message. The second test swaps the rule
 * property and clears the pattern singleton so that the filter rebuilds from a single rule with no
 * separator. It restores both in finally so later tests see the configured rules. The last test
 * checks the header bytes and that the key strategy gives no key.
 */
package com.pelbetix.touda.common.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelbetix.touda.common.util.ConfigUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The appender is set up in logback-test.xml; the patterns come from touda.properties.
 */
public class SensitiveFilterRollingFileAppenderTest {

	@Test
	public void masksSensitiveTextInTheFile() throws Exception {
		Logger logger = LoggerFactory.getLogger("sensitive");
		logger.info("call 13812345678 with password=abc123");
		logger.warn("user {} phone {}", "bob", "13900001111");
		logger.warn("note {} and {}", "a;b", "");
		logger.error("failed", new IllegalStateException("boom"));
		List<String> lines = Files.readAllLines(new File("target/sensitive.log").toPath(), StandardCharsets.UTF_8);
		// lastIndexOf finds the lines this run wrote, since the file may hold earlier runs; the
		// next four lines are read relative to that one.
		int at = lines.lastIndexOf("INFO sensitive call 138****5678 with password=******");
		assertEquals("WARN sensitive user bob phone 139****1111", lines.get(at + 1));
		assertEquals("WARN sensitive note a;b and ", lines.get(at + 2));
		assertEquals("ERROR sensitive failed", lines.get(at + 3));
		assertEquals("java.lang.IllegalStateException: boom", lines.get(at + 4));
	}

	@Test
	public void oneRuleWithoutSeparator() throws Exception {
		Properties properties = ConfigUtils.getProperties();
		String rules = properties.getProperty("touda.logback.sensitivefilter");
		Field instance = SingletonPattern.class.getDeclaredField("instance");
		instance.setAccessible(true);
		try {
			properties.setProperty("touda.logback.sensitivefilter", "password=\\w+,password=******");
			instance.set(null, null);
			assertEquals("password=******", new LogFilterKey().InvokeMsg("password=abc"));
		} finally {
			properties.setProperty("touda.logback.sensitivefilter", rules);
			instance.set(null, null);
		}
	}

	@Test
	public void kafkaHeaderAndKey() {
		assertArrayEquals("1|testApp|127.0.0.1:61001|".getBytes(), new PaasHeader().createHeader(null));
		assertNull(new NoKeyKeyingStrategy().createKey("x"));
	}
}
