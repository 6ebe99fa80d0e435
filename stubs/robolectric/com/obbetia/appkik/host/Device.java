/*
 * Host part for Robolectric, used by the start command and the tests: plays the device and the
 * system around the app. It installs and removes applications as a device has them, launches
 * MainActivity as the launcher does, starts what the app asks the system to start (Robolectric
 * only records it), runs the loopers, and waits for the app's worker threads.
 */
package com.obbetia.appkik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.obbetia.appkik.ActivityService;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class Device {
    /** Device time each loop step lets pass, about one frame, in ms. */
    private static final long FRAME = 16;

    private static final List<ServiceController<ActivityService>> SERVICES = new ArrayList<>();
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
            new WeakHashMap<>();
    /** What the device's top and memory info tell of each process: CPU %, threads, memory in kB. */
    private static final Map<RunningAppProcessInfo, int[]> PROCESS_STATS = new WeakHashMap<>();
    /**
     * The device's top (Android's toolbox top), on the tests' PATH (pom.xml): it prints the
     * process table in TOP_TABLE.
     */
    private static final File TOP = new File("target/host-bin/top");
    private static final File TOP_TABLE = new File("target/host-bin/top.txt");
    /** The activity a system screen covers (cover()), if any. */
    private static Activity sCovered;

    static {
        // A table of an earlier run is not this device's
        TOP_TABLE.delete();
    }

    private Device() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs an application with one launcher activity, a square icon of a_Color and an APK of
     * a_Size bytes.
     */
    public static void install(String a_Package, String a_Label, String a_Version, int a_Color,
                               int a_Flags, int a_InstallLocation, long a_Size) throws Exception {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = a_Package;
        application.nonLocalizedLabel = a_Label;
        application.flags = a_Flags | ApplicationInfo.FLAG_INSTALLED;
        File apk = File.createTempFile(a_Package, ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // The APK is only a file of a_Size bytes, not an archive, so only its length stands
            // for the package.
            file.setLength(a_Size);
        }
        application.sourceDir = application.publicSourceDir = apk.getPath();

        PackageInfo info = new PackageInfo();
        info.packageName = a_Package;
        info.versionName = a_Version;
        // The version code is derived from the name, so "1.5" gives 150, whereas on Android it is
        // a separate integer taken from the manifest.
        info.versionCode = (int) Math.round(Double.parseDouble(a_Version) * 100);
        info.installLocation = a_InstallLocation;
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        info.applicationInfo = application;

        Bitmap icon = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        icon.eraseColor(a_Color);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName activity = new ComponentName(a_Package, a_Package + ".Main");
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, launcher);
        shadowOf(app().getPackageManager()).setUnbadgedApplicationIcon(a_Package,
                new BitmapDrawable(app().getResources(), icon));
        // The system's size answer: the APK
        packageSize(a_Package, a_Size, 0, 0);
    }

    /** The code, data and cache sizes the package manager reports for an installed application. */
    public static void packageSize(String a_Package, long a_Code, long a_Data, long a_Cache) {
        PackageStats stats = new PackageStats(a_Package);
        stats.codeSize = a_Code;
        stats.dataSize = a_Data;
        stats.cacheSize = a_Cache;
        shadowOf(app().getPackageManager()).addPackage(
                shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(a_Package), stats);
    }

    /** The system's broadcast after an install (true) or a removal (false). */
    public static void packageBroadcast(String a_Package, boolean a_Added) {
        if (!a_Added) {
            shadowOf(app().getPackageManager()).removeActivity(
                    new ComponentName(a_Package, a_Package + ".Main"));
            shadowOf(app().getPackageManager()).removePackage(a_Package);
        }
        app().sendBroadcast(new Intent(a_Added ? Intent.ACTION_PACKAGE_ADDED
                : Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + a_Package)));
    }

    /**
     * A process of a_Package, of a_Importance, that the device's top shows with a_Cpu % of the CPU
     * and a_Threads threads, and its memory info with a_Kb kB; to give to run().
     */
    public static RunningAppProcessInfo process(String a_Package, int a_Importance, int a_Cpu,
                                                int a_Threads, int a_Kb) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(a_Package,
                2000 + (a_Package.hashCode() & 0xFFF), new String[] {a_Package});
        process.importance = a_Importance;
        PROCESS_STATS.put(process, new int[] {a_Cpu, a_Threads, a_Kb});
        return process;
    }

    /** The device now runs a_Processes besides the app's own process. */
    public static void run(RunningAppProcessInfo... a_Processes) {
        List<RunningAppProcessInfo> processes = new ArrayList<>();
        for (RunningAppProcessInfo process : processes()) {
            if (process.pid == Process.myPid()) {
                processes.add(process);
            }
        }
        // The totals line is always the same, whatever the processes use.
        StringBuilder top = new StringBuilder("User 4%, System 6%, IOW 0%, IRQ 0%\n\n"
                + "  PID CPU% S  #THR     VSS     RSS PCY UID      Name\n");
        for (RunningAppProcessInfo process : a_Processes) {
            int[] stats = PROCESS_STATS.get(process);
            if (process.pid != Process.myPid()) {
                processes.add(process);
            }
            if (stats != null) {
                // The figures are the ones given, not measured. VSS is printed as twice RSS, so an
                // a_Kb of 3000 shows 6000K and 3000K, and the UID is app_ followed by the pid's
                // last two digits.
                top.append(String.format(Locale.ROOT, "%5d %3d%% S %5d %7dK %7dK %3s app_%-4d %s\n",
                        process.pid, stats[0], stats[1], 2 * stats[2], stats[2],
                        process.importance >= RunningAppProcessInfo.IMPORTANCE_BACKGROUND ? "bg" : "fg",
                        process.pid % 100, process.processName));
            }
        }
        shadowOf(activityManager()).setProcesses(processes);
        try {
            if (!TOP.exists()) {
                TOP.getParentFile().mkdirs();
                Files.write(TOP.toPath(), "#!/bin/sh\ncat \"$0.txt\" 2>/dev/null\n"
                        .getBytes(StandardCharsets.UTF_8));
                TOP.setExecutable(true);
            }
            File table = new File(TOP_TABLE.getPath() + ".new");
            Files.write(table.toPath(), top.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(table.toPath(), TOP_TABLE.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The processes the device runs. */
    public static List<RunningAppProcessInfo> processes() {
        List<RunningAppProcessInfo> processes = activityManager().getRunningAppProcesses();
        return processes == null ? new ArrayList<>() : new ArrayList<>(processes);
    }

    /** The memory in kB the process a_Pid uses, as the device's memory info gives it. */
    static int memory(int a_Pid) {
        for (RunningAppProcessInfo process : processes()) {
            if (process.pid == a_Pid && PROCESS_STATS.containsKey(process)) {
                return PROCESS_STATS.get(process)[2];
            }
        }
        return 0;
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * A system screen a_Activity started (App info, ...) comes on top of it: a_Activity pauses,
     * stops and loses the focus.
     */
    public static void cover(Activity a_Activity) {
        sCovered = a_Activity;
        CONTROLLERS.get(a_Activity).pause().windowFocusChanged(false).stop();
    }

    /** That screen closes: a_Activity is on top again and has the focus. */
    public static void uncover(Activity a_Activity) {
        sCovered = null;
        CONTROLLERS.get(a_Activity).restart().resume().windowFocusChanged(true);
    }

    /**
     * The user leaves a_Activity with BACK: as on a device of the app's era, it finishes and the
     * system destroys it (Robolectric's BACK ends nothing).
     */
    public static void back(Activity a_Activity) {
        a_Activity.finish();
        CONTROLLERS.get(a_Activity).pause().stop().destroy();
    }

    /** The app asks to close the screen that covers it: the system closes it. */
    static void closeCovering() {
        final Activity covered = sCovered;
        if (covered != null && CONTROLLERS.containsKey(covered)) {
            new Handler(Looper.getMainLooper()).post(() -> uncover(covered));
        }
    }

    /** Launches the app as the launcher does and follows it until it waits for the user. */
    public static Activity launch() {
        return launch(null);
    }

    /** The same; a_EachStep sees the activity on top after each step. */
    public static Activity launch(Consumer<Activity> a_EachStep) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app(), MainActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return follow(start(intent), a_EachStep);
    }

    /**
     * Hands a_Intent to a_Top, of its class and launched single top, as the system does when a
     * notification is touched, and follows the app.
     */
    public static Activity deliver(Activity a_Top, Intent a_Intent) {
        CONTROLLERS.get(a_Top).newIntent(a_Intent);
        return follow(a_Top, null);
    }

    /**
     * Starts what the app asks the system to start, runs the loopers and lets device time pass,
     * until the activity on top waits for the user and no refresh is pending.
     */
    public static Activity follow(Activity a_Activity, Consumer<Activity> a_EachStep) {
        Activity top = a_Activity;
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Following ends after 40 steps in a row with nothing to do, which is 640 ms of device
        // time, or after 30 s of real time.
        while (quiet < 40 && System.currentTimeMillis() < end) {
            step();
            if (a_EachStep != null) {
                a_EachStep.accept(top);
            }
            boolean busy = startServices();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app().getPackageName())) {
                top = start(next);
                busy = true;
            }
            busy |= top.isFinishing() || isWorking();
            quiet = busy ? 0 : quiet + 1;
        }
        return top;
    }

    /** Starts one activity the app asked for. */
    public static Activity start(Intent a_Intent) {
        try {
            Class<? extends Activity> cls = Class.forName(a_Intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(cls, a_Intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }


    /** Starts the services the app asked for; true if there was one. */
    public static boolean startServices() {
        boolean started = false;
        // A service of an earlier run is gone with its application
        SERVICES.removeIf(c -> c.get().getApplication() != app());
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            started = true;
            ServiceController<ActivityService> controller = SERVICES.isEmpty()
                    ? Robolectric.buildService(ActivityService.class, service).create()
                    : SERVICES.get(0);
            if (SERVICES.isEmpty()) {
                SERVICES.add(controller);
            }
            // The start id is always 1, whereas Android gives each start of a running service the
            // next id.
            controller.withIntent(service).startCommand(0, 1);
        }
        return started;
    }

    /** One frame of device time: the main looper runs what is due. */
    public static void step() {
        // Each step lets 16 ms of device time pass but only 2 ms of real time, so delayed work
        // comes round far sooner than on a device.
        ShadowLooper.idleMainLooper(FRAME, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Draws a_Activity's window once, as the screen does each frame: Robolectric lays windows out
     * but draws nothing, so what a view does while drawn (a scroller's steps, set-up on the first
     * draw) waits for this. Returns what the screen shows.
     */
    public static Bitmap draw(Activity a_Activity) {
        View decor = a_Activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** Steps until a_Done holds or 20 s have passed; a_Done's last answer. */
    public static boolean stepUntil(BooleanSupplier a_Done) {
        long end = System.currentTimeMillis() + 20000;
        while (!a_Done.getAsBoolean() && System.currentTimeMillis() < end) {
            startServices();
            step();
        }
        return a_Done.getAsBoolean();
    }

    /** True while the service's worker or a delayed rescan has work. */
    public static boolean isWorking() {
        for (ServiceController<ActivityService> controller : SERVICES) {
            try {
                Field field = ActivityService.class.getDeclaredField("mExecutor");
                field.setAccessible(true);
                // The worker is idle if it runs a task given now at once
                ((ExecutorService) field.get(controller.get())).submit(() -> { })
                        .get(50, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                return true;
            } catch (ReflectiveOperationException | ExecutionException | InterruptedException
                    | RejectedExecutionException e) {
                // A destroyed service has no worker left
            }
        }
        return rescanThread() != null;
    }

    /**
     * Waits for the rescan a package change starts, lets its delay pass at once and waits until
     * it is done.
     */
    public static void finishRescans() {
        long end = System.currentTimeMillis() + 2000;
        while (rescanThread() == null && System.currentTimeMillis() < end) {
            step();
        }
        stepUntil(() -> {
            Thread thread = rescanThread();
            StackTraceElement[] stack = thread == null ? new StackTraceElement[0] : thread.getStackTrace();
            // Only the delay's sleep is cut short, never the rescan itself
            if (stack.length > 0 && stack[0].getMethodName().startsWith("sleep")
                    && Arrays.stream(stack).limit(4).anyMatch(
                            f -> f.getClassName().endsWith("ChangeObserver"))) {
                thread.interrupt();
            }
            return !isWorking();
        });
    }

    /** Waits for the threads of the app whose class a_Owner declares, e.g. its publishing. */
    public static void finishThreads(Class<?> a_Owner) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(a_Owner.getName() + "$")) {
                thread.join(20000);
            }
        }
    }

    /** The thread of a rescan delayed after a package change, if any. */
    private static Thread rescanThread() {
        for (Map.Entry<Thread, StackTraceElement[]> entry
                : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().endsWith("EventsGeneric$ChangeObserver")
                        && frame.getMethodName().equals("run")) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Makes the scan as slow as a device's: after each row it writes, it waits until a_Millis of
     * device time have passed on the main thread, so the screen follows the scan.
     */
    public static void paceScan(final long a_Millis) {
        ContentObserver pace = new ContentObserver(null) {
            @Override
            public void onChange(boolean a_SelfChange) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    return;
                }
                CountDownLatch latch = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).postDelayed(latch::countDown, a_Millis);
                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        app().getContentResolver().registerContentObserver(
                AppCommander.Applications.CONTENT_URI, true, pace);
    }
}
