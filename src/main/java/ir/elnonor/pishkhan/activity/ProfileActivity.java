package ir.elnonor.pishkhan.activity;

import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.fragment.InvoiceFragment;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.IRetrofitResponse;
import ir.elnonor.pishkhan.service.IServiceResponse;
import ir.elnonor.pishkhan.service.ServiceHelper;
import ir.elnonor.pishkhan.widget.FontHelper;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * ProfileActivity manage user profile like showing user information's user and change password feature.
 */
public class ProfileActivity extends AnalyticActivity {

	/**
	 * Key for saving function state in the instance state bundle.
	 */
	public static final String FUNCTION_STATE = "FUNCTION_STATE";

	/**
	 * Current mode is in normal show user profile mode
	 */
	public static final int STATE_PROFILE = 0;

	/**
	 * Current mode is in change password mode.
	 */
	public static final int STATE_CHANGE_PASSWORD = 1;

	/**
	 * To check if activity has been destroyed.
	 */
	private boolean isAlive;

	/**
	 * State that indicator functionality of EditTexts.
	 */
	private int functionState;

	// To show log message from change password process.
	private TextView logText;

	private EditText userName;

	private EditText email;

	private EditText credit;

	private TextView btnRecharge;

	// To action functionality of edittexts like change password and logout.
	private TextView btnAction;

	/**
	 * To change current state of activity like show user profile and change
	 * password layout.
	 */
	private TextView btnChangeState;

	// progress bar to show downloading credit from server.
	private ProgressBar credit_progress;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The mode is saved so that onCreate can restore the same layout after recreation instead
		// of falling back to the profile view.
		outState.putInt(FUNCTION_STATE, functionState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		initViews();
		setOnclickListeners();
		// A fresh start requests user data. After recreation, the credit shown is whatever Profile
		// already holds, unless it is still the in-progress placeholder: the earlier request's
		// answer went to the old screen, so the data is requested again.
		if (savedInstanceState == null) {
			getUserData();
			showProfileMode();
		} else {
			if (Profile.getCredit(this).equals(getString(R.string.app_inProgress)))
				getUserData();
			functionState = savedInstanceState.getInt(FUNCTION_STATE);
			switch (functionState) {
			case STATE_PROFILE:
				showProfileMode();
				break;
			case STATE_CHANGE_PASSWORD:
				showChangePassMode();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Initialize all views of this activity.
	 */
	private void initViews() {
		logText = (TextView) findViewById(R.id.profileActivity_log);
		userName = (EditText) findViewById(R.id.profileActivity_username);
		email = (EditText) findViewById(R.id.profileActivity_email);
		credit = (EditText) findViewById(R.id.profileActivity_credit);
		btnRecharge = (TextView) findViewById(R.id.profileActivity_recharge);
		btnAction = (TextView) findViewById(R.id.profileActivity_action);
		btnChangeState = (TextView) findViewById(R.id.profileActivity_changeState);
		credit_progress = (ProgressBar) findViewById(R.id.profileActivity_progress);
		SpannableString ss = new SpannableString(getString(R.string.app_recharge));
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				startActivity(TermsActivity.getIntent(ProfileActivity.this, TermsActivity.TYPE_RECHARGE));
				overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);
			}
		};
		// Both spans cover characters 0 to 25 of app_recharge, so that string must be at least 25
		// characters long in every locale or setSpan throws.
		ss.setSpan(clickableSpan, 0, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_white)), 0, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnRecharge.setText(ss);
		// Without LinkMovementMethod, the ClickableSpan receives no taps.
		btnRecharge.setMovementMethod(LinkMovementMethod.getInstance());
		btnRecharge.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());
	}

	/**
	 * Set on click listeners for the action and change state views of this
	 * layout.
	 */
	private void setOnclickListeners() {
		btnAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Taps while offline are ignored and no message is shown.
				if (GeneralHelper.isOnline(ProfileActivity.this))
					switch (functionState) {
					case STATE_PROFILE:
						logText.setText(getString(R.string.app_onProgress));
						logout(new IRetrofitResponse() {

							@Override
							public void response(int status) {
								logText.setTextColor(getResources().getColor(R.color.app_red));
								switch (status) {
								case 400:
									// Bad Request
									logText.setText(getString(R.string.app_changePassword_badRequest));
									break;
								// A 401 clears the local session the same way a successful logout
								// does.
								case 401:
									// UnAuthorized
									loggingOut();
									break;
								case 403:
									// Forbidden
									logText.setText(getString(R.string.app_403));
									break;
								case 500:
									logText.setText(getString(R.string.app_serverError));
									break;
								// The local code for a logout that got no HTTP response.
								case IRetrofitResponse.ERROR_LOG_OUT_FAILED:
									// log out failed.
									logText.setText(getString(R.string.app_changePasswordFailed));
									break;
								default:
									logText.setText("");
									break;
								}
							}
						});
						break;
					case STATE_CHANGE_PASSWORD:
						logText.setText(getString(R.string.app_onProgress));
						changePassword(userName.getText().toString(), email.getText().toString(), credit.getText().toString(), new IRetrofitResponse() {

							@Override
							public void response(int status) {
								logText.setTextColor(getResources().getColor(R.color.app_red));
								// The IRetrofitResponse codes are local results from
								// changePassword(); the others are HTTP statuses. They share one
								// int, so a new local code must not match an HTTP status handled
								// here.
								switch (status) {
								case IRetrofitResponse.ERROR_NOT_FILLED:
									logText.setText(getString(R.string.app_pleaseFillAllFields));
									break;
								case IRetrofitResponse.ERROR_PASS_NOT_EQUAL:
									logText.setText(getString(R.string.app_register_notEqaulPass));
									break;
								case IRetrofitResponse.ERROR_PASS_LENGTH:
									logText.setText(getString(R.string.app_register_passLenghtWrong));
									break;
								case 200:
									logText.setText(getString(R.string.app_register_Ok));
									logText.setTextColor(getResources().getColor(R.color.app_green));
									break;
								case 400:
									logText.setText(getString(R.string.app_changePassword_badRequest));
									break;
								case 401:
									logText.setText(getString(R.string.app_changePassword_erorEmailOrPass));
									break;
								case 403:
									logText.setText(getString(R.string.app_403));
									break;
								case IRetrofitResponse.CHANGE_PASS_SUCCESS:
									logText.setText(getString(R.string.app_changePasswordSuccessful));
									logText.setTextColor(getResources().getColor(R.color.app_holo_green));
									break;
								case 500:
									logText.setText(getString(R.string.app_serverError));
									break;
								case IRetrofitResponse.ERROR_CHANGE_PASS_FAILED:
									logText.setText(getString(R.string.app_changePasswordFailed));
									break;
								default:
									logText.setText("");
									break;
								}
							}
						});
						break;
					default:
						break;
					}
			}
		});

		/**
		 * To handle action when user change from profile state to change
		 * password state and vice versa.
		 */
		btnChangeState.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (functionState) {
				case STATE_PROFILE:
					showChangePassMode();
					break;
				case STATE_CHANGE_PASSWORD:
					showProfileMode();
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * Show Activity in Profile mode
	 */
	private void showProfileMode() {
		functionState = STATE_PROFILE;
		logText.setText("");
		btnChangeState.setText(getString(R.string.app_changePassword));
		btnAction.setText(getString(R.string.app_logout));
		userName.setText(Profile.getFirstName(this));
		email.setText(Profile.getEmail(this));

		// getUserData() stores the app_inProgress string as the credit before sending its request.
		// An equal value therefore means no answer has arrived yet, and the spinner is shown.
		if (Profile.getCredit(this).equals(getString(R.string.app_inProgress))) {
			credit.setText("");
			credit_progress.setVisibility(View.VISIBLE);
		} else {
			credit.setText(getString(R.string.app_remainedMoney, Profile.getCredit(this)));
			credit_progress.setVisibility(View.GONE);
		}

		// The same three fields are reused for passwords, so the input type is reset here to
		// remove the password masking.
		userName.setInputType(InputType.TYPE_CLASS_TEXT);
		email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		credit.setInputType(InputType.TYPE_CLASS_TEXT);

		// Typefaces are set after setInputType because a password input type switches the field to
		// a monospace typeface.
		userName.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());
		email.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());
		credit.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());

		userName.setEnabled(false);
		email.setEnabled(false);
		credit.setEnabled(false);
		// The username field is hidden in this mode; it becomes the old-password field in
		// change-password mode.
		userName.setVisibility(View.GONE);

	}

	/**
	 * Show activity in change password mode
	 */
	private void showChangePassMode() {
		functionState = STATE_CHANGE_PASSWORD;
		logText.setText("");
		btnChangeState.setText(getString(R.string.app_profile));
		btnAction.setText(getString(R.string.app_changePassword));
		// In this mode userName holds the old password, email the new one and credit the
		// confirmation. The action handler passes them to changePassword() in that order.
		userName.setText("");
		email.setText("");
		credit.setText("");
		userName.setHint(getString(R.string.app_oldPassword));
		email.setHint(getString(R.string.app_newPassword));
		credit.setHint(getString(R.string.app_confirmPassword));

		userName.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		email.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		credit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

		// These calls must come after setInputType, for the same reason as in showProfileMode().
		userName.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());
		email.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());
		credit.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());

		userName.setEnabled(true);
		email.setEnabled(true);
		credit.setEnabled(true);
		userName.setVisibility(View.VISIBLE);
		// The spinner belongs to the credit field, which now holds the confirmation password.
		credit_progress.setVisibility(View.GONE);
		userName.requestFocus();
	}

	/**
	 * Logout user from user profile and clean shared preferences.
	 */
	private void logout(final IRetrofitResponse iRetrofitResponse) {
		// Without a login, only the local state is cleared and no request is sent.
		if (!Profile.isLogin(this)) {
			loggingOut();
		} else
			ServiceHelper.getInstance().logout(Profile.getApiKey(this), Profile.getToken(this), new Callback<Object>() {

				@Override
				public void success(Object response, Response res) {
					// The success path never calls iRetrofitResponse; the screen closes instead. The
					// local state is cleared even when the screen was recreated meanwhile.
					loggingOut();
					Logger.instance().i(res.toString());
				}

				@Override
				public void failure(RetrofitError error) {
					Logger.instance().i(error.toString());
					if (error.getResponse() != null)
						iRetrofitResponse.response(error.getResponse().getStatus());
					else
						iRetrofitResponse.response(IRetrofitResponse.ERROR_LOG_OUT_FAILED);
				}
			});
	}

	/**
	 * Show a toast and set logged out status in shared preferences after
	 * logout user from user account.
	 */
	private void loggingOut() {
		WidgetHelper.showToast(ProfileActivity.this, R.string.app_loggedOut);
		// The caller receives RESULT_NEED_REFRESH once finish() runs.
		setResult(MainActivity.RESULT_NEED_REFRESH);
		Profile.logout(this);
		DataBaseAccess.getInstance().deleteAllDownloadItems();
		// This static state outlives the activity, so it is reset here along with the stored
		// profile and download items.
		MainActivity.showFavorites = false;
		if (InvoiceFragment.invoices != null)
			InvoiceFragment.invoices.clear();
		finish();
	}

	/**
	 * Change User Password
	 */
	private void changePassword(String oldPass, String newPass, String confirmPass, final IRetrofitResponse iRetrofitResponse) {
		// The checks run in this order: empty fields, then length, then mismatch. For example, old
		// "abc", new "abcdef" and confirm "x" reports ERROR_PASS_LENGTH, not ERROR_PASS_NOT_EQUAL.
		if (oldPass.equals("") || newPass.equals("") || confirmPass.equals("")) {
			iRetrofitResponse.response(IRetrofitResponse.ERROR_NOT_FILLED);
			return;
		}

		// The confirmation is not length-checked itself. It must equal newPass, which already has
		// at least 6 characters.
		if (oldPass.length() < 6 || newPass.length() < 6) {
			iRetrofitResponse.response(IRetrofitResponse.ERROR_PASS_LENGTH);
			return;
		}

		if (!newPass.equals(confirmPass)) {
			iRetrofitResponse.response(IRetrofitResponse.ERROR_PASS_NOT_EQUAL);
			return;
		}

		// The service takes the new password, the confirmation and then the old password, which
		// differs from this method's parameter order.
		ServiceHelper.getInstance().changeUserPassword(Profile.getApiKey(this), Profile.getToken(this), Profile.getEmail(this), newPass, confirmPass, oldPass, new Callback<Object>() {

			@Override
			public void success(Object response, Response res) {
				// Once the activity is gone, both the toast and CHANGE_PASS_SUCCESS are skipped.
				if (isAlive) {
					WidgetHelper.showToast(ProfileActivity.this, R.string.app_changePasswordSuccessful);
					iRetrofitResponse.response(IRetrofitResponse.CHANGE_PASS_SUCCESS);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Logger.instance().i(error.toString());
				if (error.getResponse() != null)
					iRetrofitResponse.response(error.getResponse().getStatus());
				else
					iRetrofitResponse.response(IRetrofitResponse.ERROR_CHANGE_PASS_FAILED);
			}
		});
	}

	/**
	 * Get user info from server and show credit to user.
	 */
	private void getUserData() {
		// Writing the placeholder first makes showProfileMode() show the spinner until a callback
		// replaces the text.
		Profile.setCredit(this, getString(R.string.app_inProgress));
		ServiceHelper.getInstance().getUserData(this, Profile.getApiKey(this), Profile.getToken(this), new IServiceResponse() {

			@Override
			public void success(String tag) {
				// The credit field doubles as the confirm-password field, so it is written only
				// while in profile mode.
				if (isAlive && functionState == STATE_PROFILE) {
					// The credit is read back from Profile; the callback only passes a tag.
					credit.setText(getString(R.string.app_remainedMoney, Profile.getCredit(ProfileActivity.this)));
					credit_progress.setVisibility(View.GONE);
				}
			}

			@Override
			public void fail(String tag) {
				if (isAlive && functionState == STATE_PROFILE) {
					credit.setText(R.string.app_failToRetrievingProfile);
					credit_progress.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onResume() {
		// isAlive is true from onResume until onDestroy. Callbacks check it before touching views
		// or closing the screen.
		isAlive = true;
		super.onResume();
	}

	@Override
	public void onDestroy() {
		isAlive = false;
		super.onDestroy();
	}
}
