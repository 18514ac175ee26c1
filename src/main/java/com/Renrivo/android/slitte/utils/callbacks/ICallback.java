/*
 * No-argument callback; its single method lets callers pass a lambda.
 */
package com.Renrivo.android.slitte.utils.callbacks;

@FunctionalInterface
public interface ICallback {
    void callback();
}
