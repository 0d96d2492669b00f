package com.pelbetix.touda.common.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.rolling.RollingFileAppender;

/**
 * Rewrites each event's message and arguments through the sensitive patterns before it is written
 * to the file.
 */
public class SensitiveFilterRollingFileAppender<E> extends RollingFileAppender<E> {

	@SuppressWarnings("unchecked")
	@Override
	protected void subAppend(E event) {
		// log切面
		try {
			// Assumes LoggingEvent; any exception in this method is printed and the event is
			// written as it came.
			LoggingEvent eventlog = (LoggingEvent) event;
			String localFQCN = Logger.class.getName();
			LoggerContext loggerContext = (LoggerContext) this.getContext();
			Logger logger = loggerContext.getLogger(eventlog.getLoggerName());

			Level level = this.getLevelByEventlog(eventlog);
			String msg = eventlog.getMessage();

			Object[] paramold = eventlog.getArgumentArray();
			// 敏感日志处理类
			LogFilterKey logKey = new LogFilterKey();
			String NewMsg = logKey.InvokeMsg(msg);

			Object[] paramNew = null;
			// Each argument is filtered on its own and becomes a String, whatever its type before.
			if (null != paramold && paramold.length > 0) {
				paramNew = new Object[paramold.length];
				for (int i = 0; i < paramold.length; i++) {
					paramNew[i] = logKey.InvokeMsg(paramold[i] + "");
				}
			}

			// The rebuilt event keeps the logger and the throwable; level, message and arguments
			// carry over.
			LoggingEvent le = new LoggingEvent(localFQCN, logger, level, NewMsg, null, paramNew);
			le.setThrowableProxy((ThrowableProxy) eventlog.getThrowableProxy());

			super.subAppend((E) le);
		} catch (Exception e) {
			e.printStackTrace();
			super.subAppend(event);
		}
	}

	/**
	 * Maps levelInt to the matching Level; any other value becomes Level.ALL.
	 */
	public Level getLevelByEventlog(LoggingEvent eventlog) {
		Level level = null;
		switch (eventlog.getLevel().levelInt) {
		case Level.TRACE_INT:
			level = Level.TRACE;
			break;
		case Level.DEBUG_INT:
			level = Level.DEBUG;
			break;
		case Level.INFO_INT:
			level = Level.INFO;
			break;
		case Level.WARN_INT:
			level = Level.WARN;
			break;
		case Level.ERROR_INT:
			level = Level.ERROR;
			break;
		case Level.OFF_INT:
			level = Level.OFF;
			break;
		default:
			level = Level.ALL;
			break;
		}
		return level;
	}

}
