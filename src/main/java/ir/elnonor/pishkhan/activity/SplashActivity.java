package ir.elnonor.pishkhan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.ApiErrorHelper;
import ir.elnonor.pishkhan.service.ApiResponse;
import ir.elnonor.pishkhan.service.IServiceResponse;
import ir.elnonor.pishkhan.service.ServiceHelper;
import ir.elnonor.pishkhan.service.model.Categories;
import ir.elnonor.pishkhan.service.model.VersionInfoResponse;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * SplashActivity show splash and check user login process in background
 */
public class SplashActivity extends AnalyticActivity {

	/**
	 * Number of tasks that needed to complete in splash time period.
	 */
	public static final int NUMBER_OF_SEMAPHORES = 4;
	/**
	 * WAIT_TIME is in milliseconds. The timer counts as one of the four raises, so the splash
	 * stays up at least this long even if the other tasks finish sooner.
	 */
	public static final int WAIT_TIME = 2000;
	/**
	 * Counts finished tasks. It is only changed inside the synchronized raiseSemaphore().
	 */
	int semaphore = 0;
	private boolean isAlive;
	/**
	 * Used for rotating an imageView as a progress bar background
	 */
	private View loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isAlive = true;
		setContentView(R.layout.splash_activity);
		loader = findViewById(R.id.splash_loader);
		if (getResources().getBoolean(R.bool.app_isPortrait))
			loader.setVisibility(View.VISIBLE);
		else
			loader.setVisibility(View.INVISIBLE);
		startRotateAnimation(loader);
		if (GeneralHelper.isOnline(this)) {
			startSplashTimer();
			// The api key is fetched again when none is stored, or when it was stored under a
			// different app version name.
			if (Profile.getApiKey(this).equals("") || !Profile.getApiKeyVersion(this).equals(GeneralHelper.getCurrentApplicationVersionName(this))) {
				getApiKey();
			} else {
				isUserLoggedIn();
			}
		} else {
			// An offline start skips the timer and all requests, and opens the main screen with
			// categories from the database.
			MainActivity.categories = DataBaseAccess.getInstance().getCategories();
			openMainActivity();
		}
	}

	/**
	 * To handle maximum wait time until user enter to the app
	 */
	private void startSplashTimer() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				raiseSemaphore("Splash timer off!");
			}
		}, WAIT_TIME);
	}

	/**
	 * Get current version number and api key from server.
	 */
	private void getApiKey() {
		ServiceHelper.getInstance().getApiKey(this, new Callback<ApiResponse>() {

			@Override
			public void success(ApiResponse response, Response res) {
				// If the activity is already gone, nothing further is started, so no more raises
				// come from this path.
				if (isAlive) {
					Profile.setApiKey(SplashActivity.this, response.api_key);
					Log.d("JAAAR", "Get app key successfully!");
					getPishkhanAndVersionInfo();
					getCategories();
				}
			}

			@Override
			public void failure(RetrofitError er) {
				if (isAlive) {
					Log.w("JAAAR", "Fail to get app key!");
					WidgetHelper.showToast(SplashActivity.this, R.string.app_failToGetKey);
					Profile.logout(SplashActivity.this);
				}
				// Stand in for the three tasks that will not run.
				raiseSemaphore("Fail to get api!");
				raiseSemaphore("Fail to get api!");
				raiseSemaphore("Fail to get api!");
			}
		});
	}

	/**
	 * Used for progress bar area while downloading gazette data from server
	 * during SplashTimer.
	 * 
	 * @param loader
	 *            view that used as final rotate layout.
	 */
	private void startRotateAnimation(View loader) {
		// Rotating to 359 rather than 360 avoids showing the 0° frame twice at each repeat. The
		// pivot is the view's centre, and each turn takes 600 ms.
		RotateAnimation loaderAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		loaderAnimation.setDuration(600);
		loaderAnimation.setRepeatCount(Animation.INFINITE);
		loaderAnimation.setInterpolator(new LinearInterpolator());
		loaderAnimation.setFillAfter(true);
		loader.startAnimation(loaderAnimation);
	}

	boolean launchUpdateActivity;

	/**
	 * To handle all the processes that must be done in splash activity
	 * 
	 * @param tag
	 *            tag for represent Message to print in log.
	 */
	private synchronized void raiseSemaphore(String tag) {
		// Each online start must raise exactly NUMBER_OF_SEMAPHORES times: timer, pishkhan,
		// version info and categories. The == test fires the transition once, and later raises do
		// nothing.
		++semaphore;
		Log.d("JAAAR", "Raise semaphore message: " + tag + " count:" + semaphore);
		if (semaphore == NUMBER_OF_SEMAPHORES) {

			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			alphaAnim.setDuration(200);
			alphaAnim.setFillAfter(true);
			alphaAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// launchUpdateActivity is set before the version-info raise, so its value is
					// final when this runs.
					if (launchUpdateActivity) {
						openUpdateActivity();
					} else {
						openMainActivity();
					}
				}
			});
			// The rotation is cleared before fading. setFillAfter keeps the loader invisible until
			// the next screen opens.
			loader.clearAnimation();
			loader.startAnimation(alphaAnim);
		}
	}

	VersionInfoResponse.Version required;
	VersionInfoResponse.Version last;

	private void openUpdateActivity() {
		startActivity(UpdateActivity.createIntent(this, required, last));
		overridePendingTransition(R.anim.fade_in, R.anim.splash_out_anim);
		finish();
	}

	/**
	 * Download main gazette file and then update info from server in background
	 */
	private void getPishkhanAndVersionInfo() {
		ServiceHelper.getInstance().getPishkhan(Profile.getApiKey(this), Profile.getToken(this), null, new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Any arg1 other than 1 shows the mapped error; the semaphore is raised either
				// way.
				if (msg.arg1 != 1 && isAlive)
					WidgetHelper.showToast(SplashActivity.this, ApiErrorHelper.getPishkhanStringError(SplashActivity.this, msg.arg1));
				raiseSemaphore("Get pishkhan.");
				return false;
			}
		});
		ServiceHelper.getInstance().getVersionInfo(Profile.getApiKey(this), Profile.getToken(this), new Callback<VersionInfoResponse>() {

			@Override
			public void success(VersionInfoResponse versionInfoResponse, Response response) {
				try {
					required = versionInfoResponse.general_info.application.require;
					last = versionInfoResponse.general_info.application.last;
					float version = GeneralHelper.getCurrentApplicationVersionNameInFloat(SplashActivity.this);
					// Update opens when below the required version, or below the latest one unless
					// that version was skipped. For example, current 1.2, required 1.0 and latest
					// 1.3 not skipped gives true.
					launchUpdateActivity = version < required.app_version || ( version < last.app_version && !GeneralHelper.isUpdateSkipped(SplashActivity.this, last.app_version) );
					raiseSemaphore("Update checked");
				} catch (NumberFormatException e) {
					Logger.instance().e("Fail to parse update info", e);
					raiseSemaphore("Fail to parse update info");
				}
			}

			@Override
			public void failure(RetrofitError error) {
				raiseSemaphore("Getting update info failed");
			}
		});
	}

	/**
	 * Load all categories from server for up-to-date management.
	 */
	private void getCategories() {
		ServiceHelper.getInstance().getCategories(Profile.getApiKey(this), new Callback<Categories>() {

			@Override
			public void success(Categories categories, Response response) {
				// An empty list keeps the stored rows. Otherwise the table is replaced by a delete
				// followed by an insert.
				if (categories.categories.size() > 0) {
					MainActivity.categories = categories;
					DataBaseAccess.getInstance().deleteCategories();
					DataBaseAccess.getInstance().insertCategories(categories);
				}
				raiseSemaphore("Get categories successfully.");
			}

			@Override
			public void failure(RetrofitError error) {
				// Load categories from data base.
				MainActivity.categories = DataBaseAccess.getInstance().getCategories();
				raiseSemaphore("Get categories failed.");
			}
		});
	}

	/**
	 * Check if the user is still logged in
	 */
	private void isUserLoggedIn() {
		// Both outcomes continue with the same two calls; only the stored login flag differs.
		if (!Profile.isLogin(this)) {
			// Retry getting user data with the stored token to restore the login state.
			ServiceHelper.getInstance().getUserData(this, Profile.getApiKey(this), Profile.getToken(this), new IServiceResponse() {

				@Override
				public void success(String tag) {
					Profile.setIsLogin(SplashActivity.this, true);
					getPishkhanAndVersionInfo();
					getCategories();
				}

				@Override
				public void fail(String tag) {
					Profile.setIsLogin(SplashActivity.this, false);
					Log.d("JAAAR", "Login failed: " + tag);
					getPishkhanAndVersionInfo();
					getCategories();
				}
			});
		} else {
			getPishkhanAndVersionInfo();
			getCategories();
		}
	}

	/**
	 * To open main activity when all initialization processes for main gazette
	 * file, version info and login user is complete.
	 */
	private void openMainActivity() {
		if (isAlive) {
			startActivity(new Intent(this, MainActivity.class));
			overridePendingTransition(R.anim.fade_in, R.anim.splash_out_anim);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isAlive = false;
	}
}
