package com.prinetra.pj;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind; the client that binds gets the service itself.
 *
 * @param <T> the class of the service
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * @return the service that returned this binder
     */
    public T getService() {
        // The client gets this same object only when it binds from the same process.
        return service;
    }
}
