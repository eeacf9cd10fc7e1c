/*
 * Turns HTTP status codes from the API into user-facing string resources, with one method for each
 * family of calls. A 403 from the issue or category calls also logs the profile out as a side
 * effect.
 */
package ir.elnonor.pishkhan.service;

import android.content.Context;

import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.model.Profile;

public class ApiErrorHelper {


    /**
     * Every code gets a message, and unknown codes fall back to the server-error text, so the
     * result is never null.
     */
    public static String getPishkhanStringError(Context context,  int headerCode) {
        String errorString = null;
        switch (headerCode) {
            case 400:
                errorString = context.getString(R.string.app_invalideDate);
                break;
            case 403:
                Profile.logout(context);
                errorString = context.getString(R.string.app_invalidApiKey);
                break;
            case 404:
                errorString = context.getString(R.string.app_forwardingDate);
                break;
            case 500:
                errorString = context.getString(R.string.app_serverError);
                break;
            default:
                errorString = context.getString(R.string.app_serverError);
        }
        return errorString;
    }

    /**
     * Only 403 and 500 are mapped; any other code returns null, so callers must check for it.
     */
    public static String getCategoriesStringError(Context context,  int headerCode) {
        String string = null;
        switch (headerCode) {
            case 403:
                Profile.logout(context);
                string = context.getString(R.string.app_invalidApiKey);
                break;
            case 500:
                string = context.getString(R.string.app_serverError);
                break;
        }
        return string;
    }

    /**
     * A 403 here does not log out, unlike the other two methods; codes other than 400, 403 and 500
     * return null.
     */
    public static String getFavoriteError(Context context, int headerCode) {
        String errorString = null;
        switch (headerCode) {
            case 400:
                errorString = context.getString(R.string.app_notResourceFound);
                break;
            case 403:
                errorString = context.getString(R.string.app_invalidToke);
                break;
            case 500:
                errorString = context.getString(R.string.app_serverError);
        }
        return errorString;
    }
}
