/*
 * Application.onCreate runs before any activity, service or receiver is created, so calling init
 * here makes DataBaseAccess ready for all of them.
 */
package ir.elnonor.pishkhan;

import android.app.Application;

import ir.elnonor.pishkhan.data.DataBaseAccess;

/**
 * Opens the database access before any screen or receiver uses it.
 */
public class PishkhanApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DataBaseAccess.getInstance().init(this);
    }
}
