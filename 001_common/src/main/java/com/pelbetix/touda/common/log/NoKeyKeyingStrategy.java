package com.pelbetix.touda.common.log;

/**
 * Creates null Kafka ProducerRecord keys.
 */
public class NoKeyKeyingStrategy implements KeyingStrategy<Object> {
	@Override
	public byte[] createKey(Object e) {
		// Every record goes out without a key, so the producer's partitioner picks the partition.
		return null;
	}
}
