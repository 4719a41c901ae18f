/*
 * A Binder whose getService returns the object given to its constructor, for local binding.
 */
package com.pelbenor.siddiqalminshawi;

import android.os.Binder;

/**
 * Hands the bound service itself to clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
