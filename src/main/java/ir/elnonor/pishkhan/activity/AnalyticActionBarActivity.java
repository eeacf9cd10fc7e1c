/*
 * Subclasses get the AppCompat action bar and report their start and stop to EasyTracker, each
 * call made after the framework's own lifecycle step.
 */
package ir.elnonor.pishkhan.activity;

import android.support.v7.app.AppCompatActivity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * AppCompat base screen that reports its start and stop to the analytics tracker.
 */
public class AnalyticActionBarActivity extends AppCompatActivity {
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
