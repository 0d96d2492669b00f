package com.pelbetix.touda.common.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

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
		List<String> lines = Files.readAllLines(new File("target/sensitive.log").toPath(), StandardCharsets.UTF_8);
		assertEquals("INFO call 138****5678 with password=******", lines.get(lines.size() - 2));
		assertEquals("WARN user bob phone 139****1111", lines.get(lines.size() - 1));
	}

	@Test
	public void kafkaHeaderAndKey() {
		assertArrayEquals("1|testApp|127.0.0.1:61001|".getBytes(), new PaasHeader().createHeader(null));
		assertNull(new NoKeyKeyingStrategy().createKey("x"));
	}
}
