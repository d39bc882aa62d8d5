/*
 * A one-method callback through which device helpers deliver events of type T, possibly null as
 * each helper documents.
 */
package com.zalsalin.voice.devicemanagement.common;

/**
 * Receives the events of one kind of device state change.
 *
 * @param <T> The event type; helpers document when they send null
 */
public interface Observer<T>
{
    void onEvent(T event);
}
