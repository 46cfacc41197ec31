/*
 * Runs the app on a simulated Android device inside a Robolectric sandbox, for driving it the way
 * a user would. start() boots the device: it starts or reuses the admin panel server, points the
 * app's settings at it, limits the network to loopback and opens the launcher activity. step() is
 * the heartbeat that every action ends with. It alternates a system turn (system(), which opens
 * and finishes activities on the stack and stops self-stopped services) with running the main
 * looper for the real time that has passed. The Services shadow reaches the running Device through
 * the static current and posts service calls to the main looper, where the Device's service
 * methods keep one Running per service class. Screen methods read the front of the stack and its
 * dialog.
 */
package com.my.fastervpn.device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.my.fastervpn.Constant.Constant;
import com.my.fastervpn.SharedPref.Setting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.Security;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android device the app runs on here, inside a Robolectric sandbox (run it with
 * DeviceRunner): the admin panel server on this machine, the app's process, its task of
 * activities, its services, the main looper with a clock that follows real time, and what the
 * user sees and does on the screen. Everything runs on the sandbox's main thread.
 */
public class Device {
    /**
     * Decides what counts as the app's own: only activities and services in this package are run
     * here, and other intents are recorded as sent outside.
     */
    public static final String PACKAGE = "com.my.fastervpn";
    /** An already running admin panel, e.g. -Dadmin.panel.url=http://127.0.0.1:8080/ */
    public static final String SERVER_PROPERTY = "admin.panel.url";
    /** Other apps installed on the device: a browser and a mail app that use the internet. */
    public static final String BROWSER = "com.example.browser", MAIL = "com.example.mail";

    /**
     * The ordered lifecycle states of a Shown; a fresh Shown holds 0 until open() creates it, and
     * there is no destroyed state because destroyed entries are dropped from the stack.
     */
    private static final int CREATED = 1, STOPPED = 2, PAUSED = 3, RESUMED = 4;
    /**
     * Caps each looper run at 50 ms of device time: if 300 ms of real time passed since the last
     * turn, the clock still moves only 50 ms, and step() drops the other 250 ms by setting
     * lastTick to now.
     */
    private static final long TURN = 50;
    /**
     * Deadlines in server(), waitFor() and until() and the tick counting in step() use this host
     * clock, so they measure real time rather than the looper's time.
     */
    private static final Clock REAL = Clock.systemUTC(); // System.currentTimeMillis follows the device clock here
    /**
     * Set by start(); the Services shadow reads it to route service calls, and while it is null
     * those calls fall through to Robolectric's defaults.
     */
    static Device current;

    /**
     * Service work is posted here so it runs during a later looper run in step(), not inside the
     * app's own call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Shown> stack = new ArrayList<>();
    /**
     * Keyed by the service's fully qualified class name, which is what makes one instance per
     * service class.
     */
    private final Map<String, Running> services = new ConcurrentHashMap<>();
    /**
     * Intents that did not open an activity of the app, oldest first; screen() prints from index
     * sentPrinted on.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Cache of toast texts that grows to match the shadow's shown toasts; toastsSeen counts how
     * many of them screen() has printed.
     */
    private final List<String> toasts = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Application app;
    private long lastTick;
    /**
     * startId is increased before each startCommand, so the first start gets 1.
     */
    private int toastsSeen, sentPrinted, startId;
    /**
     * Written by the default uncaught exception handler on whatever thread failed and read on the
     * main thread by checkCrash(); only the latest throwable is kept.
     */
    private volatile Throwable crash;

    /** An activity in the app's task, bottom first. */
    private static final class Shown {
        final ActivityController<? extends Activity> controller;
        /**
         * caller is the activity that asked for a result, and it is null for plain starts.
         */
        final Activity activity, caller;
        /**
         * Below zero for starts that expect no result; system() delivers a result only when it is
         * zero or more.
         */
        final int requestCode;
        int state;

        Shown(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** A service of the app that is created: one instance whether started, bound or both. */
    private static final class Running {
        final ServiceController<? extends Service> controller;
        /**
         * Intents equal under filterEquals share one entry, so onBind runs once per distinct
         * intent; insertion order is the order in which onUnbind later runs.
         */
        final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
        /**
         * The service stays bound while this map is non-empty; binding the same connection twice
         * keeps one entry.
         */
        final Map<ServiceConnection, ComponentName> connections = new LinkedHashMap<>();
        /**
         * Set by startService and cleared by stopService; together with connections it decides
         * when destroyIfUnused destroys the instance.
         */
        boolean started;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    // ---------------------------------------------------------------- start

    /**
     * Boots the device: the admin panel server, the app's settings pointed at it, the
     * AndroidKeyStore provider, the app's process (content providers, Application) and its
     * launcher activity, as tapping the app's icon does.
     */
    public static Device start() {
        Device d = new Device();
        // Set first so that service calls made while the launcher activity opens are already
        // routed to this device.
        current = d;
        String url = server();
        Setting.adminPanelUrl = url;
        Setting.serverUrl = url + Setting.api;
        Constant.serverUrl = url + "api.php?action=get_servers";
        Constant.speedTestUrl = url + "images/user.png";
        // This device's network reaches this machine only: other hosts go to a closed port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Hosts starting with "127." connect directly; any other host is sent through an
                // HTTP proxy on port 1, where nothing listens, so the connection fails.
                return Arrays.asList(uri.getHost() != null && uri.getHost().startsWith("127.") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Security.addProvider does nothing when a provider of that name is already installed, so
        // the old one is removed first and each start() installs a fresh instance.
        Security.removeProvider(androidkeystore.AndroidKeyStoreProvider.NAME);
        Security.addProvider(new androidkeystore.AndroidKeyStoreProvider());
        // The device's wall clock shows the real time; SystemClock then runs with it.
        SystemClock.setCurrentTimeMillis(REAL.millis());
        // step() rethrows what this records through checkCrash(), so a crash on a background
        // thread fails the caller on the main thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> d.crash = e);
        d.app = RuntimeEnvironment.getApplication();
        // Two apps with INTERNET and one without, each with its own uid, so the app sees a mixed
        // list of installed packages.
        install(BROWSER, "Browser", 10101, true);
        install(MAIL, "Mail", 10102, true);
        install("com.example.calculator", "Calculator", 10103, false);
        // Starts the tick count at boot, so the first turn counts only the time since then.
        d.lastTick = REAL.millis();
        // The user has allowed the app's VPN before: VpnService.prepare answers null.
        ShadowVpnService.setPrepareResult(null);
        // No Play Store here: nothing answers the billing service.
        shadowOf(d.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        Intent launcher = d.app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        if (launcher == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        // NEW_TASK is added as the home screen adds it; startActivity only records the intent, and
        // the step() below has system() open it onto the stack.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        d.app.startActivity(launcher);
        d.step();
        return d;
    }

    /** Installs another app as a phone has it, asking for INTERNET or not. */
    private static void install(String name, String label, int uid, boolean internet) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.uid = uid;
        p.applicationInfo.nonLocalizedLabel = label;
        // An app without INTERNET gets an empty array rather than null, as the package manager
        // reports it for an app that asks for nothing.
        p.requestedPermissions = internet ? new String[]{Manifest.permission.INTERNET} : new String[0];
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** The admin panel's URL, ending in "/": the one named by -Dadmin.panel.url, else a server started here. */
    public static synchronized String server() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url != null) {
            return url.endsWith("/") ? url : url + "/";
        }
        try {
            int port;
            // Binding port 0 asks the OS for a free loopback port; the socket closes again so the
            // child process can bind that port.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = s.getLocalPort();
            }
            File log = new File("target", "admin-panel.log");
            log.getParentFile().mkdirs();
            // Runs AdminPanel.java as a single-file source program with the same Java runtime,
            // passing the port, and writes all of its output to target/admin-panel.log.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/admin-panel/AdminPanel.java", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(log).start();
            // Kills the server when this JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            long end = REAL.millis() + 60000;
            // Polls every 100 ms with a 500 ms connect timeout until the port accepts; it gives up
            // when the process has died or 60 seconds have passed.
            while (true) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
                    break;
                } catch (IOException notYet) {
                    if (!p.isAlive() || REAL.millis() > end) {
                        throw new IllegalStateException("the admin panel server did not start; see " + log);
                    }
                    Thread.sleep(100);
                }
            }
            url = "http://127.0.0.1:" + port + "/";
            System.setProperty(SERVER_PROPERTY, url);
            return url;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the admin panel server", e);
        }
    }

    // ---------------------------------------------------------------- time

    /** Lets that many seconds of real time pass on the device while its work runs. */
    public Device waitFor(double seconds) {
        // A fractional count is allowed: 0.5 gives 500 ms. For zero or negative seconds the loop
        // never runs and only one step happens.
        long end = REAL.millis() + (long) (seconds * 1000);
        step();
        while (REAL.millis() < end) {
            // Sleeps at most 10 ms between turns, and less near the deadline, so the looper runs
            // about as often as real time passes.
            pause(Math.min(10, end - REAL.millis()));
            step();
        }
        return this;
    }

    /** Runs the device until the condition holds or the seconds are over; tells whether it holds. */
    public boolean until(BooleanSupplier condition, double seconds) {
        // The condition is checked after each turn. It returns false only once the deadline has
        // passed with the condition still false, so 0 seconds means one step and one check.
        long end = REAL.millis() + (long) (seconds * 1000);
        step();
        while (!condition.getAsBoolean()) {
            if (REAL.millis() >= end) {
                return false;
            }
            pause(10);
            step();
        }
        return true;
    }

    /**
     * One turn of the device: the clock moves on by the real time passed since the last turn,
     * the main looper runs what is due, and the system answers what the app asked of it
     * (activities to start or finish, services that stopped themselves). Robolectric runs the
     * main thread's work far slower than a phone does, so a turn counts at most TURN ms of it.
     */
    public void step() {
        // Up to 50 rounds, which bounds an app that keeps starting or finishing activities. A
        // round ends the loop only when neither the system turn before the looper run nor the one
        // after it did anything. Example: a tap starts an activity, round 1 opens it, the looper
        // runs, the second system() finds nothing and the loop stops.
        for (int i = 0; i < 50; i++) {
            boolean busy = system();
            long now = REAL.millis();
            if (now > lastTick) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now - lastTick, TURN)));
                lastTick = now;
            } else {
                // When no real time has passed, only tasks already due run and the clock stays
                // put.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checked after each looper run, so a background crash stops the loop right away.
            checkCrash();
            if (!busy && !system()) {
                break;
            }
        }
    }

    private void checkCrash() {
        Throwable t = crash;
        if (t != null) {
            crash = null;
            throw new IllegalStateException("the app crashed on a background thread", t);
        }
    }

    private static void pause(long ms) {
        try {
            // At least 1 ms, so REAL always moves on between turns.
            Thread.sleep(Math.max(ms, 1));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the interrupt stays visible to the caller.
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- activities

    /** The activity manager's turn; true when it did something. */
    private boolean system() {
        boolean busy = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // Adding each entry at index 0 reverses the order in which the shadow hands the starts
        // out.
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        // Empties the shadow's records, so the same starts are not opened again on the next turn.
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult s : started) {
            open(s.intent, s.requestCode);
            busy = true;
        }
        // Walks top down, so removing entry i leaves the entries still to be visited in place.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Shown s = stack.get(i);
            if (s.activity.isFinishing()) {
                boolean top = i == stack.size() - 1;
                stack.remove(i);
                event("finish " + name(s.activity));
                pauseActivity(s);
                if (top && !stack.isEmpty()) {
                    Shown below = stack.get(stack.size() - 1);
                    // The result goes back only to the activity that asked for it and only when it
                    // is now on top. It is delivered before that activity resumes, as on Android
                    // where onActivityResult comes before onResume.
                    if (s.caller == below.activity && s.requestCode >= 0) {
                        ShadowActivity result = shadowOf(s.activity);
                        shadowOf(below.activity).callOnActivityResult(s.requestCode, result.getResultCode(), result.getResultIntent());
                    }
                    resumeActivity(below);
                }
                // The finishing activity is destroyed after the one below has resumed, following
                // Android's pause, resume below, then stop and destroy order.
                destroyActivity(s);
                busy = true;
            }
        }
        // Iterates over a copy because stopService can remove the entry from services.
        for (Running r : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(r.controller.get());
            if (shadow.isStoppedBySelf()) {
                // Clears the shadow's flag so the same stopSelf is not handled again on the next
                // turn.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                // Ends only the started state; a service that still has connections keeps running
                // until the last one unbinds.
                stopService(r.controller.get().getClass().getName());
                busy = true;
            }
        }
        return busy;
    }

    private void open(Intent intent, int requestCode) {
        PackageManager pm = app.getPackageManager();
        ComponentName c = intent.getComponent();
        // An intent without a component is resolved by its action; an intent with neither resolves
        // to nothing and counts as sent outside.
        if (c == null && intent.getAction() != null) {
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            c = ri == null || ri.activityInfo == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        ActivityInfo info = null;
        try {
            // Only components in the app's package that the package manager knows open here.
            // Everything else, including classes missing from the manifest, goes to sent.
            info = c == null || !c.getPackageName().equals(PACKAGE) ? null : pm.getActivityInfo(c, 0);
        } catch (PackageManager.NameNotFoundException e) {
            event("not in the manifest: " + c.getClassName());
        }
        if (info == null) {
            sent.add(intent);
            event("sent outside the app: " + describe(intent));
            return;
        }
        Class<? extends Activity> cls = load(c.getClassName(), Activity.class);
        Shown top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        int flags = intent.getFlags();
        List<Shown> cleared = new ArrayList<>();
        // CLEAR_TASK takes effect only together with NEW_TASK, and then every activity in the
        // stack is cleared.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            cleared.addAll(stack);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // CLEAR_TOP clears from the topmost instance of the target class up to the top,
            // inclusive; if there is no instance, nothing is cleared.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity.getClass() == cls) {
                    cleared.addAll(stack.subList(i, stack.size()));
                    break;
                }
            }
        }
        // A resumed top of the same class gets onNewIntent instead of a new instance when the
        // intent has SINGLE_TOP or the manifest launch mode is anything but standard.
        if (top != null && top.activity.getClass() == cls && top.state == RESUMED
                && ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE)) {
            event("new intent to " + name(top.activity));
            pauseActivity(top);
            top.controller.newIntent(intent);
            resumeActivity(top);
            return;
        }
        stack.removeAll(cleared);
        if (top != null) {
            pauseActivity(top);
        }
        event("start " + cls.getSimpleName() + (intent.getAction() != null ? " " + intent.getAction() : ""));
        // A caller is recorded only for result starts made while some activity was on top.
        Shown s = new Shown(Robolectric.buildActivity(cls, intent), requestCode >= 0 && top != null ? top.activity : null, requestCode);
        stack.add(s);
        s.controller.create();
        s.state = CREATED;
        // An activity that finishes in onCreate stays CREATED; the next system() turn removes and
        // destroys it.
        if (!s.activity.isFinishing()) {
            s.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            s.state = RESUMED;
        }
        // Cleared activities are destroyed top down, and only after the new one is resumed.
        for (int i = cleared.size() - 1; i >= 0; i--) {
            event("finish " + name(cleared.get(i).activity));
            destroyActivity(cleared.get(i));
        }
        // The previous top is stopped unless it was already destroyed as cleared, or the new
        // activity is translucent, in which case it stays paused behind it.
        if (top != null && !cleared.contains(top) && !translucent(s.activity)) {
            stopActivity(top);
        }
    }

    private static boolean translucent(Activity a) {
        // Reads windowIsTranslucent from the activity's theme, with false when the theme does not
        // set it.
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = t.getBoolean(0, false);
        t.recycle();
        return translucent;
    }

    /**
     * Only a resumed activity is paused, so calling this twice does nothing.
     */
    private static void pauseActivity(Shown s) {
        if (s.state == RESUMED) {
            s.controller.pause();
            s.state = PAUSED;
        }
    }

    /**
     * Pauses first if needed. An activity left at CREATED is neither paused nor stopped, because
     * it never reaches PAUSED.
     */
    private static void stopActivity(Shown s) {
        pauseActivity(s);
        if (s.state == PAUSED) {
            s.controller.stop();
            s.state = STOPPED;
        }
    }

    private static void resumeActivity(Shown s) {
        // Only a stopped activity goes through onRestart; a paused one resumes directly.
        if (s.state == STOPPED) {
            s.controller.restart();
        }
        if (s.state != RESUMED) {
            s.controller.resume().postResume().topActivityResumed(true);
            s.state = RESUMED;
        }
    }

    private static void destroyActivity(Shown s) {
        stopActivity(s);
        s.controller.destroy();
    }

    // ---------------------------------------------------------------- services

    /** The app's service that an intent names, or null when the app declares none such. */
    ComponentName serviceFor(Intent intent) {
        // Before start() has fetched the Application nothing is routed here, and the shadow uses
        // Robolectric's default.
        if (app == null) {
            return null;
        }
        ComponentName c = intent.getComponent();
        // Implicit intents are resolved only when they name this package explicitly; otherwise
        // they are left to Robolectric.
        if (c == null && PACKAGE.equals(intent.getPackage())) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            c = ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        if (c == null || !c.getPackageName().equals(PACKAGE)) {
            return null;
        }
        try {
            // Used only for its exception: a component missing from the manifest yields null and
            // an event.
            app.getPackageManager().getServiceInfo(c, 0);
            return c;
        } catch (PackageManager.NameNotFoundException e) {
            event("not in the manifest: " + c.getClassName());
            return null;
        }
    }

    private Running create(ComponentName c, Intent intent) {
        // At most one Running per class: the first start or bind creates it with that call's
        // intent, and later calls reuse it.
        Running r = services.get(c.getClassName());
        if (r == null) {
            event("create service " + c.getShortClassName());
            r = new Running(Robolectric.buildService(load(c.getClassName(), Service.class), intent));
            services.put(c.getClassName(), r);
            r.controller.create();
        }
        return r;
    }

    void startService(ComponentName c, Intent intent) {
        Running r = create(c, intent);
        r.started = true;
        // Each start gets the next startId, e.g. 1, 2, 3 across all of the app's services, with
        // flags 0.
        r.controller.withIntent(intent).startCommand(0, ++startId);
    }

    boolean stopService(String className) {
        Running r = services.get(className);
        // False when the service is not running or was only bound, as Context.stopService reports.
        if (r == null || !r.started) {
            return false;
        }
        r.started = false;
        destroyIfUnused(r);
        return true;
    }

    void bindService(ComponentName c, Intent intent, int flags, ServiceConnection connection, Executor callbacks) {
        Running r = services.get(c.getClassName());
        // Without BIND_AUTO_CREATE a service that is not running is not created, and no callback
        // is made.
        if (r == null && (flags & Context.BIND_AUTO_CREATE) == 0) {
            return;
        }
        r = create(c, intent);
        Running bound = r;
        // onBind runs only for an intent not seen before; a later bind with an equal intent gets
        // the same binder without calling the service again.
        IBinder binder = r.binders.computeIfAbsent(new Intent.FilterComparison(intent), k -> bound.controller.get().onBind(intent));
        r.connections.put(connection, c);
        Runnable connect = () -> {
            // A null binder from onBind reaches the connection as onNullBinding, as on Android.
            if (binder != null) {
                connection.onServiceConnected(c, binder);
            } else {
                connection.onNullBinding(c);
            }
        };
        // Callbacks run on the given executor when there is one, else at once on the main thread,
        // where the posted bind is running.
        if (callbacks != null) {
            callbacks.execute(connect);
        } else {
            connect.run();
        }
    }

    boolean unbindService(ServiceConnection connection) {
        for (Running r : services.values()) {
            // The first service holding the connection drops it. When it was the last connection,
            // onUnbind runs once per distinct bound intent and the binders are cleared, so the
            // next bind calls onBind again.
            if (r.connections.remove(connection) != null) {
                if (r.connections.isEmpty()) {
                    for (Intent.FilterComparison i : r.binders.keySet()) {
                        r.controller.get().onUnbind(i.getIntent());
                    }
                    r.binders.clear();
                    destroyIfUnused(r);
                }
                return true;
            }
        }
        // False tells the shadow that no service of the app held this connection, so it falls back
        // to Robolectric.
        return false;
    }

    private void destroyIfUnused(Running r) {
        if (!r.started && r.connections.isEmpty()) {
            event("destroy service " + r.controller.get().getClass().getSimpleName());
            // Removes the entry by value from the class-name map.
            services.values().remove(r);
            r.controller.destroy();
        }
    }

    /** The running instance of one of the app's services, or null. */
    public <T extends Service> T service(Class<T> cls) {
        Running r = services.get(cls.getName());
        // The cast throws if the running instance is not of the asked class.
        return r == null ? null : cls.cast(r.controller.get());
    }

    /**
     * The system's side of Context's service calls for the app's own services: they are created,
     * started, bound, unbound and stopped on the main looper as the device's ActivityThread
     * does, one instance each. Other services go to Robolectric's default (nothing answers).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            Device d = current;
            ComponentName c = d == null ? null : d.serviceFor(intent);
            if (c == null) {
                return super.startService(intent);
            }
            // The intent is copied, so changes the caller makes after this call do not reach the
            // posted work; the service starts only on a later looper run.
            Intent copy = new Intent(intent);
            d.main.post(() -> d.startService(c, copy));
            return c;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            Device d = current;
            ComponentName c = d == null ? null : d.serviceFor(intent);
            if (c == null) {
                return super.stopService(intent);
            }
            Running r = d.services.get(c.getClassName());
            d.main.post(() -> d.stopService(c.getClassName()));
            // The return value reflects the state when the call is made, before the posted stop
            // has run.
            return r != null && r.started;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // A false from bind() means the service is not the app's, and Robolectric's default
            // answers instead.
            return bind(intent, flags, null, connection) || super.bindService(intent, connection, flags);
        }

        @Implementation(minSdk = 29)
        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            return bind(intent, flags, executor, connection) || super.bindService(intent, flags, executor, connection);
        }

        private static boolean bind(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            Device d = current;
            ComponentName c = d == null ? null : d.serviceFor(intent);
            if (c == null) {
                return false;
            }
            Intent copy = new Intent(intent);
            d.main.post(() -> d.bindService(c, copy, flags, connection, executor));
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            Device d = current;
            if (d == null) {
                super.unbindService(connection);
            } else {
                // Unbinding is posted like binding, so an unbind that follows a bind still finds
                // the connection after the bind has run.
                d.main.post(() -> {
                    if (!d.unbindService(connection)) {
                        Services.super.unbindService(connection);
                    }
                });
            }
        }
    }

    // ---------------------------------------------------------------- the screen

    /** The activity in front, or null once the app has no activity left. */
    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** The app's activities, bottom first. */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (Shown s : stack) {
            list.add(s.activity);
        }
        return list;
    }

    /** The dialog showing over the front activity, or null. */
    public Dialog dialog() {
        Activity front = front();
        // The shown-dialogs list is searched from its end, and the first dialog found that is
        // still showing and belongs to the front activity wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && front != null && activityOf(dialog.getContext()) == front) {
                return dialog;
            }
        }
        return null;
    }

    private static Activity activityOf(Context c) {
        // Unwraps base contexts until an Activity turns up; a chain that ends in a context that is
        // not a wrapper yields null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The front window's root view: the dialog's if one shows, else the front activity's. */
    public View window() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        Activity front = front();
        return front == null ? null : front.getWindow().getDecorView();
    }

    /** The visible views with that id name in the front window, in layout order. */
    public List<View> views(String idName) {
        List<View> found = new ArrayList<>();
        View root = window();
        // The id is 0 when neither the app nor the android package defines the name, and then the
        // list is empty.
        int id = id(idName);
        if (root != null && id != 0) {
            collect(root, id, found);
        }
        return found;
    }

    private static void collect(View v, int id, List<View> found) {
        // A view that is not shown prunes its whole subtree, and the remaining views are collected
        // parent first, children in index order.
        if (!v.isShown()) {
            return;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, found);
            }
        }
    }

    /** The n-th (from 1) visible view with that id name in the front window. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName, int nth) {
        List<View> found = views(idName);
        // nth counts from 1. Example: view("ok", 2) with one match throws "no visible view 'ok' #2
        // in the front window (1 shown)".
        if (nth < 1 || nth > found.size()) {
            throw new NoSuchElementException("no visible view '" + idName + "'" + (nth > 1 ? " #" + nth : "")
                    + " in the front window (" + found.size() + " shown)");
        }
        // Unchecked: if T does not match the view's class, the ClassCastException shows up at the
        // caller.
        return (T) found.get(nth - 1);
    }

    public <T extends View> T view(String idName) {
        return view(idName, 1);
    }

    /** The text of the first visible TextView with that id name. */
    public String text(String idName) {
        return String.valueOf(((TextView) view(idName)).getText());
    }

    private int id(String name) {
        Resources res = app.getResources();
        int id = res.getIdentifier(name, "id", PACKAGE);
        // Falls back to the framework's ids, such as android:id/button1 on an AlertDialog's
        // buttons.
        return id != 0 ? id : res.getIdentifier(name, "id", "android");
    }

    /** A finger's tap on the n-th visible view with that id: the view, or the one around it that takes taps. */
    public Device tap(String idName, int nth) {
        View v = view(idName, nth);
        View target = v;
        // Climbs to the nearest clickable ancestor; if there is none, the view itself receives the
        // click.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.isClickable()) {
            target = v;
        }
        Activity front = front();
        // onUserInteraction goes to the front activity only when no dialog is showing, since a
        // dialog's window takes the touch.
        if (dialog() == null && front != null) {
            front.onUserInteraction();
        }
        target.performClick();
        step();
        return this;
    }

    public Device tap(String idName) {
        return tap(idName, 1);
    }

    /** Types into an EditText (its text is replaced), or taps that many stars on a RatingBar. */
    public Device type(String idName, String text) {
        View v = view(idName);
        if (v instanceof EditText) {
            // Focus comes first so focus listeners run before the text changes; setText replaces
            // any existing text.
            v.requestFocus();
            ((EditText) v).setText(text);
        } else if (v instanceof RatingBar) {
            // a finger on that star
            RatingBar bar = (RatingBar) v;
            float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
            // x lies a quarter star short of the right edge of the chosen star. Example: a width
            // of 500 with 5 stars and "3" gives 500 × 2.75 / 5 = 275. The text must parse as a
            // float.
            float x = bar.getPaddingLeft() + width * (Float.parseFloat(text) - 0.25f) / bar.getNumStars();
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Down and then up at the same point, halfway down the bar, with the same event
                // time.
                MotionEvent e = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
                bar.dispatchTouchEvent(e);
                e.recycle();
            }
        } else {
            throw new NoSuchElementException("'" + idName + "' is a " + v.getClass().getSimpleName() + ", not an EditText or RatingBar");
        }
        step();
        return this;
    }

    /** The back key: the front dialog gets it if one shows, else the front activity. */
    @SuppressWarnings("deprecation")
    public Device back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (front() != null) {
            front().onBackPressed();
        }
        step();
        return this;
    }

    /** The texts of all toasts shown so far. */
    public List<String> toasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        // Only toasts shown since the last call are read, each once. The text comes from the
        // shadow's field for text toasts, else from the TextViews of a custom view, else it is "".
        for (int i = toasts.size(); i < shown.size(); i++) {
            Toast t = shown.get(i);
            Object text = ReflectionHelpers.getField(Shadow.extract(t), "text");
            toasts.add(text != null ? text.toString() : t.getView() != null ? texts(t.getView()) : "");
        }
        // The live cache is returned, so it grows with later calls.
        return toasts;
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = texts(((ViewGroup) v).getChildAt(i));
                // A single space separates non-empty parts: "Saved", "" and "ok" give "Saved ok".
                sb.append(sb.length() > 0 && !s.isEmpty() ? " " : "").append(s);
            }
        }
        return sb.toString();
    }

    /** Every intent the app sent to other apps (browser, mail, store, share), oldest first. */
    public List<Intent> sentOutside() {
        // The live list is returned, so it grows as the app sends more.
        return sent;
    }

    /** What the device did since the last call: activities and services started, finished, stopped. */
    public List<String> events() {
        // Drains: each event is returned by exactly one call.
        List<String> list = new ArrayList<>(events);
        events.clear();
        return list;
    }

    private void event(String e) {
        events.add(e);
    }

    /**
     * The screen in front as text: the activity, the dialog over it, the toasts and intents to
     * other apps since the last call, then the front window's visible views with their id, kind
     * and text.
     */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity front = front();
        sb.append("== ").append(front == null ? "(no activity: the app is closed)" : name(front)).append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("   dialog ").append(dialog.getClass().getName()).append(" in front\n");
        }
        List<String> all = toasts();
        // toastsSeen and sentPrinted move forward as lines are printed, so each toast and outside
        // intent appears in one screen() only.
        for (; toastsSeen < all.size(); toastsSeen++) {
            sb.append("   toast \"").append(flat(all.get(toastsSeen))).append("\"\n");
        }
        for (; sentPrinted < sent.size(); sentPrinted++) {
            sb.append("   sent outside the app: ").append(describe(sent.get(sentPrinted))).append('\n');
        }
        View root = window();
        if (root != null) {
            View content = root.findViewById(android.R.id.content);
            // Starts at the content frame, or at the decor view when there is no such frame; both
            // are ViewGroups, so print's frame branch can cast them.
            print(content != null ? content : root, sb, new HashMap<>(), true);
        }
        return sb.toString();
    }

    private void print(View v, StringBuilder sb, Map<Integer, Integer> seen, boolean frame) {
        if (!v.isShown()) {
            return;
        }
        if (frame) {
            // the window's content frame itself is the system's, its children are the app's
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), sb, seen, false);
            }
            return;
        }
        String id = idName(v);
        String what = null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty EditText shows its hint in angle brackets; other TextViews show their text
            // in quotes, even when it is empty.
            what = t.length() > 0 || !(v instanceof EditText) ? "\"" + flat(t) + "\""
                    : "<" + flat(((TextView) v).getHint()) + ">";
            if (v instanceof CompoundButton) {
                what += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
            }
        } else if (v instanceof RatingBar) {
            what = "rating " + ((RatingBar) v).getRating();
        } else if (v instanceof ImageView) {
            what = image(((ImageView) v).getDrawable());
        }
        // A view gets a line when it has an id name or a non-empty description, so untitled
        // layouts are skipped while their children are still walked.
        if (id != null || (what != null && !what.equals("\"\""))) {
            sb.append("   ");
            if (id != null) {
                // Repeated ids are numbered in the order they are met, e.g. "item#2", in the same
                // parent-first order that view(id, n) counts in.
                int n = seen.merge(v.getId(), 1, Integer::sum);
                sb.append(id).append(n > 1 ? "#" + n : "").append(' ');
            }
            sb.append(v.getClass().getSimpleName());
            if (what != null) {
                sb.append(' ').append(what);
            }
            if (!v.isEnabled()) {
                sb.append(" (disabled)");
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), sb, seen, false);
            }
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            // Ids generated in code have no resource entry; the exception turns that into null.
            return app.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** The resource an image was made from, when the device knows it. */
    private String image(Drawable d) {
        if (d == null) {
            return null;
        }
        // A BitmapDrawable's resource is looked up on its Bitmap, and any other drawable's on
        // itself.
        Object source = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : d;
        try {
            // getCreatedFromResId is called on the Robolectric shadow by reflection; any failure
            // or a non-positive id yields null.
            int res = (Integer) Shadow.extract(source).getClass().getMethod("getCreatedFromResId").invoke(Shadow.extract(source));
            if (res > 0) {
                return "image " + app.getResources().getResourceEntryName(res);
            }
        } catch (ReflectiveOperationException | RuntimeException unknown) {
            // a drawable made in code
        }
        return null;
    }

    private static String flat(CharSequence s) {
        // Newlines are escaped so that each entry in screen() stays on one line.
        return s == null ? "" : s.toString().replace("\n", "\\n");
    }

    private static String name(Activity a) {
        return a.getClass().getSimpleName();
    }

    /** One line for an intent: action, data, type, extras and the app it is for. */
    public static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(intent.getAction() != null ? intent.getAction() : "(no action)");
        // A chooser is described by its title and the wrapped intent it offers.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            return "chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for "
                    + describe(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append(" type ").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Extra keys keep only their last segment, e.g. "android.intent.extra.TEXT"
                // becomes "TEXT"; array values are printed element by element.
                sb.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : flat(String.valueOf(value)));
            }
        }
        if (intent.getComponent() != null) {
            sb.append(" to ").append(intent.getComponent().flattenToShortString());
        } else if (intent.getPackage() != null) {
            sb.append(" to ").append(intent.getPackage());
        }
        return sb.toString();
    }

    /** A screenshot of the front activity, with the dialog over it if one shows, as PNG. */
    public void shot(File png) throws IOException {
        Activity front = front();
        if (front == null) {
            throw new IllegalStateException("no activity to shoot");
        }
        View decor = front.getWindow().getDecorView();
        // At least 1×1, since Bitmap.createBitmap rejects a zero width or height before the window
        // is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // The activity is dimmed with black at alpha 150, and then the dialog's window is
            // drawn centred over it.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File parent = png.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> load(String name, Class<T> kind) {
        try {
            // Loaded through Device's class loader without running static initialisers; asSubclass
            // throws ClassCastException when the class is not of the expected kind.
            return (Class<? extends T>) Class.forName(name, false, Device.class.getClassLoader()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the manifest names " + name + ", which the app lacks", e);
        }
    }
}
