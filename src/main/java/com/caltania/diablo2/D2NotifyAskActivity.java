package com.caltania.diablo2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** Short-lived helper activity: sets up the game channel, closes itself after a moment and
 *  reports whether it was paused in between, i.e. whether a system dialog came up. */
public class D2NotifyAskActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    private boolean asked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game channel exists before the caller continues.
        D2KeepAliveService.recreateChannels(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Close again shortly unless something pauses this activity first.
        handler.postDelayed(finishRunnable, 1200L);
    }

    @Override
    protected void onPause() {
        // Removed so that no pending finish closes the activity after it comes back to the front.
        handler.removeCallbacks(finishRunnable);
        // Paused without finishing: something came in front of this activity.
        if (!isFinishing()) asked = true;
        super.onPause();
    }

    @Override
    public void finish() {
        setResult(Activity.RESULT_OK, new Intent().putExtra("d2_notify_asked", asked));
        super.finish();
        // Called after finish() so the activity closes without an animation.
        overridePendingTransition(0, 0);
    }
}
