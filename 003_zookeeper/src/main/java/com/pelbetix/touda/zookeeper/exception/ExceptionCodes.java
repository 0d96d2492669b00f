/*
 * Holds exception code strings, each built by appending a short code to a fixed prefix.
 */
package com.pelbetix.touda.zookeeper.exception;

public class ExceptionCodes {
    /**
     * zkClient未初始化
     */
    public static final String UNINIT_DEFAULT_ZKCLIENT = R_EX_CODE("001");

    /**
     * R端异常编码前缀
     */
    private static final String R_EX_PREFIX = "300060";

    /**
     * R_EX_PREFIX is a compile-time constant, so its value is already set when the field declared
     * above it calls this method.
     */
    private static String R_EX_CODE(String code) {
        return R_EX_PREFIX + code;
    }
}
