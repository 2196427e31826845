/*
 * Watches hardware key events reaching an accessibility service and opens ResumdActivity when a
 * configured key is double-pressed or held. onKeyEvent reads the trigger key and mode from shared
 * preferences on every event, then passes the event to one of two handlers whose timers run on a
 * shared main-thread Handler. Returning true consumes the key event, while false lets it reach the
 * system as usual.
 */
package com.lorvenia.resumd;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class ResumdAccessibilityService extends AccessibilityService {
    private static final String TAG = "ResumdAccessibility";
    private static final String PREFS_NAME = "resumd_prefs";
    private static final long DOUBLE_TAP_TIMEOUT = 400;
    private static final long HOLD_DURATION = 600;
    private Handler handler = new Handler(Looper.getMainLooper());
    private long lastKeyTime = 0;
    private boolean waitingForDouble = false;
    private int lastKeyCode = 0;
    private boolean keyHeld = false;
    private Runnable holdRunnable;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "Service interrupted");
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int triggerKey = prefs.getInt("trigger_key", KeyEvent.KEYCODE_BACK);
        // Any stored value other than "double", including the "hold" default, selects hold
        // handling.
        String triggerType = prefs.getString("trigger_type", "hold");

        if (event.getKeyCode() != triggerKey) {
            return super.onKeyEvent(event);
        }

        if (triggerType.equals("double")) {
            return handleDoubleTap(event);
        } else {
            return handleHold(event);
        }
    }

    private boolean handleDoubleTap(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            long now = System.currentTimeMillis();

            // Example: presses at 1000 ms and 1300 ms are 300 ms apart, under 400, so the second
            // one launches; at 1000 and 1450 the delayed reset has already cleared the flag.
            if (waitingForDouble && (now - lastKeyTime) < DOUBLE_TAP_TIMEOUT) {
                waitingForDouble = false;
                // Passing null drops every pending callback on the shared handler, including the
                // scheduled reset.
                handler.removeCallbacksAndMessages(null);
                launchResumd();
                return true;
            }

            waitingForDouble = true;
            lastKeyTime = now;
            handler.postDelayed(() -> waitingForDouble = false, DOUBLE_TAP_TIMEOUT);
        }
        // The first press and every key-up pass through, so a single press keeps its normal
        // effect.
        return false;
    }

    private boolean handleHold(KeyEvent event) {
        // Only the initial down schedules the launch; auto-repeat downs while the key stays
        // pressed fall through to return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            keyHeld = false;
            holdRunnable = () -> {
                keyHeld = true;
                launchResumd();
            };
            handler.postDelayed(holdRunnable, HOLD_DURATION);
            return false; // Don't consume yet, let it be a normal click if held < HOLD_DURATION
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Releasing before 600 ms cancels the pending launch, and with keyHeld still false the
            // up passes through.
            handler.removeCallbacks(holdRunnable);
            if (keyHeld) {
                keyHeld = false;
                return true; // Consume the UP if we held it
            }
        }
        return false;
    }

    private void launchResumd() {
        Log.d(TAG, "Launching resumd");
        Intent intent = new Intent(this, ResumdActivity.class);
        // A service has no activity task of its own, so the new activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "Accessibility service connected");
    }
}
