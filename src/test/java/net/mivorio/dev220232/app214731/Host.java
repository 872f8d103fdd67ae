/*
 * Ties its shadows together through the static state in ServiceHost: service instances by class
 * name, the last start id per class, and the live connections. startService and bindService post
 * their work to the main looper, IntentServiceHost reads lastStartIds to decide whether to stop,
 * and tests read instances through service(). Because every delivery is posted, a test must run
 * the looper with idle or waitFor before a started or bound service sees anything. That state
 * outlives a test, so install() clears it.
 */
package net.mivorio.dev220232.app214731;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowIntentService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The test host: plays the part of the Android system that Robolectric leaves out. Started
 * services run in the service their intent resolves to (one instance per class), binds are
 * answered with that instance's binder, an IntentService that stops itself after its last
 * intent is destroyed, implicit service intents follow the platform's rule, external storage is
 * mounted, the media store keeps file paths as for an app of target 17, a dialog shown again is
 * prepared again, and the media player accepts every data source. It holds no app logic. The start
 * (Launch) and the tests call {@link #install()} first.
 */
public final class Host {
    private Host() {
    }

    /** Mounts external storage and lets the media player prepare any source in one second. */
    public static void install() {
        ServiceHost.services.clear();
        ServiceHost.lastStartIds.clear();
        ServiceHost.connections.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered under the media store's authority, so media store calls from the app reach
        // this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
    }

    /**
     * The media store as it answers an app of target 17: rows keep the _data path they are given.
     * (Robolectric's own refuses _data, as the platform does from target 29 on.)
     */
    static final class LegacyMediaStore extends ContentProvider {
        /**
         * Rows live only in this provider instance, and install() registers a new one each time.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The new row's id is its 1-based position, so the first insert yields the given uri
            // with /1 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /** Deletes the rows whose _data is the one argument of "_data=?". */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Matching rows are cleared in place rather than removed, so later ids stay tied to
            // their positions. The path to match is taken from args[0].
            int count = 0;
            for (ContentValues row : rows) {
                if (args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
                    row.clear();
                    count++;
                }
            }
            return count;
        }

        /**
         * Queries, types and updates are not kept; only inserts and deletes have any effect.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs the main looper until it has nothing left to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while services work on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Checks the condition after each looper run and sleeps 5 ms between tries. After 10000 ms
        // it fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Catches the broadcasts of these actions (category DEFAULT) from now on, in order. */
    public static List<Intent> listen(String... actions) {
        // A copy-on-write list, so a stream over it never sees a change in mid-iteration.
        List<Intent> caught = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding DEFAULT lets intents that carry it match; an intent with no categories matches
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                caught.add(intent);
            }
        }, filter);
        return caught;
    }

    /** The running instance of a service class, or null when none was started or bound. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        // Instances are keyed by their exact class name, so only the class that was started or
        // bound is found.
        return (T) ServiceHost.services.get(type.getName());
    }

    /** Shadow of ContextImpl that hands started and bound intents to real service instances. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceHost extends ShadowContextImpl {
        /**
         * services holds one instance per class name. lastStartIds holds the latest start id per
         * class. connections maps each bound connection to its component until it is unbound.
         * startId counts starts across all services, so ids keep rising.
         */
        static final Map<String, Service> services = new ConcurrentHashMap<>();
        static final Map<String, Integer> lastStartIds = new ConcurrentHashMap<>();
        static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
        static int startId;

        /** The platform refuses implicit service intents only from target 21 on. */
        @Implementation
        @Override
        protected void validateServiceIntent(Intent intent) {
            // An intent is implicit when it has neither a component nor a package, and only then
            // does the target check apply.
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
                // The intent is copied before posting, so later changes made by the caller do not
                // reach onStartCommand.
                Intent delivered = new Intent(intent);
                int id = ++startId;
                // The id is recorded at once, before delivery, so a stopSelf(id) already posted
                // compares against this newer id and leaves the service running.
                lastStartIds.put(component.getClassName(), id);
                // Delivered with flags 0 once the looper runs; instance() creates the service
                // there if none is running.
                post(() -> instance(component, delivered).onStartCommand(delivered, 0, id));
            }
            return component;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            ComponentName component = resolve(intent);
            // Stopping destroys at once without posting, ignores any bindings, and reports false
            // when no instance is running.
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
            // The connection is recorded before the answer is posted. An unbind in between removes
            // it, and the posted callback then skips onServiceConnected.
            connections.put(connection, component);
            post(() -> {
                // onBind still runs, and may create the service, even when the connection has
                // already been dropped.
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
            // Unbinding only forgets the connection and never destroys the service.
            connections.remove(connection);
        }

        private ComponentName resolve(Intent intent) {
            // Every start, stop and bind passes the implicit-intent check, whatever its target.
            validateServiceIntent(intent);
            if (intent.getComponent() != null) {
                return intent.getComponent();
            }
            Context context = RuntimeEnvironment.getApplication();
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            // Null when no service matches; startService returns that null and bindService turns
            // it into false.
            return info == null ? null
                    : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }

        /**
         * The instance is known before it is created: create() runs the main looper, where the
         * work queued so far may start or bind services, this one included.
         */
        @SuppressWarnings("unchecked")
        private static Service instance(ComponentName component, Intent intent) {
            Service service = services.get(component.getClassName());
            if (service == null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                    // The service is built with the first intent that reaches its class.
                    ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
                    service = controller.get();
                    services.put(component.getClassName(), service);
                    controller.create();
                } catch (ClassNotFoundException e) {
                    // A component whose class is not on the classpath fails as an
                    // IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }
            return service;
        }

        private static void post(Runnable work) {
            // All posts go to the main looper's queue, so they run in the order they were posted.
            new Handler(Looper.getMainLooper()).post(work);
        }
    }

    /** As on the platform, a managed dialog is prepared again each time it is shown. */
    @Implements(Activity.class)
    public static class ActivityHost extends ShadowActivity {
        @RealObject
        Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog shown = getDialogById(id);
            // Only a dialog that already exists is prepared here; its first showing is left to the
            // superclass. onPrepareDialog is protected, so it is called through reflection.
            if (shown != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, shown),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    /** As on the platform, stopSelf(id) destroys the service only when id is its last start. */
    @Implements(IntentService.class)
    public static class IntentServiceHost extends ShadowIntentService {
        @RealObject
        IntentService real;

        @Implementation
        @Override
        protected void stopSelf() {
            // Destroys without checking start ids, but only once the looper runs.
            super.stopSelf();
            ServiceHost.post(this::destroy);
        }

        /** Decided on the main thread, in order with the starts that may come meanwhile. */
        @Implementation
        @Override
        protected void stopSelf(int id) {
            super.stopSelf(id);
            ServiceHost.post(() -> {
                // A start that came after stopSelf(id) has already raised the stored id. For
                // example, starts 4 and 5 followed by stopSelf(4) find last at 5, so nothing is
                // destroyed.
                Integer last = ServiceHost.lastStartIds.get(real.getClass().getName());
                if (last != null && last == id) {
                    destroy();
                }
            });
        }

        private void destroy() {
            // remove(key, real) succeeds only while this very instance is the registered one, so a
            // destroy queued twice, or after a newer instance took its place, calls onDestroy at
            // most once.
            if (ServiceHost.services.remove(real.getClass().getName(), real)) {
                real.onDestroy();
            }
        }
    }
}
