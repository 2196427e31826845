/*
 * Exercises the task switcher activity end to end on a TV-sized screen, using two files named by
 * the environment. TASKS holds one "task-id package" line per recent task, and the activity lists
 * these; STOPPED records each package stopped by a close, and after a close the closed tasks'
 * lines are gone from TASKS. install registers apps in the package manager so that tiles get
 * labels, icons and launch intents. Each test opens the activity, then drives it with key events,
 * long presses and dialog clicks while advancing the paused main looper. Closes run on another
 * thread, so await polls in real time until their UI update has landed.
 */
package com.lorvenia.resumd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp")
public class ResumdActivityTest {
    /**
     * The environment variable must name a writable path; if it is unset, new File(null) throws
     * NullPointerException and the class fails to load.
     */
    private static final File TASKS = new File(System.getenv("RESUMD_DEVICE_TASKS"));
    private static final File STOPPED = new File(TASKS + ".stopped");

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Deletes both files before every test so that no listing or stop record leaks from an earlier
     * test.
     */
    @Before
    public void clearDevice() throws Exception {
        Files.deleteIfExists(TASKS.toPath());
        Files.deleteIfExists(STOPPED.toPath());
    }

    private void device(String... tasks) throws Exception {
        // Every line ends in a newline; with no tasks the file holds a single empty line, which
        // withNoRecentAppsSaysSoAndFinishes expects to be read as no recent apps.
        Files.write(TASKS.toPath(), String.join("\n", tasks).concat("\n").getBytes());
    }

    private static List<String> lines(File file) throws Exception {
        // A missing file reads as no lines, so asserts on STOPPED still work when nothing was
        // stopped.
        return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
    }

    /** Installs an app in Robolectric's package manager, with a MAIN activity of the category. */
    private void install(String pkg, String label, String category) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // A null category installs the package without any launchable activity, which the
        // unlaunchable app in the recents test needs.
        if (category != null) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private void installApps(int count) throws Exception {
        String[] tasks = new String[count];
        for (int i = 0; i < count; i++) {
            install("com.example.app" + i, "App" + i, Intent.CATEGORY_LAUNCHER);
            // Task ids start at 100, so for count 2 the file holds "100 com.example.app0" and "101
            // com.example.app1".
            tasks[i] = (100 + i) + " com.example.app" + i;
        }
        device(tasks);
    }

    private ResumdActivity open() {
        // setup takes the activity through create, start, resume and visible; the short settle
        // then runs the work those steps posted, so that tiles can be found.
        ResumdActivity activity = Robolectric.buildActivity(ResumdActivity.class).setup().get();
        settle(20);
        return activity;
    }

    private static void settle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task due by then;
        // no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the su commands of a close, run on another thread, and their posted UI update. */
    private static void await(BooleanSupplier done) throws Exception {
        // Each round sleeps 10 ms of real time for the worker thread, then runs 20 ms of posted UI
        // work; after 500 rounds, about five seconds, the assert below fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void key(ResumdActivity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The up is needed because a select press launches only on release, since a held press
        // opens the menu instead.
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle(20);
    }

    private static Dialog longPress(ResumdActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // 600 ms held is past the long-press delay, so the menu opens before the up, and that up
        // must not launch anything.
        settle(600);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        settle(20);
    }

    private static RecyclerView list(ResumdActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static View tile(ResumdActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // the tile must already be laid out.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(ResumdActivity activity, int position) {
        return ((TextView) tile(activity, position).findViewById(R.id.taskLabel)).getText().toString();
    }

    private static float gearAlpha(ResumdActivity activity) {
        // The tests read the gear's alpha as its selection state: 1.0 when selected and 0.5
        // otherwise.
        return activity.findViewById(R.id.settingsButton).getAlpha();
    }

    @Test
    public void opensWithATilePerRecentApp() throws Exception {
        install("com.example.alpha", "Alpha", Intent.CATEGORY_LAUNCHER);
        install("com.example.beta", "Beta", Intent.CATEGORY_LEANBACK_LAUNCHER);
        device("12 com.example.alpha", "15 com.example.beta");
        ResumdActivity activity = open();
        // Both launcher categories count, and tiles follow the order of the task lines.
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("Alpha", label(activity, 0));
        assertEquals("Beta", label(activity, 1));
        assertNotNull(((ImageView) tile(activity, 0).findViewById(R.id.taskIcon)).getDrawable());
    }

    @Test
    public void dpadMovesTheSelection() throws Exception {
        installApps(3);
        ResumdActivity activity = open();
        assertTrue(tile(activity, 0).isSelected());
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(tile(activity, 1).isSelected());
        assertFalse(tile(activity, 0).isSelected());
        // This constructor sets a repeat count of 1, which marks the event as an auto-repeat of a
        // held key.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        settle(20);
        assertTrue("auto-repeat ignored", tile(activity, 1).isSelected());
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(tile(activity, 0).isSelected());
        // Up from the tile row moves the selection to the settings gear and clears the tile; down
        // goes back to the tiles, and a further down reaches close-all.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1.0f, gearAlpha(activity), 0);
        assertFalse(tile(activity, 0).isSelected());
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0.5f, gearAlpha(activity), 0);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.findViewById(R.id.closeAllButton).isSelected());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quickCenterPressLaunchesTheSelectedApp() throws Exception {
        installApps(2);
        ResumdActivity activity = open();
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_ENTER);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.app1", started.getComponent().getPackageName());
        // The launch intent carries the category of the app's launcher activity, here ordinary
        // LAUNCHER; NEW_TASK opens the app in its own task.
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOpensTheAppMenuToPinAndUnpin() throws Exception {
        installApps(2);
        ResumdActivity activity = open();
        Dialog menu = longPress(activity);
        assertTrue(menu.isShowing());
        assertNull("a long press does not launch", shadowOf(activity).getNextStartedActivity());
        assertEquals("App0", ((TextView) menu.findViewById(R.id.menuTitle)).getText().toString());
        assertNotNull(((ImageView) menu.findViewById(R.id.menuAppIcon)).getDrawable());
        assertEquals("pin", ((TextView) menu.findViewById(R.id.pinButton)).getText().toString());
        click(menu, R.id.pinButton);
        assertFalse(menu.isShowing());
        // Pinning prefixes the label with a pin and closes the menu; the second menu offers unpin,
        // which removes the prefix.
        assertEquals("📌 App0", label(activity, 0));

        menu = longPress(activity);
        assertEquals("unpin", ((TextView) menu.findViewById(R.id.pinButton)).getText().toString());
        click(menu, R.id.pinButton);
        assertEquals("App0", label(activity, 0));
    }

    @Test
    public void closeFromTheMenuStopsTheAppAndRemovesItsTile() throws Exception {
        installApps(2);
        ResumdActivity activity = open();
        click(longPress(activity), R.id.closeButton);
        // The close runs off the main thread, so the tile count is polled until the posted removal
        // has run.
        await(() -> list(activity).getAdapter().getItemCount() == 1);
        assertEquals(List.of("com.example.app0"), lines(STOPPED));
        // Only the closed task's line is dropped from TASKS, and App1 then moves to position 0.
        assertEquals(List.of("101 com.example.app1"), lines(TASKS));
        assertEquals("closed App0", ShadowToast.getTextOfLatestToast());
        assertEquals("App1", label(activity, 0));

        // Closing the last tile finishes the activity and shows a different toast.
        click(longPress(activity), R.id.closeButton);
        await(activity::isFinishing);
        assertEquals("all apps closed", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), lines(TASKS));
    }

    @Test
    public void closeAllStopsEveryApp() throws Exception {
        installApps(2);
        ResumdActivity activity = open();
        activity.findViewById(R.id.closeAllButton).performClick();
        await(activity::isFinishing);
        // Packages are stopped in tile order, and every task line is removed.
        assertEquals(List.of("com.example.app0", "com.example.app1"), lines(STOPPED));
        assertEquals(List.of(), lines(TASKS));
        assertEquals("all apps closed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeAllWhileASingleCloseFinishesStopsEveryApp() throws Exception {
        installApps(4);
        ResumdActivity activity = open();
        click(longPress(activity), R.id.closeButton);
        // The single close has posted its tile removal; it runs once close-all is under way.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        activity.findViewById(R.id.closeAllButton).performClick();
        // Polling without advancing the looper keeps the posted removal waiting until close-all
        // has stopped its first app, which is the second line of STOPPED.
        for (int i = 0; i < 500 && lines(STOPPED).size() < 2; i++) Thread.sleep(10);
        await(activity::isFinishing);
        // app0 is stopped twice: once by the single close, and again by close-all because its tile
        // was still there. The late removal must not make close-all skip any of app1 to app3.
        assertEquals(List.of("com.example.app0", "com.example.app0", "com.example.app1",
                "com.example.app2", "com.example.app3"), lines(STOPPED));
    }

    @Test
    public void settingsAreSavedAndReadAtTheNextStart() throws Exception {
        installApps(1);
        ResumdActivity activity = open();
        activity.findViewById(R.id.settingsButton).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        TextView trigger = settings.findViewById(R.id.triggerButtonToggle);
        click(settings, R.id.triggerButtonToggle);
        assertEquals("press a button...", trigger.getText().toString());
        // While the toggle shows the prompt, the next key it receives becomes the trigger, and the
        // text changes to name that key.
        trigger.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(trigger.getText().toString().equals("press a button..."));
        click(settings, R.id.triggerTypeToggle);
        assertEquals("double", ((TextView) settings.findViewById(R.id.triggerTypeToggle)).getText().toString());
        click(settings, R.id.gridModeToggle);
        assertEquals("on", ((TextView) settings.findViewById(R.id.gridModeToggle)).getText().toString());
        // Grid mode applies at once by swapping the layout manager of the open list.
        assertTrue(list(activity).getLayoutManager() instanceof GridLayoutManager);

        click(settings, R.id.enableAccessibilityButton);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(settings, R.id.checkUpdatesButton);
        assertFalse(settings.isShowing());
        assertEquals("checking for updates...", ShadowToast.getTextOfLatestToast());
        // The update result is posted with a delay, and 1500 ms is enough for it to show.
        settle(1500);
        assertEquals("you're on the latest version", ShadowToast.getTextOfLatestToast());

        // The gear can also be reached by keys: up from the tiles selects it, and center opens the
        // same dialog.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        click(settings, R.id.backButton);
        assertFalse(settings.isShowing());

        // The choices are stored under these keys, and a newly opened activity reads them back.
        SharedPreferences prefs = context.getSharedPreferences("resumd_prefs", Context.MODE_PRIVATE);
        assertEquals(KeyEvent.KEYCODE_MENU, prefs.getInt("trigger_key", 0));
        assertEquals("double", prefs.getString("trigger_type", null));
        assertTrue(prefs.getBoolean("grid_mode", false));
        ResumdActivity next = open();
        assertTrue(list(next).getLayoutManager() instanceof GridLayoutManager);
        next.findViewById(R.id.settingsButton).performClick();
        assertEquals("double", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.triggerTypeToggle)).getText().toString());
    }

    // The rules that the jobs rest on.

    @Test
    public void withNoRecentAppsSaysSoAndFinishes() throws Exception {
        // A listing with no tasks makes the activity show a toast and finish at once.
        device();
        ResumdActivity activity = open();
        assertEquals("no running apps", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recentsLeaveOutExcludedAndUnlaunchableAppsAndKeepTheFirstTaskId() throws Exception {
        for (String pkg : new String[] {"com.android.systemui", "com.android.tv.settings", "com.android.providers.media", "android"}) {
            install(pkg, pkg, Intent.CATEGORY_LAUNCHER);
        }
        install("com.example.alpha", "Alpha", Intent.CATEGORY_LAUNCHER);
        install("com.example.nolaunch", "NoLaunch", null);
        // Left out are this app, four system packages, an installed app with no launchable
        // activity and a package that is not installed; alpha has two tasks but gets only one
        // tile.
        device("1 com.lorvenia.resumd", "2 com.android.systemui", "3 com.android.tv.settings",
                "4 com.android.providers.media", "5 android", "12 com.example.alpha", "13 com.example.alpha",
                "14 com.example.nolaunch", "15 com.example.missing");
        ResumdActivity activity = open();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Alpha", label(activity, 0));

        activity.findViewById(R.id.closeAllButton).performClick();
        await(activity::isFinishing);
        assertEquals(List.of("com.example.alpha"), lines(STOPPED));
        // The tile keeps alpha's first task id, 12, so close-all removes only that line and 13
        // stays.
        assertTrue("the first task id is removed", lines(TASKS).contains("13 com.example.alpha"));
        assertFalse(lines(TASKS).contains("12 com.example.alpha"));
    }

    @Test
    public void atMostFifteenTasksAreShown() throws Exception {
        installApps(16);
        // With 16 tasks, the list stops at 15 tiles.
        assertEquals(15, list(open()).getAdapter().getItemCount());
    }

    @Test
    public void anAppWithOnlyALeanbackLauncherIsLaunchedThroughIt() throws Exception {
        install("com.example.tv", "Tv", Intent.CATEGORY_LEANBACK_LAUNCHER);
        device("7 com.example.tv");
        ResumdActivity activity = open();
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.tv", started.getComponent().getPackageName());
        // With no LAUNCHER activity, the intent uses LEANBACK_LAUNCHER.
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }

    @Test
    public void gridModeMovesARowAndLeavesAtTheFirstAndLastRows() throws Exception {
        // grid_mode is committed before open so that the activity starts in grid layout.
        context.getSharedPreferences("resumd_prefs", Context.MODE_PRIVATE).edit().putBoolean("grid_mode", true).commit();
        installApps(8);
        ResumdActivity activity = open();
        assertTrue(list(activity).getLayoutManager() instanceof GridLayoutManager);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // At this width a row holds six tiles, so down from tile 0 moves six positions. With 8
        // tiles, tile 6 is in the last row, so a further down goes to close-all, while up from the
        // first row goes to the gear.
        assertTrue(tile(activity, 6).isSelected());
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.findViewById(R.id.closeAllButton).isSelected());
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(tile(activity, 6).isSelected());
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(tile(activity, 0).isSelected());
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1.0f, gearAlpha(activity), 0);
        assertFalse(tile(activity, 0).isSelected());
    }

    @Test
    public void closeAllLeavesPinnedAppsAndSaysWhenAllArePinned() throws Exception {
        installApps(3);
        ResumdActivity activity = open();
        click(longPress(activity), R.id.pinButton);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down from the single row of three selects close-all, and center presses it.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> list(activity).getAdapter().getItemCount() == 1);
        assertEquals("📌 App0", label(activity, 0));
        assertEquals(List.of("com.example.app1", "com.example.app2"), lines(STOPPED));
        // Only the unpinned apps are stopped; the pinned app's task line stays, and because a tile
        // is left, the activity remains open.
        assertEquals(List.of("100 com.example.app0"), lines(TASKS));
        assertEquals("closed 2 apps", ShadowToast.getTextOfLatestToast());

        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Pressing close-all again with only pinned tiles left stops nothing, shows a toast and
        // leaves the activity open.
        assertEquals("all apps are pinned", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
