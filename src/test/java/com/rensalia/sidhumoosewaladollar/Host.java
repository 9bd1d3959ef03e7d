/*
 * Gives each test a fresh, pumped Robolectric run of the app. The constructor resets process-wide
 * state, makes every media source last 1000 ms with no preparation delay, keys file-descriptor
 * sources by file name and offset, and creates AudioService and AudioCacheService with their
 * binders registered for the app's binds. Tests then launch screens with start and pump with
 * settle or settleUntil, which drain started services through run and idle the main looper.
 */
package com.rensalia.sidhumoosewaladollar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.os.Looper;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the app under Robolectric: it runs the services the app binds and starts,
 * plays every data source for a second, and names a file descriptor's data source by its file.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * Keyed by service class and shared by bind and run, so a service that was bound and is later
     * started gets onStartCommand on the same instance.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Held as FilterComparison, so a listed start equals a bind when action, data, type, component
     * and categories agree; extras play no part.
     */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();

    Host() {
        // Must come first: it clears the broadcast manager and cache maps, so running it after the
        // services are created could wipe state they set up in onCreate.
        TestHost.newProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A descriptor whose /proc link ends in x.apk at offset 512 becomes "x.apk@512", so a
        // source made by asset() equals the one the app builds from its own descriptor for the
        // same bundled file; the length is not part of the key.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> fileName(descriptor) + "@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's bind gets this binder only when its intent compares equal to this one as a
        // filter, so the action and component must be what the app uses.
        audio = bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** A bundled file's data source, as a file descriptor of it is named. */
    DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    /**
     * Reads the private fd number by reflection and resolves /proc/self/fd/N to the file it is
     * open on, keeping the last path element; if any step fails, the descriptor's own toString is
     * used, which does not name the file.
     */
    private static String fileName(FileDescriptor descriptor) {
        try {
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))).getFileName().toString();
        } catch (Exception e) {
            return descriptor.toString();
        }
    }

    /** Creates a service and answers the app's binds with that intent with its binder. */
    private <T extends Service> T bind(Class<T> type, Intent bindIntent) {
        T service = Robolectric.buildService(type).create().get();
        running.put(type, service);
        binds.add(new Intent.FilterComparison(bindIntent));
        // onBind is called once here, and that one binder answers every matching bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, type),
                service.onBind(bindIntent));
        return service;
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // Starts from the package's launch intent so the screen gets the launcher's action and
        // categories; only the class is replaced.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        settle();
        return controller;
    }

    /**
     * Runs a started service: an IntentService handles it, other services get onStartCommand.
     * Robolectric lists binds among the started services; a bind starts nothing.
     */
    void run(Intent started) {
        if (binds.contains(new Intent.FilterComparison(started))) {
            return;
        }
        try {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each start gets a new IntentService whose onHandleIntent runs synchronously on
                // the test thread.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
            } else {
                if (!running.containsKey(type)) {
                    running.put(type, Robolectric.buildService(type.asSubclass(Service.class), started).create().get());
                }
                running.get(type).onStartCommand(started, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs started services and the main looper, with time for background work, until done. */
    boolean settleUntil(BooleanSupplier done) {
        // Capped at 10 s; the final check's value is returned so a caller can assert on a timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Intent started;
            // The queue is drained before the looper idles; starts posted by looper tasks are
            // caught in the next round.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                run(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    /** Builds a row's context menu as a long press does and picks the item of a group. */
    static boolean pick(Activity screen, android.support.v7.widget.RecyclerView list, int position, int group) {
        list.measure(0, 0);
        // Measuring and laying out at 480x800 makes the list bind its holders; position must be a
        // row that fits there, or the holder is null.
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** Lets the app settle for a moment. */
    void settle() {
        long until = System.currentTimeMillis() + 300;
        // Pumps for the full 300 ms; the result is ignored.
        settleUntil(() -> System.currentTimeMillis() > until);
    }
}
