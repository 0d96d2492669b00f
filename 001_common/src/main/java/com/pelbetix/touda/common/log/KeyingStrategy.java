package com.pelbetix.touda.common.log;

/**
 * A null key leaves the partition choice to the Kafka producer's partitioner.
 */
public interface KeyingStrategy<E> {
	/**
	 * Creates a Kafka key from a event in Kafka.
	 * To map event `a` to a specific Kafka partition (e.g. 2) return the same key for every instance.
	 * To randomize partitions just return null for each event.
	 *
	 * @param e the event to create a key for
	 * @return a partitioning key on which Kafka uses the to deterministically choose a partition
	 */
	byte[] createKey(E e);
}
