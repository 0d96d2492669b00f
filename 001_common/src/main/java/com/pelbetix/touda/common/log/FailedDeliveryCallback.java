package com.pelbetix.touda.common.log;

/**
 * A callback for when the underlying delivery strategy failed to send the data to Kafka
 * @param <E> the type that will be sent to kafka
 */
public interface FailedDeliveryCallback<E> {
    /**
     * Called when an objectToIndex failed from being sent by the delivery strategy.
     *
     * @param objectToDeliver the objectToIndex the failed to send
     * @param e the thrown error from the underlying producer
     */
    void onFailedDelivery(E objectToDeliver, Throwable e);
}
