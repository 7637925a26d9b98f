/*
 * Stand-in for Google Play services' Task (see README): a finished result whose listeners run on
 * the main thread, as the real ones do.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;

    private Task(T result) { this.result = result; }

    public static <T> Task<T> completed(T result) { return new Task<>(result); }

    public boolean isSuccessful() { return true; }

    public T getResult() { return result; }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
