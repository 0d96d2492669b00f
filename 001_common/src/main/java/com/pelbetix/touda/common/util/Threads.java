/*
 * Renders a thread's current stack as text, one frame per line.
 */
package com.pelbetix.touda.common.util;

/**
 * 多线程工具类
 */
public class Threads {
    public static String getCurrentStackTrace() {
        // For the current thread the result also holds the frames of this call chain itself.
        return getStackTrace(Thread.currentThread());
    }
    
    public static String getStackTrace(Thread thread) {
        StringBuilder stb = new StringBuilder();
        StackTraceElement[] stackTraces = thread.getStackTrace();
        for (StackTraceElement stackTrace : stackTraces) {
            // Each frame is written as a tab, the frame's toString, then a newline.
            stb.append("\t").append(stackTrace).append("\n");
        }
        return stb.toString();
    }
}
