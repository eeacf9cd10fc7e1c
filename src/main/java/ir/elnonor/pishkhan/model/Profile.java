/*
 * Keeps the signed-in user's profile, API key and login flag in the default SharedPreferences,
 * each under one of the key constants below. setProfile copies a LoginResponse, updateProfile and
 * setCredit overwrite single fields, and logout blanks every profile field and then clears the
 * flag; each writer ends with commit. Getters read straight from preferences and return an empty
 * string, or false for isLogin, when a key was never written.
 */
package ir.elnonor.pishkhan.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ir.elnonor.pishkhan.service.LoginResponse;
import ir.elnonor.pishkhan.widget.GeneralHelper;

public class Profile {

    private static String firstName;

    /**
     * Preference keys; API_KEY_VERSION is stored under the shorter string API_KEY_VER.
     */
    public static final String TOKEN = "TOKEN";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String SURNAME = "SURNAME";
    public static final String EMAIL = "EMAIL";
    public static final String YEAR = "YEAR";
    public static final String MONTH = "MONTH";
    public static final String DAY = "DAY";
    public static final String PASSWORD = "PASSWORD";
    public static final String CREDIT = "CREDIT";
    public static final String GENDER = "GENDER";
    public static final String API_KEY = "API_KEY";
    public static final String API_KEY_VERSION = "API_KEY_VER";
    public static final String IS_LOGIN ="IS_LOGIN";

    /**
     * Does nothing for a null context. It stores the profile fields and removes any stored
     * PASSWORD, but never writes IS_LOGIN, so isLogin stays false until setIsLogin(context, true)
     * is called separately.
     */
    public static void setProfile(Context context, LoginResponse loginResponse) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TOKEN, loginResponse.identifier_token);
            editor.putString(FIRST_NAME, loginResponse.user_data.first_name);
            editor.putString(SURNAME, loginResponse.user_data.surname);
            editor.putString(EMAIL, loginResponse.user_data.email);
            editor.remove(PASSWORD);
            editor.putString(YEAR, loginResponse.user_data.dob_year);
            editor.putString(MONTH, loginResponse.user_data.dob_month);
            editor.putString(DAY, loginResponse.user_data.dob_day);
            editor.putString(GENDER, loginResponse.user_data.gender);
            editor.putString(CREDIT, loginResponse.user_data.credit);
            // commit writes synchronously, so the values are saved before this method returns.
            editor.commit();
        }
    }

    /**
     * Overwrites only first name, surname and credit; the other fields keep their values. A null
     * context makes it a no-op.
     */
    public static void updateProfile(Context context, String first_name,
                                     String surname, String credit) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(FIRST_NAME, first_name);
            editor.putString(SURNAME, surname);
            editor.putString(CREDIT, credit);
            editor.commit();
        }

    }

    /**
     * Writes empty strings instead of removing keys, so every getter returns "" afterwards; the
     * login flag is cleared by a second commit through setIsLogin.
     */
    public static void logout(Context context){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor =prefs.edit();
        editor.putString(TOKEN, "");
        editor.putString(FIRST_NAME, "");
        editor.putString(SURNAME, "");
        editor.putString(EMAIL, "");
        editor.putString(PASSWORD, "");
        editor.putString(YEAR, "");
        editor.putString(MONTH, "");
        editor.putString(DAY, "");
        editor.putString(GENDER, "");
        editor.putString(CREDIT, "");
        editor.commit();
        setIsLogin(context,false);
    }
    public static String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(TOKEN, "");
    }
    public static String getFirstName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(FIRST_NAME, "");
    }
    public static String getSurname(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SURNAME, "");
    }
    public static String getEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(EMAIL, "");
    }
    public static String getYear(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(YEAR, "");
    }
    public static String getMonth(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(MONTH, "");
    }
    public static String getDay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DAY, "");
    }
    public static String getPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PASSWORD, "");
    }
    public static String getCredit(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CREDIT,"");
    }
    /**
     * Changes only CREDIT and ignores a null context, like the other setters.
     */
    public static void setCredit(Context context, String credit) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(CREDIT, credit);
            editor.commit();
        }
    }
    /**
     * Stores the key together with the current app version name, so getApiKeyVersion reports which
     * app version saved it.
     */
    public static void setApiKey(Context context, String apiKey) {
        if (context != null) {
            SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(API_KEY, apiKey);
            editor.putString(API_KEY_VERSION, GeneralHelper.getCurrentApplicationVersionName(context));
            editor.commit();
        }
    }
    public static String getApiKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(API_KEY, "");
    }
    public static String getApiKeyVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(API_KEY_VERSION, "");
    }
    /**
     * This flag alone decides isLogin; IssuesFragment reads it to gate favorites and to choose the
     * heart icons.
     */
    public static void setIsLogin(Context context,Boolean isLogin) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(IS_LOGIN, isLogin);
            editor.commit();
        }
    }
    /**
     * Defaults to false when the flag was never written.
     */
    public static boolean isLogin(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_LOGIN, false);
    }
}
