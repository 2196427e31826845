/*
 * Tests the accessibility service's key handling on Robolectric's paused main looper. press feeds
 * key events to the service, wait moves the looper clock so the service's delayed work runs, and
 * started shows whether the switcher activity was launched. Trigger settings are committed to
 * shared preferences before the first key; the first test saves none and so exercises the default.
 */
package com.lorvenia.resumd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResumdAccessibilityServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ResumdAccessibilityService service = Robolectric.setupService(ResumdAccessibilityService.class);

    private boolean press(int action, int keyCode) {
        return service.onKeyEvent(new KeyEvent(action, keyCode));
    }

    private static void wait(int millis) {
        // Runs every task posted within millis on the main looper; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void saveTrigger(int keyCode, String type) {
        context.getSharedPreferences("resumd_prefs", Context.MODE_PRIVATE).edit()
                .putInt("trigger_key", keyCode).putString("trigger_type", type).commit();
    }

    @Test
    public void holdingTheTriggerKeyOpensTheSwitcher() {
        assertFalse("other keys pass through", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With no saved trigger, holding BACK is the trigger: its down passes through, and the
        // delayed launch has run by 600 ms.
        wait(600);
        Intent intent = started();
        assertEquals(ResumdActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue("the release of a hold is consumed", press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aShortPressPassesThrough() {
        saveTrigger(KeyEvent.KEYCODE_MENU, "hold");
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // A release at 500 ms still counts as short: the up passes through and the pending launch
        // is dropped.
        wait(500);
        assertFalse(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        wait(600);
        assertNull(started());
    }

    @Test
    public void onlyASecondPressWithin400msOpensTheSwitcherInDoubleMode() {
        saveTrigger(KeyEvent.KEYCODE_MENU, "double");
        assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        wait(450);
        // 450 ms is past the 400 ms window, so this down counts as a new first press and passes
        // through.
        assertFalse("too late for a double press", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertNull(started());
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        wait(100);
        // 100 ms after the previous down is inside the window, so the press is consumed and the
        // switcher starts at once.
        assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(ResumdActivity.class.getName(), started().getComponent().getClassName());
    }
}
