/*
 * Static helpers used across screens. They cover unit conversion, chooser intents for email and
 * web, version parsing, skipped-update tracking in the private JaaarPref preferences, analytics
 * events and connectivity checks. They also keep a helper counter in the default preferences, so
 * it is stored apart from the skipped version. String utilities and category lookups complete the
 * set. The category lookups read MainActivity's static categories and selected ids, so those must
 * be loaded first.
 */
package ir.elnonor.pishkhan.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.service.model.Category;
import ir.elnonor.pishkhan.service.model.Leaves;

import java.util.Date;
import java.util.Random;

public class GeneralHelper {
    public static final String HELPER_COUNT = "HelperCount";
    public static final String LAST_APK_LINK = "lastApkLink";
    private static final String JAAAR_PREF = "JaaarPref";
    private static final String SKIPPED_VERSION = "SkippedVer";
    private static final int INITIAL_HELPER_COUNT = 5;

    /**
     * Multiplies dp by the display density and truncates toward zero; for example, 56 dp at
     * density 1.5 gives 84 pixels.
     */
    public static int dipToPx(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    /**
     * Wraps a SEND intent in a chooser with a fixed title. The address goes in as a one-element
     * array, and the body extra is added only when text is non-null.
     */
    public static Intent createEmailIntent(String mailTo, String subject, String text) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        return Intent.createChooser(emailIntent, "ارسال ...");
    }

    /**
     * Parses the version name as a float. A name that will not parse, such as 1.2.3, or a null
     * name is logged and gives 0.
     */
    public static float getCurrentApplicationVersionNameInFloat(Context context) {
        try {
            return Float.parseFloat(getCurrentApplicationVersionName(context));
        } catch (Exception e) {
            Logger.instance().w("Error in reading version code", e);
            return 0;
        }
    }

    /**
     * Reads the version name from a string resource, not from the installed package.
     */
    public static String getCurrentApplicationVersionName(Context context) {
        return context.getString(R.string.app_versionName);
    }

    /**
     * A version counts as skipped when it is at or below the stored one. With nothing stored, the
     * default 0 leaves every positive version unskipped. For example, a stored 2.1 skips 2.0 and
     * 2.1 but not 2.2.
     */
    public static boolean isUpdateSkipped(Context context, float appVersion) {
        float skippedVersion = getSharedPreferences(context).getFloat(SKIPPED_VERSION, 0);
        return (appVersion <= skippedVersion);
    }

    /**
     * Keeps only the latest skipped version, overwriting the previous one, and commit writes it
     * synchronously.
     */
    public static void skipUpdate(Context context, float appVersion) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(SKIPPED_VERSION, appVersion);
        editor.commit();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(JAAAR_PREF, Context.MODE_PRIVATE);
    }

    public static Intent createWebIntent(String url) {
        return createWebIntent(url, Intent.ACTION_VIEW);
    }

    /**
     * Parses url into the intent's data and wraps the intent in a chooser with a fixed title.
     */
    public static Intent createWebIntent(String url, String action) {
        Intent intent = new Intent(action, Uri.parse(url));
        return Intent.createChooser(intent, "مشاهده ...");
    }

    /**
     * Builds an event hit from the four fields and sends it through EasyTracker for this context.
     */
    public static void analyticLog(Context context, String category, String action, String label, Long value) {
        EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, value).build());
    }

    /**
     * Returns true when an active network is connected or connecting. Otherwise it shows the
     * no-connection toast before returning false, so callers don't need a message of their own.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            WidgetHelper.showToast(context, R.string.noInternetConnection);
        }
        return false;
    }

    /**
     * Overwrites the counter; only getHelperValue calls this, to seed the initial value.
     */
    private static void setHelperValue(Context context, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(HELPER_COUNT, value);
        editor.commit();
    }

    /**
     * Adds value to the current counter, which getHelperValue first seeds to 5 if it is missing.
     * For example, a missing key plus 2 stores 7, and a negative value lowers the count.
     */
    public static void addHelperValue(Context context, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int currentValue = getHelperValue(context);
        editor.putInt(HELPER_COUNT, currentValue + value);
        editor.commit();
    }

    /**
     * A missing key reads as -1, and any negative value is replaced by INITIAL_HELPER_COUNT,
     * written back and returned; zero is kept as it is.
     */
    public static int getHelperValue(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int ret = sharedPreferences.getInt(HELPER_COUNT, -1);
        if (ret < 0) {
            setHelperValue(context, INITIAL_HELPER_COUNT);
            ret = INITIAL_HELPER_COUNT;
        }
        return ret;
    }

    /**
     * Replaces every hyphen with a slash, so a-b-c becomes a/b/c; a null date throws.
     */
    public static String filterDate(String date) {
        return date.replace("-", "/");
    }

    /**
     * Joins the back half of a random int's digits to the back half of the current millisecond
     * time. For example, random 123456 gives 456, and time 9876543210 gives 43210, so the result
     * is 45643210. A leading minus sign always falls in the dropped half.
     */
    public static String getRandomName() {
        int random = new Random().nextInt();
        Date now = new Date();
        String currentDate = String.valueOf(now.getTime());
        String prefix = String.valueOf(random);
        prefix = prefix.substring(prefix.length() / 2);
        currentDate = currentDate.substring(currentDate.length() / 2);
        return prefix + currentDate;
    }

    /**
     * Builds "group title / leaf title", using subCategoryId as the group index and categoryId as
     * a flat child position counted across groups. For example, if group 0 has 4 leaves, group 1
     * with categoryId 6 picks leaf 2. The offset is applied only for group 1, and an index out of
     * range throws.
     */
    public static String getCategoryBreadcrumb() {
        int initGroupPosition = MainActivity.subCategoryId;
        int childPosition = MainActivity.categoryId;

        Category groupCategory = MainActivity.categories.categories.get(initGroupPosition);
        if (initGroupPosition == 1) {
            // child positions of the second group follow the first group's leaves
            childPosition = childPosition - MainActivity.categories.categories.get(0).leaves.size();
        }
        Leaves leaf = groupCategory.leaves.get(childPosition);
        return groupCategory.title + " / " + leaf.title;
    }

    /**
     * Returns the title of the first category that owns a leaf with this id, or an empty string if
     * none matches; a category whose leaves are null throws.
     */
    public static String getSubCategoryName(int subcategoryId) {
        for (Category category : MainActivity.categories.categories) {
            for (Leaves leaves : category.leaves) {
                if (leaves.id == subcategoryId) {
                    return category.title;
                }
            }
        }
        return "";
    }
}
