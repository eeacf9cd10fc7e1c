/*
 * Wraps the Retrofit service in an eagerly created singleton that callers reach through
 * getInstance. Most methods pass straight through to IJaaarService. The others do work around the
 * call: getPishkhan stores issues and reports through a Handler.Callback, and login builds the
 * authorization token. getUserData updates or clears the Profile, changeUserPassword checks
 * lengths first, and getApiKey gathers device data and signs the request. The RestAdapter and
 * service are built once, during construction, and shared by every call.
 */
package ir.elnonor.pishkhan.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.model.Categories;
import ir.elnonor.pishkhan.service.model.Invoices;
import ir.elnonor.pishkhan.service.model.Issues;
import ir.elnonor.pishkhan.service.model.LinkResponse;
import ir.elnonor.pishkhan.service.model.VersionInfoResponse;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.SimpleSHA1;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Date;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;

public class ServiceHelper {
    /**
     * Base URL, which the pishkhan.endpoint system property can override; it is read once, when
     * the class loads.
     */
    public static final String ENDPOINT = System.getProperty("pishkhan.endpoint", "https://api.pressdesk.example/v2");
    /**
     * ENDPOINT must stay declared above this line, because the constructor's field initialisers
     * read it; moved below, the adapter would be built with a null endpoint.
     */
    private static ServiceHelper instance = new ServiceHelper();

    public static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Only the connect timeout uses this; reads keep the client's default timeout.
     */
    public static final int TIMEOUT_MILLIS = 6 * 1000; // 6 seconds
    RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT)
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setClient(createClient()).build();
    IJaaarService service = restAdapter.create(IJaaarService.class);

    private ServiceHelper() {
    }

    public static ServiceHelper getInstance() {
        return instance;
    }

    /**
     * Subclasses the client so that every connection gets the connect timeout before Retrofit uses
     * it.
     */
    private UrlConnectionClient createClient() {
        return new UrlConnectionClient() {
            @Override
            protected HttpURLConnection openConnection(Request request)
                    throws IOException {
                HttpURLConnection connection = super.openConnection(request);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                return connection;
            }
        };
    }

    public void getVersionInfo(String apiKey, String identifierToken, Callback<VersionInfoResponse> callback){
        service.getVersionInfo(apiKey, identifierToken, callback);
    }

    /**
     * get pishkhan in date and store the returned issues
     *
     * @param date     requested date
     * @param callback receives arg1 = 1 on success, the HTTP status on error, -1 without a response
     */
    public void getPishkhan(String apiKey, String identifierToken, String date, final Handler.Callback callback) {
        // The callback's handleMessage is called directly, not posted to a Handler, so it runs on
        // whatever thread Retrofit delivers results on.
        service.getPishkhan(apiKey, identifierToken, date, new Callback<Issues>() {
            @Override
            public void success(Issues issues, Response response) {

                // Issues are stored before the callback fires, so a receiver seeing arg1 = 1 can
                // read them from the database.
                DataBaseAccess.getInstance().insertIssues(issues);
                Message message = new Message();
                message.arg1 = 1;
                callback.handleMessage(message);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Message message = new Message();
                Response r = retrofitError.getResponse();
                // A null response means no HTTP reply arrived, as with a network error or a
                // connect timeout, and -1 marks that case.
                if (r != null) {
                    message.arg1 = r.getStatus();
                } else
                    message.arg1 = -1;
                callback.handleMessage(message);
            }
        });
    }


    public void getCategories(String apiKey, Callback<Categories> callback){
        service.getCategories(apiKey, callback);
    }
    /**
     * Joins username and password with a colon and Base64-encodes the UTF-8 bytes without
     * wrapping, so the header holds no newline. For example, user a with password b gives a:b,
     * encoded as YTpi.
     */
    public void login(final String apiKey, final String username, final String password, final Callback<LoginResponse> response) {
        try {
            String mixPhrase = username + ":" + password;
            String base64Token = Base64.encodeToString(mixPhrase.getBytes("UTF-8"), Base64.NO_WRAP);
            service.login(apiKey, base64Token, response);
        } catch (UnsupportedEncodingException e) {
            Logger.instance().e(e.toString());
        }
    }

    public void logout(String apiKey, String identifierToken, Callback<Object> callback) {
        service.logout(apiKey, identifierToken, callback);
    }

    public void createUser(String apiKey, String email, String password,
                           String confirm, int register_for_newsletter,
                           Callback<Object> callback) {
        /**
         * 1 = I agree all condition of site
         */
        service.createUser(apiKey, email, password, confirm, 1, register_for_newsletter, callback);
    }

    /**
     * Updates the stored name and credit on success. A null body or any error logs the profile out
     * before fail is called, so a failed refresh also ends the local session.
     */
    public void getUserData(final Context context, String apiKey, String identifierToken, final IServiceResponse iServiceResponse) {
        service.getUserData(apiKey, identifierToken, new Callback<LoginResponse>(){
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                if(loginResponse != null){
                    Profile.updateProfile(context, loginResponse.user_data.first_name, loginResponse.user_data.surname,
                            loginResponse.user_data.credit);

                    iServiceResponse.success("");
                }else{
                    Profile.logout(context);
                    iServiceResponse.fail("Login response is null!");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Profile.logout(context);
                iServiceResponse.fail(retrofitError.toString());
            }
        });
    }

    /**
     * Shares the link endpoint with getActivationLink; only the type value differs.
     */
    public void getPassword(String apiKey, String email, Callback<LinkResponse> callback) {
        String type = "password_recovery";
        service.getLink(apiKey, type, email, callback);
    }

    public void getActivationLink(String apiKey, String email, Callback<LinkResponse> callback) {
        String type = "account_activation";
        service.getLink(apiKey, type, email, callback);
    }


    public void changeUserPassword(String apiKey, String identifierToken, String email, String password, String confirm_password,
                                   String old_password, Callback<Object> callback) {
        // When either password is shorter than six characters, nothing is sent and the callback
        // never fires, only a log line; a five-character password stops here.
        if(password.length() >= 6 && confirm_password.length() >= 6)
            service.changeUserPassword(apiKey, identifierToken, email, password, confirm_password, old_password, callback);
        else
            Logger.instance().e("Password must be at least 6 characters");
    }

    public void getFavorites(String apiKey, String identifierToken, Callback<Issues> callback) {
        service.getFavorites(apiKey, identifierToken, callback);
    }

    public void addToFavorites(String apiKey, String identifierToken, int id, Callback<Object> callback) {
        service.addToFavorites(apiKey, identifierToken, id, callback);
    }

    public void deleteFromFavorites(String apiKey, String identifierToken, int id, Callback<Object> callback) {
        service.deleteFromFavorites(apiKey, identifierToken, id, callback);
    }

    public void getPurchases( String apiKey, String identifierToken, Callback<Invoices> callback) {
        // Every call sends the same Range value, and no parameter selects another range.
        service.getPurchases(apiKey, identifierToken, "invoices=0-100", callback);
    }

    public void getPurchase(String apiKey, String identifierToken, String id, Callback<Invoices> callback) {
        service.getPurchase(apiKey, identifierToken, id, callback);
    }

    public void purchase(String apiKey, String identifierToken, int sourceId, String issue_published_at, Callback<Purchase> callback) {
        service.purchase(apiKey, identifierToken, sourceId, issue_published_at, callback);
    }

    /**
     * Gathers device descriptors, derives r_token and then r_key from them, and posts everything
     * together with the API key currently stored in the Profile.
     */
    public void getApiKey(Context context, Callback<ApiResponse> response) {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String uuid = telephonyManager.getDeviceId();
        if (uuid == null || uuid.equals("")) {
            // A device without telephony has no device id; its Android id stands in.
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String platform_type = "Android";
        String platform_version = Build.VERSION.RELEASE;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width by height in pixels for the current configuration, for example 1080x1920.
        String screen_size = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        String locale = context.getResources().getConfiguration().locale.toString();
        String app_version = GeneralHelper.getCurrentApplicationVersionName(context);
        // Milliseconds since the epoch; this same value is hashed into the key and sent as r_time,
        // so the two must match.
        long r_time = new Date().getTime();
        // The token is built first because the key hashes it.
        String deviceToken = generateDeviceSpecificToken(uuid);
        String key = generateEncryptedKey(r_time, uuid, deviceToken);

        service.getApiKey(uuid, manufacturer, model, platform_type, platform_version,
                screen_size, locale, app_version, r_time, deviceToken, key, Profile.getApiKey(context), response);
    }

    /**
     * Prefixes the current time in milliseconds to the uuid and keeps the first 30 characters when
     * the result is that long. Otherwise the loop runs from uuid.length() up to 29, adding uuid
     * characters in turn. It therefore appends 30 minus the uuid length characters to the whole
     * string. For example, timestamp 1000 with uuid abc gives 1000abc, then 27 more characters
     * abcabc..., for 34 in total.
     */
    private String generateDeviceSpecificToken(String uuid) {
        String r_token = "" + new Date().getTime();
        r_token += uuid;
        if (r_token.length() >= 30) {
            r_token = r_token.substring(0, 30);
        } else {
            for (int i = uuid.length(); i < 30; i++)
                r_token += uuid.charAt(i % uuid.length());
        }
        return r_token;
    }

    /**
     * Hashes the token, APP_KEY and r_time with SimpleSHA1.SHA1, then hashes that result with the
     * uuid. It keeps the first 28 characters as seven groups of four joined by dashes, 34
     * characters in all, for example abcd-efgh-.... The hash string must be at least 28 characters
     * long, or charAt throws.
     */
    private String generateEncryptedKey(long r_time, String uuid, String r_token) {
        String key = SimpleSHA1.SHA1(r_token + APP_KEY + r_time);
        key = SimpleSHA1.SHA1(key + uuid);
        String splitedKey = "";
        for (int i = 0; i < 28; i++) {
            // A dash goes before characters 4, 8 and so on up to 24, never at the start.
            if (i % 4 == 0 && i != 0)
                splitedKey += "-";
            splitedKey += key.charAt(i);
        }
        return splitedKey;
    }
}
