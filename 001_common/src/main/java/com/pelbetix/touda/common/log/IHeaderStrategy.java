package com.pelbetix.touda.common.log;

/**
 * The same array may be returned for every event, as PaasHeader does.
 */
public interface IHeaderStrategy {
	/**
	 * Creates a header to set on all Kafka ProducerRecord instances sent by a
	 * Logback Appender
	 *
	 * @param e
	 * @return a byte array or null when no header should be included
	 */
	byte[] createHeader(Object e);
}
