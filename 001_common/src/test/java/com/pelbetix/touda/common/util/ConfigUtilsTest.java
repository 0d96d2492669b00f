/*
 * Checks property lookup in the test properties file, with and without defaults, and placeholder
 * replacement in a value that refers to another key. It also checks the lenient parsers:
 * surrounding spaces are trimmed, unparsable or negative input falls back to the default, "TRUE"
 * counts as true but "yes" does not, and an empty string takes the default.
 */
package com.pelbetix.touda.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Reads the test touda.properties.
 */
public class ConfigUtilsTest {

	@Test
	public void readsTheNamedFileAndReplacesPlaceholders() {
		assertEquals("testApp", ConfigUtils.getProperty("touda.app.id"));
		assertNull(ConfigUtils.getProperty("no.such.key"));
		assertEquals("d", ConfigUtils.getProperty("no.such.key", "d"));
		assertEquals("hello testApp", PropertyPlaceholderUtils.replacePlaceholders(ConfigUtils.getProperty("greeting")));
		assertEquals(" ", PropertyPlaceholderUtils.replacePlaceholders(" "));
	}

	@Test
	public void valuesFallBackToDefaults() {
		assertEquals(5, ValueUtil.getInt(" 5", 1));
		assertEquals(1, ValueUtil.getInt("x", 1));
		assertEquals(1, ValueUtil.getPositiveInt("-3", 1));
		assertTrue(ValueUtil.getBoolean("TRUE", false));
		assertFalse(ValueUtil.getBoolean("yes", false));
		assertEquals("d", ValueUtil.getString("", "d"));
		assertEquals("a\"b'c\\d\ne\tf\\x", JSONUtil.simpleReplaceInnerChar("a\\\"b\\'c\\\\d\\ne\\tf\\x"));
	}
}
