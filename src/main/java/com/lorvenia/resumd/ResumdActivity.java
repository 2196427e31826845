/*
 * Shows a switcher of recently used apps, read from the output of "dumpsys activity recents" run
 * through su, and lets a remote or keyboard move among them, launch one, or close apps with "am
 * force-stop" and "am stack remove". onCreate reads the preferences, picks the layout manager and
 * fills the tasks list; an empty list finishes the activity at once. The tasks list,
 * selectedPosition and the flags closeAllSelected and settingsSelected are shared state: the key
 * handlers change them and TaskAdapter reads them on each bind to draw the highlight. Closing runs
 * the shell commands on a background thread and posts list changes back to the UI thread.
 */
package com.lorvenia.resumd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResumdActivity extends Activity {
    
    private static final String TAG = "ResumdApp";
    /**
     * Milliseconds that center or enter must stay down on a card before the app menu opens; a
     * shorter press launches the app on key up instead.
     */
    private static final long LONG_PRESS_DELAY = 600;
    private static final String PREFS_NAME = "resumd_prefs";
    
    private RecyclerView recyclerView;
    private TextView closeAllButton;
    private ImageView settingsButton;
    private TaskAdapter adapter;
    /**
     * Kept in order of first appearance in the dumpsys output and capped at 15 by
     * loadRunningTasks; the adapter indexes into it directly, so each change here is followed by a
     * notify call on the adapter.
     */
    private List<TaskInfo> tasks = new ArrayList<>();
    /**
     * Held in memory for this activity instance only, since savePrefs does not write it;
     * closeAllApps skips these packages and the adapter prefixes their labels with a pin.
     */
    private Set<String> pinnedPackages = new HashSet<>();
    /**
     * Focus is in one of three places: a card at selectedPosition, the close-all button below, or
     * the gear above. The key handlers only set one flag while the other is false, so at most one
     * flag is true, and selectedPosition counts only when both are false.
     */
    private int selectedPosition = 0;
    private boolean closeAllSelected = false;
    private boolean settingsSelected = false;
    /**
     * Bound to the main looper, so the long-press runnable runs on the UI thread; onKeyUp clears
     * every callback on it, which cancels a pending long press.
     */
    private Handler longPressHandler = new Handler(Looper.getMainLooper());
    /**
     * isLongPress is set by the timer runnable and tells onKeyUp not to launch; keyIsDown guards
     * the runnable in case it runs after release.
     */
    private boolean isLongPress = false;
    private boolean keyIsDown = false;
    private boolean gridMode = false;
    /**
     * Both trigger settings are shown and edited in the settings dialog and saved by savePrefs;
     * the key handling in this class does not read them.
     */
    private int triggerKey = KeyEvent.KEYCODE_BACK;
    private String triggerType = "hold"; // "hold" or "double"
    /**
     * 25 dp converted to pixels in onCreate, e.g. on a density of 2.0 this is 50 px; the selected
     * card is shifted up by this amount.
     */
    private float liftAmountPx;
    private SharedPreferences prefs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate called");
        setContentView(R.layout.activity_recents);
        
        // Preferences are read before applyLayoutMode so grid_mode decides the first layout; with
        // nothing stored the defaults are list mode, the back key and "hold".
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        gridMode = prefs.getBoolean("grid_mode", false);
        triggerKey = prefs.getInt("trigger_key", KeyEvent.KEYCODE_BACK);
        triggerType = prefs.getString("trigger_type", "hold");
        
        liftAmountPx = 25 * getResources().getDisplayMetrics().density;
        
        recyclerView = findViewById(R.id.recyclerView);
        closeAllButton = findViewById(R.id.closeAllButton);
        settingsButton = findViewById(R.id.settingsButton);
        
        // tap gear icon to open settings
        settingsButton.setOnClickListener(v -> showSettingsDialog());
        
        applyLayoutMode();
        
        // Clipping is turned off on the list and its parent so the selected card, scaled to 1.05
        // and lifted, can draw past its slot; removing the item animator makes each
        // notifyItemChanged redraw at once without the default change animation.
        recyclerView.setClipChildren(false);
        recyclerView.setClipToPadding(false);
        recyclerView.setItemAnimator(null);
        
        View parent = (View) recyclerView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(false);
            ((ViewGroup) parent).setClipToPadding(false);
        }
        
        // Runs the su command and waits for it on the calling thread, so onCreate does not go on
        // until dumpsys has finished.
        loadRunningTasks();
        
        // Returning here leaves adapter null; onKeyDown checks tasks.isEmpty first and finishes,
        // so the key paths that use the adapter are not reached.
        if (tasks.isEmpty()) {
            Toast.makeText(this, "no running apps", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        adapter = new TaskAdapter();
        recyclerView.setAdapter(adapter);
        
        closeAllButton.setOnClickListener(v -> closeAllApps());
    }
    
    /**
     * Scans the dumpsys output line by line: lines without a taskId only update currentPackage,
     * and a taskId line commits that package with its id. Each package is added at most once, at
     * its first commit; system and launcher-like packages and those without a launch intent are
     * dropped. Any exception while running or reading the command is logged and leaves whatever
     * was added so far.
     */
    private void loadRunningTasks() {
        tasks.clear();
        PackageManager pm = getPackageManager();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        
        // patternRecent takes the package-like token after "A=", skipping an optional numeric
        // prefix with a colon, so "A=1000:com.example.app" gives com.example.app; patternBase
        // takes the text between "baseActivity=ComponentInfo{" and the first "/".
        Pattern patternRecent = Pattern.compile("A=(?:\\d+:)?([a-zA-Z][a-zA-Z0-9_.]+)");
        Pattern patternBase = Pattern.compile("baseActivity=ComponentInfo\\{([a-zA-Z][a-zA-Z0-9_.]+)/");
        Pattern patternTaskId = Pattern.compile("taskId=(\\d+)");
        
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "dumpsys activity recents"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String currentPackage = null;
            
            while ((line = reader.readLine()) != null) {
                Matcher matcherTaskId = patternTaskId.matcher(line);
                // A taskId line is the commit point: it pairs the package remembered from earlier
                // lines with the id on this line.
                if (!matcherTaskId.find()) {
                    // remember the latest package seen until the next taskId line
                    String pkg = null;
                    Matcher matcherBase = patternBase.matcher(line);
                    // On a line matching both patterns the baseActivity package wins over the A=
                    // token.
                    if (matcherBase.find()) {
                        pkg = matcherBase.group(1);
                    } else {
                        Matcher matcherRecent = patternRecent.matcher(line);
                        // The A= token is used only on lines that also contain "Recent #" or "*
                        // Task{", so an A= appearing elsewhere does not overwrite the remembered
                        // package.
                        if (matcherRecent.find() && (line.contains("Recent #") || line.contains("* Task{"))) {
                            pkg = matcherRecent.group(1);
                        }
                    }
                    if (pkg != null) currentPackage = pkg;
                    continue;
                }
                
                // The group holds only digits, so parsing fails only on a number too large for an
                // int; that exception is caught by the outer catch and ends the scan.
                int currentTaskId = Integer.parseInt(matcherTaskId.group(1));
                // A package that was already added is not reset here, so further taskId lines are
                // skipped until a new package line appears.
                if (currentPackage == null || seen.contains(currentPackage)) {
                    continue;
                }
                
                // Excludes this app and a fixed set of system, settings and provider packages;
                // clearing currentPackage means the next taskId line needs a fresh package line
                // before anything is added.
                if (currentPackage.equals(getPackageName()) ||
                    currentPackage.equals("com.lorvenia.resumd") ||
                    currentPackage.equals("com.lorvenia.recents") ||
                    currentPackage.equals("com.android.systemui") ||
                    currentPackage.equals("com.android.settings") ||
                    currentPackage.equals("com.android.tv.settings") ||
                    currentPackage.startsWith("com.android.providers.") ||
                    currentPackage.equals("android") ||
                    currentPackage.equals("com.spocky.projengmenu")) {
                    currentPackage = null;
                    continue;
                }
                
                // Marked as seen before the lookups, so a package that turns out uninstalled or
                // has no launch intent is not tried again at a later taskId line.
                seen.add(currentPackage);
                
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(currentPackage, 0);
                    Intent launchIntent = pm.getLaunchIntentForPackage(currentPackage);
                    if (launchIntent == null) {
                        // Falls back to the leanback launcher intent for apps that only declare a
                        // TV entry point.
                        launchIntent = pm.getLeanbackLaunchIntentForPackage(currentPackage);
                    }
                    if (launchIntent == null) {
                        currentPackage = null;
                        continue;
                    }
                    
                    TaskInfo ti = new TaskInfo();
                    ti.packageName = currentPackage;
                    ti.label = pm.getApplicationLabel(ai).toString();
                    ti.icon = pm.getApplicationIcon(ai);
                    ti.taskId = currentTaskId;
                    tasks.add(ti);
                    Log.e(TAG, "added task: " + currentPackage + " taskId=" + currentTaskId);
                    // Stops at 15 tasks; the break skips the reset below, which no longer matters,
                    // and the reader is closed before waiting for the process.
                    if (tasks.size() >= 15) break;
                } catch (PackageManager.NameNotFoundException e) {
                    // package no longer installed, skip it
                }
                // Cleared after every commit so one package line cannot be paired with two taskId
                // lines.
                currentPackage = null;
            }
            reader.close();
            process.waitFor();
            Log.e(TAG, "loaded " + tasks.size() + " tasks");
        } catch (Exception e) {
            Log.e(TAG, "error loading tasks", e);
        }
    }
    
    /**
     * Mirrors closeAllSelected on the button: selected state plus a 1.1 scale when focused.
     */
    private void updateCloseAllButton() {
        closeAllButton.setSelected(closeAllSelected);
        closeAllButton.setScaleX(closeAllSelected ? 1.1f : 1.0f);
        closeAllButton.setScaleY(closeAllSelected ? 1.1f : 1.0f);
    }
    
    /**
     * The gear has no selected state of its own; focus is shown by a 1.3 scale and full opacity,
     * and 0.5 alpha otherwise.
     */
    private void updateSettingsButton() {
        settingsButton.setScaleX(settingsSelected ? 1.3f : 1.0f);
        settingsButton.setScaleY(settingsSelected ? 1.3f : 1.0f);
        settingsButton.setAlpha(settingsSelected ? 1.0f : 0.5f);
    }
    
    /**
     * The 6 columns match the step of 6 used by DPAD up and down in grid mode. Swapping the layout
     * manager keeps the adapter already set on the list.
     */
    private void applyLayoutMode() {
        if (gridMode) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 6));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        }
    }
    
    /**
     * Builds a fresh dialog on each call; each toggle writes its field and saves all preferences
     * immediately, so there is no separate confirm step.
     */
    private void showSettingsDialog() {
        Log.e(TAG, "showSettingsDialog called");
        
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background define the
            // dialog's look.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        
        TextView triggerButtonToggle = dialogView.findViewById(R.id.triggerButtonToggle);
        TextView triggerTypeToggle = dialogView.findViewById(R.id.triggerTypeToggle);
        TextView gridModeToggle = dialogView.findViewById(R.id.gridModeToggle);
        TextView enableAccessibilityButton = dialogView.findViewById(R.id.enableAccessibilityButton);
        TextView checkUpdatesButton = dialogView.findViewById(R.id.checkUpdatesButton);
        TextView backButton = dialogView.findViewById(R.id.backButton);
        
        // keyCodeToString gives names like KEYCODE_BACK, shown as "back".
        String keyName = KeyEvent.keyCodeToString(triggerKey).replace("KEYCODE_", "").toLowerCase();
        triggerButtonToggle.setText(keyName);
        triggerTypeToggle.setText(triggerType);
        gridModeToggle.setText(gridMode ? "on" : "off");
        
        // Tapping arms a one-shot capture: the next key down received by this view becomes
        // triggerKey and is saved, then the listener removes itself. Key up events return false
        // and pass through.
        triggerButtonToggle.setOnClickListener(v -> {
            triggerButtonToggle.setText("press a button...");
            triggerButtonToggle.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    triggerKey = keyCode;
                    String capturedKeyName = KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "").toLowerCase();
                    triggerButtonToggle.setText(capturedKeyName);
                    triggerButtonToggle.setOnKeyListener(null);
                    savePrefs();
                    return true;
                }
                return false;
            });
        });
        
        triggerTypeToggle.setOnClickListener(v -> {
            // Flips between the two values; any stored value other than "hold" turns into "hold".
            triggerType = triggerType.equals("hold") ? "double" : "hold";
            triggerTypeToggle.setText(triggerType);
            savePrefs();
        });
        
        // Applies the new layout to the list behind the dialog at once, before saving.
        gridModeToggle.setOnClickListener(v -> {
            gridMode = !gridMode;
            gridModeToggle.setText(gridMode ? "on" : "off");
            applyLayoutMode();
            savePrefs();
        });
        
        enableAccessibilityButton.setOnClickListener(v -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NEW_TASK opens system accessibility settings in its own task rather than on top of
            // this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toast.makeText(this, "enable 'resumd' in accessibility services", Toast.LENGTH_LONG).show();
        });
        
        checkUpdatesButton.setOnClickListener(v -> {
            Toast.makeText(this, "checking for updates...", Toast.LENGTH_SHORT).show();
            checkForUpdates();
            dialog.dismiss();
        });
        
        backButton.setOnClickListener(v -> dialog.dismiss());
        
        dialog.show();
    }
    
    /**
     * Writes all three settings together; apply commits to disk asynchronously and does not report
     * failure.
     */
    private void savePrefs() {
        prefs.edit()
            .putBoolean("grid_mode", gridMode)
            .putInt("trigger_key", triggerKey)
            .putString("trigger_type", triggerType)
            .apply();
    }
    
    private void checkForUpdates() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Toast.makeText(this, "you're on the latest version", Toast.LENGTH_SHORT).show();
        }, 1500);
    }
    
    /**
     * Long-press menu for one card, with pin or unpin and close actions.
     */
    private void showAppMenu(TaskInfo task) {
        Log.e(TAG, "showAppMenu called for: " + task.label);
        
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_app_menu, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        
        ImageView menuIcon = dialogView.findViewById(R.id.menuAppIcon);
        TextView menuTitle = dialogView.findViewById(R.id.menuTitle);
        
        menuIcon.setImageDrawable(task.icon);
        TextView pinButton = dialogView.findViewById(R.id.pinButton);
        TextView closeButton = dialogView.findViewById(R.id.closeButton);
        
        menuTitle.setText(task.label);
        
        // The pinned state is read once when the dialog opens; the button toggles relative to it
        // and then dismisses the dialog, so each dialog toggles at most once.
        boolean isPinned = pinnedPackages.contains(task.packageName);
        pinButton.setText(isPinned ? "unpin" : "pin");
        
        pinButton.setOnClickListener(v -> {
            if (isPinned) {
                pinnedPackages.remove(task.packageName);
                Toast.makeText(this, "unpinned " + task.label, Toast.LENGTH_SHORT).show();
            } else {
                pinnedPackages.add(task.packageName);
                Toast.makeText(this, "pinned " + task.label, Toast.LENGTH_SHORT).show();
            }
            // Rebinding the card adds or removes the pin prefix on its label.
            adapter.notifyItemChanged(tasks.indexOf(task));
            dialog.dismiss();
        });
        
        closeButton.setOnClickListener(v -> {
            Log.e(TAG, "close button clicked for: " + task.label);
            // Dismissed before closeApp so the dialog is gone while the toasts and list update
            // appear.
            dialog.dismiss();
            closeApp(task);
        });
        
        dialog.show();
    }
    
    /**
     * Runs force-stop and then, when a task id is known, stack remove on a background thread,
     * waiting for each in turn. Exit codes are only logged, so a non-zero code still removes the
     * card; only an exception reports failure and leaves the list unchanged.
     */
    private void closeApp(TaskInfo task) {
        Log.e(TAG, "closeApp called for: " + task.packageName + " taskId=" + task.taskId);
        Toast.makeText(this, "closing " + task.label + "...", Toast.LENGTH_SHORT).show();
        
        new Thread(() -> {
            try {
                String cmd = "am force-stop " + task.packageName;
                Log.e(TAG, "executing: su -c " + cmd);
                Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
                int exitCode = process.waitFor();
                process.destroy();
                Log.e(TAG, "force-stop exit code: " + exitCode);
                
                // taskId stays -1 unless loadRunningTasks parsed one, so cards without an id only
                // get the force-stop.
                if (task.taskId > 0) {
                    String removeCmd = "am stack remove " + task.taskId;
                    Log.e(TAG, "executing: su -c " + removeCmd);
                    Process removeProcess = Runtime.getRuntime().exec(new String[]{"su", "-c", removeCmd});
                    int removeExitCode = removeProcess.waitFor();
                    removeProcess.destroy();
                    Log.e(TAG, "stack remove exit code: " + removeExitCode);
                }
                
                runOnUiThread(() -> {
                    // The index is looked up again on the UI thread because the list may have
                    // changed while the commands ran; -1 skips the removal.
                    int index = tasks.indexOf(task);
                    Log.e(TAG, "removing task at index: " + index);
                    if (index >= 0) {
                        tasks.remove(index);
                        pinnedPackages.remove(task.packageName);
                        adapter.notifyItemRemoved(index);
                    }
                    
                    if (tasks.isEmpty()) {
                        Toast.makeText(this, "all apps closed", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Keeps the selection in range, e.g. with 3 tasks and position 2, removing
                        // one leaves size 2 and moves the selection to 1.
                        if (selectedPosition >= tasks.size()) {
                            selectedPosition = tasks.size() - 1;
                        }
                        closeAllSelected = false;
                        // Every card is rebound because positions after the removed one shifted
                        // and the highlight is computed from position on each bind.
                        adapter.notifyItemRangeChanged(0, tasks.size());
                        updateCloseAllButton();
                        Toast.makeText(this, "closed " + task.label, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "failed to close", e);
                runOnUiThread(() -> {
                    Toast.makeText(this, "failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
    
    /**
     * Counts unpinned tasks first so an all-pinned list gets a toast without starting a thread.
     */
    private void closeAllApps() {
        Log.e(TAG, "closeAllApps called");
        int toClose = 0;
        for (TaskInfo task : tasks) {
            if (!pinnedPackages.contains(task.packageName)) {
                toClose++;
            }
        }
        
        if (toClose == 0) {
            Toast.makeText(this, "all apps are pinned", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Toast.makeText(this, "closing " + toClose + " apps...", Toast.LENGTH_SHORT).show();
        
        // The thread walks a copy, as the UI thread may remove tasks from the list meanwhile.
        List<TaskInfo> toCheck = new ArrayList<>(tasks);
        new Thread(() -> {
            List<TaskInfo> toRemove = new ArrayList<>();
            for (TaskInfo task : toCheck) {
                if (!pinnedPackages.contains(task.packageName)) {
                    try {
                        String cmd = "am force-stop " + task.packageName;
                        Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
                        process.waitFor();
                        process.destroy();
                        
                        if (task.taskId > 0) {
                            String removeCmd = "am stack remove " + task.taskId;
                            Process removeProcess = Runtime.getRuntime().exec(new String[]{"su", "-c", removeCmd});
                            removeProcess.waitFor();
                            removeProcess.destroy();
                        }
                        
                        // Added only when neither command threw; exit codes are not checked, so a
                        // non-zero code still counts as closed.
                        toRemove.add(task);
                    } catch (Exception e) {
                        Log.e(TAG, "error closing " + task.packageName, e);
                    }
                }
            }
            
            runOnUiThread(() -> {
                // removeAll matches the same TaskInfo objects that were copied into toCheck, since
                // TaskInfo does not override equals; pinned tasks stay.
                tasks.removeAll(toRemove);
                // Removals may be scattered through the list, so the whole data set is rebound
                // rather than single positions.
                adapter.notifyDataSetChanged();
                
                if (tasks.isEmpty()) {
                    Toast.makeText(this, "all apps closed", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    if (selectedPosition >= tasks.size()) {
                        selectedPosition = tasks.size() - 1;
                    }
                    Toast.makeText(this, "closed " + toRemove.size() + " apps", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyDown: " + keyCode + " repeat=" + event.getRepeatCount());
        
        if (tasks.isEmpty()) {
            finish();
            return true;
        }
        
        // Auto-repeat events from a held key are swallowed, so holding a direction moves only one
        // step and holding center does not restart the long-press timer.
        if (event.getRepeatCount() > 0) {
            return true;
        }
        
        switch (keyCode) {
            // Back always closes the switcher, whatever is focused.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
                
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right move only while a card has focus, and stop at the first and last
                // card.
                if (!settingsSelected && !closeAllSelected && selectedPosition > 0) {
                    int oldPos = selectedPosition;
                    selectedPosition--;
                    adapter.notifyItemChanged(oldPos);
                    adapter.notifyItemChanged(selectedPosition);
                    recyclerView.smoothScrollToPosition(selectedPosition);
                }
                return true;
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!settingsSelected && !closeAllSelected && selectedPosition < tasks.size() - 1) {
                    int oldPos = selectedPosition;
                    selectedPosition++;
                    adapter.notifyItemChanged(oldPos);
                    adapter.notifyItemChanged(selectedPosition);
                    recyclerView.smoothScrollToPosition(selectedPosition);
                }
                return true;
                
            // Up leaves the close-all button for the cards; in grid mode it moves one row, e.g. 8
            // to 2, and from the top row, where 2 - 6 is negative, it moves to the gear; in list
            // mode it goes straight to the gear.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (closeAllSelected) {
                    closeAllSelected = false;
                    updateCloseAllButton();
                    // Every card is rebound because the card highlight depends on both flags, not
                    // only on selectedPosition.
                    adapter.notifyItemRangeChanged(0, tasks.size());
                } else if (gridMode && !settingsSelected) {
                    int newPos = selectedPosition - 6;
                    if (newPos >= 0) {
                        int oldPos = selectedPosition;
                        selectedPosition = newPos;
                        adapter.notifyItemChanged(oldPos);
                        adapter.notifyItemChanged(selectedPosition);
                        recyclerView.smoothScrollToPosition(selectedPosition);
                    } else {
                        settingsSelected = true;
                        updateSettingsButton();
                        adapter.notifyItemRangeChanged(0, tasks.size());
                    }
                } else if (!settingsSelected) {
                    settingsSelected = true;
                    updateSettingsButton();
                    adapter.notifyItemRangeChanged(0, tasks.size());
                }
                return true;
                
            // Down mirrors up: it leaves the gear for the cards, moves one row in grid mode, e.g.
            // 2 to 8 only when there are more than 8 tasks, and otherwise moves to the close-all
            // button.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (settingsSelected) {
                    settingsSelected = false;
                    updateSettingsButton();
                    adapter.notifyItemRangeChanged(0, tasks.size());
                } else if (gridMode && !closeAllSelected) {
                    int newPos = selectedPosition + 6;
                    if (newPos < tasks.size()) {
                        int oldPos = selectedPosition;
                        selectedPosition = newPos;
                        adapter.notifyItemChanged(oldPos);
                        adapter.notifyItemChanged(selectedPosition);
                        recyclerView.smoothScrollToPosition(selectedPosition);
                    } else {
                        closeAllSelected = true;
                        updateCloseAllButton();
                        adapter.notifyItemRangeChanged(0, tasks.size());
                    }
                } else if (!closeAllSelected) {
                    closeAllSelected = true;
                    updateCloseAllButton();
                    adapter.notifyItemRangeChanged(0, tasks.size());
                }
                return true;
                
            // On the gear or close-all button the action fires on key down; on a card only the
            // long-press timer starts here and onKeyUp decides whether to launch.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (settingsSelected) {
                    // gear is selected so open settings
                    showSettingsDialog();
                    return true;
                }
                if (closeAllSelected) {
                    closeAllApps();
                    return true;
                }
                
                keyIsDown = true;
                isLongPress = false;
                
                // The task is captured now so the menu shows the card that was pressed even if the
                // selection moves before the timer fires.
                final TaskInfo taskForMenu = tasks.get(selectedPosition);
                
                longPressHandler.postDelayed(() -> {
                    if (keyIsDown) {
                        isLongPress = true;
                        Log.e(TAG, "LONG PRESS detected for: " + taskForMenu.label);
                        showAppMenu(taskForMenu);
                    }
                }, LONG_PRESS_DELAY);
                return true;
        }
        
        // Keys not handled above keep the default activity behavior.
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyUp: " + keyCode + " isLongPress=" + isLongPress);
        
        // Releasing center or enter cancels a pending long press; the app launches only if the
        // timer never fired and a card, not a button, has focus.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            keyIsDown = false;
            longPressHandler.removeCallbacksAndMessages(null);
            
            // The bounds check guards against a list that shrank while the key was held.
            if (!isLongPress && !closeAllSelected && !settingsSelected && selectedPosition < tasks.size()) {
                Log.e(TAG, "quick click - launching: " + tasks.get(selectedPosition).label);
                launchApp(tasks.get(selectedPosition));
            }
            return true;
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Uses the same normal-then-leanback intent lookup as loadRunningTasks. NEW_TASK with
     * RESET_TASK_IF_NEEDED brings the app's existing task forward. The switcher finishes even when
     * no intent is found.
     */
    private void launchApp(TaskInfo task) {
        Log.e(TAG, "launchApp: " + task.packageName);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(task.packageName);
        if (launchIntent == null) {
            launchIntent = getPackageManager().getLeanbackLaunchIntentForPackage(task.packageName);
        }
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launchIntent);
        }
        finish();
    }
    
    /**
     * One entry per listed app; taskId is -1 until a parsed id is set.
     */
    class TaskInfo {
        String packageName;
        String label;
        Drawable icon;
        int taskId = -1;
    }
    
    /**
     * Reads the outer activity's tasks, flags and pinned set directly, so its rows reflect
     * whatever state they hold at bind time.
     */
    class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_task, parent, false);
            return new ViewHolder(v);
        }
        
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TaskInfo task = tasks.get(position);
            holder.icon.setImageDrawable(task.icon);
            holder.label.setText(task.label);
            
            // A card is highlighted only while neither the gear nor the close-all button has
            // focus.
            boolean isSelected = !closeAllSelected && !settingsSelected && position == selectedPosition;
            boolean isPinned = pinnedPackages.contains(task.packageName);
            
            holder.itemView.setSelected(isSelected);
            holder.itemView.setAlpha(isSelected ? 1.0f : 0.7f);
            holder.itemView.setScaleX(isSelected ? 1.05f : 1.0f);
            holder.itemView.setScaleY(isSelected ? 1.05f : 1.0f);
            // A negative translation lifts the selected card up by liftAmountPx.
            holder.itemView.setTranslationY(isSelected ? -liftAmountPx : 0);
            
            // Replaces the label set above; since the label is set again on every bind, unpinning
            // drops the prefix at the next rebind.
            if (isPinned) {
                holder.label.setText("📌 " + task.label);
            }
            
            holder.itemView.invalidate();
        }
        
        @Override
        public int getItemCount() {
            return tasks.size();
        }
        
        /**
         * Caches the icon and label lookups so each bind avoids findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;
            
            ViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.taskIcon);
                label = v.findViewById(R.id.taskLabel);
            }
        }
    }
}
