/*
 * Gives a bound client the Service object itself, which the client can cast to the service class
 * it bound to.
 */
package net.mivorio.dev220232.app214731;

import android.app.Service;
import android.os.Binder;

/** The binder a bound client gets: the service itself, as both services run in the app's process. */
public final class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
