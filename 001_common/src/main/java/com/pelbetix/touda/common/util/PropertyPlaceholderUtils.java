/*
 * Resolves ${...} placeholders in a text against the properties returned by
 * ConfigUtils.getProperties().
 */
package com.pelbetix.touda.common.util;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * 属性占位符工具类
 */
public class PropertyPlaceholderUtils {

    private static final PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}");

    /**
     * 替换占位符
     */
    public static String replacePlaceholders(String text) {
        // Null or blank text is returned unchanged, before any properties are read.
        if (StringUtils.isBlank(text)) {
            return text;
        }
        // The helper built with the two-argument constructor leaves placeholders it cannot resolve
        // in place instead of failing.
        return helper.replacePlaceholders(text, ConfigUtils.getProperties());
    }
}
