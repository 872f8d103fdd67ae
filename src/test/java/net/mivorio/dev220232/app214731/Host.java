package net.mivorio.dev220232.app214731;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The test host: plays the part of the Android system that Robolectric leaves out. Started
 * services run in the service their intent resolves to (one instance per class), binds are
 * answered with that instance's binder, implicit service intents follow the platform's rule,
 * external storage is mounted and the media player accepts every data source. It holds no app
 * logic. The start (Launch) and the tests call {@link #install()} first.
 */
public final class Host {
    private Host() {
    }

    /** Mounts external storage and lets the media player prepare any source in one second. */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the main looper until it has nothing left to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running instance of a service class, or null when none was started or bound. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) ServiceHost.services.get(type.getName());
    }

    /** Shadow of ContextImpl that hands started and bound intents to real service instances. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceHost extends ShadowContextImpl {
        static final Map<String, Service> services = new HashMap<>();
        static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
        static int startId;

        /** The platform refuses implicit service intents only from target 21 on. */
        @Implementation
        @Override
        protected void validateServiceIntent(Intent intent) {
            if (intent.getComponent() == null && intent.getPackage() == null
                    && RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
                throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
            }
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName component = resolve(intent);
            if (component != null) {
                Intent delivered = new Intent(intent);
                post(() -> instance(component, delivered).onStartCommand(delivered, 0, ++startId));
            }
            return component;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            ComponentName component = resolve(intent);
            Service service = component == null ? null : services.remove(component.getClassName());
            if (service != null) {
                service.onDestroy();
            }
            return service != null;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName component = resolve(intent);
            if (component == null) {
                return false;
            }
            connections.put(connection, component);
            post(() -> {
                IBinder binder = instance(component, intent).onBind(intent);
                if (connections.containsKey(connection)) {
                    connection.onServiceConnected(component, binder);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            connections.remove(connection);
        }

        @Resetter
        public static void reset() {
            ShadowContextImpl.reset();
            services.clear();
            connections.clear();
            startId = 0;
        }

        private ComponentName resolve(Intent intent) {
            validateServiceIntent(intent);
            if (intent.getComponent() != null) {
                return intent.getComponent();
            }
            Context context = RuntimeEnvironment.getApplication();
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            return info == null ? null
                    : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }

        @SuppressWarnings("unchecked")
        private static Service instance(ComponentName component, Intent intent) {
            return services.computeIfAbsent(component.getClassName(), name -> {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    return Robolectric.buildService(type, intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        private static void post(Runnable work) {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }
}
