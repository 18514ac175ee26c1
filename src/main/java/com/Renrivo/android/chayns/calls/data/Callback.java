/*
 * Single-method result hook used by the web view's asynchronous operations.
 */
package com.Renrivo.android.chayns.calls.data;

/**
 * Delivers one result; the value may be null.
 */
public interface Callback<T> {
    void callback(T value);
}
