/*
 * The host's part of starting the program here (a phone's launcher, in its place): starts the API
 * stand-in, launches SplashActivity under Robolectric on a device with the network on, waits until
 * the next screen opens and prints what it shows.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        System.out.println("API stand-in at " + Host.device().endpoint());
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Under Robolectric, an activity started by SplashActivity is only recorded as an intent
        // and never created, unlike on Android, where the system opens it; so the next screen is
        // built here from that recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        TextView title = screen.findViewById(R.id.actionBar_title);
        if (title == null) {
            return;
        }
        System.out.println("Title: " + title.getText());
        View alert = screen.findViewById(R.id.mainActivity_alert);
        System.out.println("Date alert: " + (alert.getVisibility() == View.VISIBLE
                ? ((TextView) screen.findViewById(R.id.mainActivity_alert_title)).getText() : "none"));
        GridView grid = screen.findViewById(R.id.gridFragment_gridView);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, grid);
            TextView price = item.findViewById(R.id.photoGridItem_price);
            System.out.println("  " + ((TextView) item.findViewById(R.id.photoGridItem_issueName)).getText()
                    + " | " + (price.getVisibility() == View.VISIBLE ? price.getText() : "free"));
        }
    }
}
