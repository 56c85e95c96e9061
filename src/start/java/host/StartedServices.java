// Host's side (what a device provides) for tests and the start: Android's running of started services.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Services started with startService: created once, fed their intents, destroyed once stopped. */
final class StartedServices {
    /** Running services by class name; static because Robolectric's started-service queue is. Reset per test. */
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Start ids count up across all services since the last reset, so the first intent delivered
     * gets 1, the next 2, whichever service receives it.
     */
    private static int nextStartId;

    private StartedServices() {
    }

    static void reset(Application app) {
        // Clearing the map and then publishing an empty list means no service from the previous
        // test still shows up as running.
        running.clear();
        nextStartId = 0;
        publish(app);
    }

    static boolean anyRunning() {
        return !running.isEmpty();
    }

    /**
     * All queued start intents are handled before any stop intent, so a start followed by a stop
     * in one round creates the service, delivers its intent, then destroys it.
     */
    static int run(Application app) {
        ShadowApplication shadow = shadowOf(app);
        int delivered = 0;
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) continue; // implicit service intents are refused by Android since API 21
            ServiceController<? extends Service> controller = running.get(component.getClassName());
            // Only the first intent for a class creates the service; later intents reach the same
            // instance.
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(component), intent).create();
                running.put(component.getClassName(), controller);
                publish(app);
            }
            controller.withIntent(intent).startCommand(0, ++nextStartId);
            delivered++;
            // Reaping after each delivery destroys a service that stopped itself in
            // onStartCommand, so a later intent for that class creates a new instance.
            reapStopped(app);
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            if (intent.getComponent() != null) destroy(app, intent.getComponent().getClassName());
        }
        // This pass also runs when no intent was queued, catching a service that stopped itself
        // later, for example from its own thread.
        reapStopped(app);
        return delivered;
    }

    private static void reapStopped(Application app) {
        // The keys are copied because destroy removes entries from the map during the loop.
        for (String name : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) destroy(app, name);
        }
    }

    private static void destroy(Application app, String className) {
        // remove gives null for a class that is not running, so stopping it does nothing and
        // publishes nothing.
        ServiceController<? extends Service> controller = running.remove(className);
        if (controller != null) {
            controller.destroy();
            publish(app);
        }
    }

    /** ActivityManager.getRunningServices lists exactly the services running here. */
    private static void publish(Application app) {
        // The whole list is rebuilt on each change, in the order the services were created.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            info.process = app.getPackageName();
            info.started = true;
            info.pid = android.os.Process.myPid();
            info.uid = android.os.Process.myUid();
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            // A component naming no loadable class fails the run with IllegalStateException.
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service class " + component.getClassName(), e);
        }
    }
}
