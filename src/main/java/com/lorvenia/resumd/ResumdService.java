package com.lorvenia.resumd;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks foreground packages in shared preferences as comma-separated strings, one unordered
 * running set and one most-recent-first list.
 */
public class ResumdService extends AccessibilityService {

    private static final String PREFS_NAME = "resumd_prefs";
    private static final String KEY_RUNNING = "running_packages";
    private static final String KEY_RECENTS = "recent_packages";
    private static final int MAX_RECENTS = 20;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence pkg = event.getPackageName();
            if (pkg != null) {
                String pkgName = pkg.toString();
                // System UI, this app and the permission dialog are skipped so they never enter
                // the running or recents lists.
                if (pkgName.equals("com.android.systemui")) return;
                if (pkgName.equals("com.lorvenia.resumd")) return;
                if (pkgName.equals("com.android.permissioncontroller")) return;
                addToRunning(pkgName);
                updateRecentOrder(pkgName);
            }
        }
        // This runs for every delivered event, including window changes that carry no package.
        updateRunningFromWindows();
    }

    private void updateRunningFromWindows() {
        // Window titles and the stored running list are read but not used yet.
        List<AccessibilityWindowInfo> windows = getWindows();
        Set<String> packages = new HashSet<>();
        for (AccessibilityWindowInfo window : windows) {
            CharSequence title = window.getTitle();
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String existing = prefs.getString(KEY_RUNNING, "");
    }

    private void addToRunning(String packageName) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String existing = prefs.getString(KEY_RUNNING, "");
        // A HashSet drops duplicates but keeps no order, so the running list is rewritten in
        // arbitrary order on each event.
        Set<String> set = new HashSet<>();
        if (!existing.isEmpty()) {
            for (String pkg : existing.split(",")) {
                if (!pkg.isEmpty()) set.add(pkg);
            }
        }
        set.add(packageName);
        StringBuilder sb = new StringBuilder();
        for (String pkg : set) {
            if (sb.length() > 0) sb.append(",");
            sb.append(pkg);
        }
        prefs.edit().putString(KEY_RUNNING, sb.toString()).apply();
    }

    private void updateRecentOrder(String packageName) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String existing = prefs.getString(KEY_RECENTS, "");
        LinkedHashSet<String> set = new LinkedHashSet<>();
        // Adding the new package first puts it at the front; if it was already stored, the later
        // add is ignored, so it moves to the front instead of appearing twice.
        set.add(packageName);
        if (!existing.isEmpty()) {
            for (String pkg : existing.split(",")) {
                // Entries after the first are copied only while the set holds fewer than
                // MAX_RECENTS, so the newest package plus at most 19 older ones survive, e.g. 20
                // stored plus a new one keeps 20.
                if (!pkg.isEmpty() && set.size() < MAX_RECENTS) set.add(pkg);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String pkg : set) {
            if (sb.length() > 0) sb.append(",");
            sb.append(pkg);
        }
        prefs.edit().putString(KEY_RECENTS, sb.toString()).apply();
    }

    public static void removeFromRunning(Context context, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String existing = prefs.getString(KEY_RUNNING, "");
        Set<String> set = new HashSet<>();
        // Splitting an empty string gives one empty entry, which the isEmpty check drops, so no
        // guard is needed before the loop.
        for (String pkg : existing.split(",")) {
            if (!pkg.isEmpty() && !pkg.equals(packageName)) set.add(pkg);
        }
        StringBuilder sb = new StringBuilder();
        for (String pkg : set) {
            if (sb.length() > 0) sb.append(",");
            sb.append(pkg);
        }
        // Both lists are written with apply, so the removal is asynchronous; reads through the
        // same preferences object in this process see it at once.
        prefs.edit().putString(KEY_RUNNING, sb.toString()).apply();

        String recents = prefs.getString(KEY_RECENTS, "");
        LinkedHashSet<String> rset = new LinkedHashSet<>();
        for (String pkg : recents.split(",")) {
            if (!pkg.isEmpty() && !pkg.equals(packageName)) rset.add(pkg);
        }
        StringBuilder rsb = new StringBuilder();
        for (String pkg : rset) {
            if (rsb.length() > 0) rsb.append(",");
            rsb.append(pkg);
        }
        prefs.edit().putString(KEY_RECENTS, rsb.toString()).apply();
    }

    @Override
    public void onInterrupt() {}

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Without this flag getWindows returns no windows.
        info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(info);
    }
}
