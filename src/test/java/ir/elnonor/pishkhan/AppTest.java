/*
 * Shared base of the Robolectric tests. Before each test it takes the fresh application and resets
 * MainActivity's static fields, and after each test it closes DataBaseAccess. In between, tests
 * start screens with splash, startOnline or startNext, make service calls with answer and signIn,
 * and read views, toasts and texts. Every wait goes through Host.waitUntil, so asynchronous
 * answers are waited for rather than assumed.
 */
package ir.elnonor.pishkhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.activity.SplashActivity;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.LoginResponse;
import ir.elnonor.pishkhan.service.ServiceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.host.Host;

/** Base of the app's tests: a fresh app state for each test and the helpers they share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;

    @Before
    public void resetApp() {
        context = RuntimeEnvironment.getApplication();
        // These fields are static and outlive a single activity, so each test gets them back as no
        // categories, an empty search and category 0.
        MainActivity.categories = null;
        MainActivity.searchText = "";
        MainActivity.categoryId = 0;
    }

    @After
    public void closeDatabase() {
        // The singleton is closed so the next test's application can open it again through its own
        // init.
        DataBaseAccess.getInstance().close();
    }

    protected void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Starts the app as a phone would, online against the API stand-in, up to its main screen. */
    protected MainActivity startOnline() throws Exception {
        Host.device();
        return startNext(splash(), MainActivity.class);
    }

    /** Starts the splash screen and waits until it has started the next one. */
    protected static SplashActivity splash() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so startNext can still take it.
        Host.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    /** Registers the account at the stand-in and signs in through the app's service, as LoginActivity does. */
    protected void signIn(final String email, final String password) throws Exception {
        String apiKey = Profile.getApiKey(context);
        // The created account's answer is not used, but answer still throws if creation fails, so
        // the email must be new.
        answer((Callback<Object> callback) -> ServiceHelper.getInstance().createUser(apiKey, email, password, password, 0, callback));
        LoginResponse login = answer((Callback<LoginResponse> callback) -> ServiceHelper.getInstance().login(apiKey, email, password, callback));
        // The profile is stored the way LoginActivity stores it, so the app reads as signed in
        // with this profile.
        Profile.setProfile(context, login);
        Profile.setIsLogin(context, true);
    }

    /** Makes a call of the app's service and gives its answer once it has come; a failed call fails the test. */
    @SuppressWarnings("unchecked")
    protected static <T> T answer(Consumer<Callback<T>> call) throws Exception {
        // One-element arrays let the anonymous callback write results that this method then reads.
        final Object[] answer = new Object[1];
        // A separate flag is needed because a successful answer may itself be null.
        final boolean[] done = new boolean[1];
        call.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                answer[0] = t;
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                answer[0] = error;
                done[0] = true;
            }
        });
        Host.waitUntil(() -> done[0]);
        if (answer[0] instanceof RetrofitError) {
            // RetrofitError is unchecked, so the failure surfaces in the test as that error.
            throw (RetrofitError) answer[0];
        }
        return (T) answer[0];
    }

    /** The activity that the given one started last, created and resumed. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        // setup takes the activity through create, start, resume and becoming visible. Idling the
        // main looper then runs whatever it posted.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The text of the app's latest toast (WidgetHelper shows it in a view of its own). */
    protected static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // WidgetHelper's toast has a custom view, so its first TextView holds the message; when no
        // toast was shown, null is returned.
        return toast == null ? null : texts(toast.getView()).get(0);
    }

    /** Texts of every TextView under the given view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // The walk is depth first, so the texts come back in the order of the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }
}
