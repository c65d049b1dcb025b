/*
 * A Robolectric harness for the app's tests, built on its application object. run drains the queue
 * of started services and handles IntentServices once per intent. Other services are kept in a map
 * by class name until they stop themselves, so that service() can reach the live instance. wait
 * moves the main clock forward and then calls run. install and network set up the package manager
 * and connectivity shadows, while row and states help tests check the screen and a dispatcher's
 * callbacks.
 */
package dev.ZallaNix.XposedFirewall;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the phone does for the app in a test: it runs the services that the app starts, one
 * instance of each while it lives, and IntentServices one intent at a time; it installs apps and
 * sets the active network.
 */
class Phone {
    /**
     * Every shadow used here (package manager, connectivity, started services) is reached through
     * this application object.
     */
    final CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
    /**
     * Holds the controllers of services that were created and have not stopped themselves, so that
     * a repeated start reaches the same instance through onStartCommand.
     */
    private final Map<String, ServiceController<Service>> running = new HashMap<>();

    @SuppressWarnings("unchecked")
    void run() throws Exception {
        // Runs tasks already posted on the main thread first, so that services they start are in
        // the queue before it is drained.
        idle();
        Intent intent;
        // Each call takes one intent off the queue, and handling it may queue more; the loop ends
        // only when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // A new IntentService is created, handles this one intent and is destroyed, so
                // none is ever kept in running.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                ServiceController<Service> controller = running.get(type.getName());
                if (controller == null) {
                    // Only the first start of a class creates the service; later starts reuse the
                    // stored controller.
                    controller = Robolectric.buildService((Class<Service>) type, intent).create();
                    running.put(type.getName(), controller);
                }
                // Every start passes flags 0 and start id 1.
                controller.withIntent(intent).startCommand(0, 1);
                idle();
                // Checked after idle so that a stopSelf posted during the start counts; removing
                // the controller makes the next start create a fresh instance.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    running.remove(type.getName()).destroy();
                }
            }
            // Lets work that the service posted run before the next intent is taken.
            idle();
        }
    }

    /** Lets the given time pass on the main thread, then runs what was started. */
    void wait(int seconds) throws Exception {
        // Delayed tasks that fall due within the time run; for example, wait(60) fires a post
        // delayed by 30 seconds, and run then handles any service it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        run();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // null when the service was never started or has stopped itself; IntentServices are never
        // found here.
        ServiceController<Service> controller = running.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    private void idle() {
        // Runs the tasks that are due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity launch() {
        // setup takes the activity through create, start, resume and visible, so its list is laid
        // out when the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The main screen's row of an app. */
    static View row(MainActivity activity, String packageName) {
        RecyclerView list = activity.findViewById(R.id.apps);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // The package name is shown in parentheses, so a row matches "(com.example.mail)";
            // null is returned when no row matches.
            if (((TextView) row.findViewById(R.id.pkg_name)).getText().toString().equals("(" + packageName + ")")) {
                return row;
            }
        }
        return null;
    }

    /** The states that a dispatcher tells, by the names of its listener's calls. */
    static List<String> states(StateDispatcher dispatcher) {
        // The list fills as the listener is called and is returned live, so a test reads it after
        // acting, for example ["starting", "running"].
        final List<String> states = new ArrayList<>();
        dispatcher.addListener(new StateDispatcher.StateListener() {
            @Override
            public void onStarting() {
                states.add("starting");
            }

            @Override
            public void onRunning() {
                states.add("running");
            }

            @Override
            public void onStopped() {
                states.add("stopped");
            }

            @Override
            public void onUnavailable() {
                states.add("unavailable");
            }
        });
        return states;
    }

    /** Installs an app; flags may mark it a system app. */
    String install(String packageName, String label, int uid, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        // A non-localized label lets the label be read without any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        return packageName;
    }

    /** Type is ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; -1 leaves no active network. */
    void network(int type, boolean roaming) {
        // Connected and available, with the given type and subtype 0; a negative type gives null.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        if (info != null) {
            info.setRoaming(roaming);
        }
        // Setting null here leaves the phone with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }
}
