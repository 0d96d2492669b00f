package com.pelbetix.touda.common.log;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * The failure callback gets the original object of type E, not the ProducerRecord built from it.
 */
public interface DeliveryStrategy {
    /**
     * Sends a Kafka producer record to Kafka.
     *
     * @param <K> the record key type
     * @param <V> the record value type
     * @param <E> the type of the object being sent
     *
     * @param kafkaProducer the kafka producer instance to record to
     * @param record the record to send to Kafka
     * @param objectToIndex the object being sent
     * @param failedDelivery function hook to handle failed deliveries
     */
    <K, V, E> boolean send(Producer<K, V> kafkaProducer, ProducerRecord<K, V> record, E objectToIndex, FailedDeliveryCallback<E> failedDelivery);
}
