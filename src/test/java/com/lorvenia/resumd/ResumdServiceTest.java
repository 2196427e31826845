/*
 * Checks how the accessibility service records foreground apps. Each window-state-changed event
 * that carries a package name updates two comma-separated lists in shared preferences:
 * recent_packages, with the most recent first, and running_packages. removeFromRunning drops a
 * package from both lists.
 */
package com.lorvenia.resumd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResumdServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ResumdService service = Robolectric.setupService(ResumdService.class);

    private void foreground(String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
    }

    private List<String> stored(String key) {
        SharedPreferences prefs = context.getSharedPreferences("resumd_prefs", Context.MODE_PRIVATE);
        String value = prefs.getString(key, "");
        // Splitting an empty string yields one empty element, so an empty or missing value is
        // mapped to an empty list here.
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }

    @Test
    public void windowStateEventsTrackForegroundApps() {
        foreground("com.example.alpha");
        foreground("com.example.beta");
        assertEquals(List.of("com.example.beta", "com.example.alpha"), stored("recent_packages"));
        // Only the size of running_packages is checked; its order is not part of the test.
        assertEquals(2, stored("running_packages").size());

        ResumdService.removeFromRunning(context, "com.example.alpha");
        assertEquals(List.of("com.example.beta"), stored("running_packages"));
        assertEquals(List.of("com.example.beta"), stored("recent_packages"));
    }

    @Test
    public void recentsKeepTwentyMostRecentFirstAndSkipSystemPackages() {
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            foreground("com.example.app" + i);
            // expected mirrors the service's order, with the newest at index 0, so after the loop
            // it runs from app20 down to app0.
            expected.add(0, "com.example.app" + i);
        }
        foreground("com.example.app5");
        // These three events must leave both lists unchanged, because the service skips system
        // packages and its own.
        foreground("com.android.systemui");
        foreground("com.lorvenia.resumd");
        foreground("com.android.permissioncontroller");
        expected.remove("com.example.app5");
        expected.add(0, "com.example.app5");
        // Moving app5 to the front leaves 21 entries; the stored list is capped at 20, so app0,
        // the oldest, falls off.
        assertEquals(expected.subList(0, 20), stored("recent_packages"));
        // running_packages is not capped at 20, app5 is not doubled, and the skipped packages are
        // not counted.
        assertEquals(21, stored("running_packages").size());
    }
}
