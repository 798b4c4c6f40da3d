package com.caldedex.bugisoffline;

import android.app.Service;
import android.os.Binder;

/**
 * Returned by a local service's onBind, so a bound client of the same process gets the service.
 */
public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
