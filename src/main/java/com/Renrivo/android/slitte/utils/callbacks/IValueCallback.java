/*
 * Callback receiving one value of type T; callers can pass a lambda.
 */
package com.Renrivo.android.slitte.utils.callbacks;

@FunctionalInterface
public interface IValueCallback<T> {
    void callback(T value);
}
