/*
 * Same as AnalyticActionBarActivity but for plain platform activities: onStart and onStop report
 * the screen to EasyTracker after the framework's own step.
 */
package ir.elnonor.pishkhan.activity;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Base screen that reports its start and stop to the analytics tracker.
 */
public class AnalyticActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
