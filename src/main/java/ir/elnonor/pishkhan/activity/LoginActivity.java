/*
 * Drives a single screen that switches between login, registration and password-recovery forms,
 * with functionState recording which form is showing. The show*Mode methods set functionState and
 * relabel or hide the views, and the button listeners read it to decide which request to make.
 * login, createUser and getPassword check the typed fields first, then call ServiceHelper, and
 * report a local error code or an HTTP status through an IRetrofitResponse that writes a message
 * into logText. isAlive, set in onResume and cleared in onDestroy, keeps network callbacks from
 * acting on a destroyed activity.
 */
package ir.elnonor.pishkhan.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.data.DataBaseAccess;
import ir.elnonor.pishkhan.model.Profile;
import ir.elnonor.pishkhan.service.IRetrofitResponse;
import ir.elnonor.pishkhan.service.LoginResponse;
import ir.elnonor.pishkhan.service.ServiceHelper;
import ir.elnonor.pishkhan.service.model.LinkResponse;
import ir.elnonor.pishkhan.widget.FontHelper;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.WidgetHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends AnalyticActivity {
	/**
	 * The three STATE_ values are the only values the switches act on; functionState holding
	 * anything else makes the button listeners do nothing.
	 */
	public static final int STATE_LOGIN = 1;
	public static final int STATE_REGISTER = 2;
	public static final int STATE_FORGET_PASSWORD = 3;

	/**
	 * Bundle key under which the current form is saved and restored across recreation.
	 */
	public static final String FUNCTION_STATE = "FUNCTION_STATE";
	/**
	 * Intent extra read in onCreate with a default of true, so callers that omit it get favourites
	 * shown after a successful login.
	 */
	public static final String SHOW_DEFAULT_AFTER_LOGIN = "showDefault";

	private EditText inputEmail, inputPassword, inputConfirmPassword;
	private TextView terms, logText;
	private TextView btnFunction, btnGetPassword, btnChangeFunction;
	/**
	 * The form on screen, written only by the show*Mode methods and by the restore in onCreate.
	 */
	private int functionState;
	/**
	 * False until the first onResume and again after onDestroy; every network callback checks it
	 * before touching views or finishing.
	 */
	private boolean isAlive;
	private boolean showDefaultAfterLogin;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the form is saved; the field texts are left to the framework's own view state.
		outState.putInt(FUNCTION_STATE, this.functionState);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run after setContentView, and setOnclickListeners after initViews,
		// because the listeners and the terms span use the view fields.
		setContentView(R.layout.login_activity);
		showDefaultAfterLogin = getIntent().getBooleanExtra(SHOW_DEFAULT_AFTER_LOGIN, true);
		initViews();
		setOnclickListeners();

		// A fresh start always opens the login form; a recreation reopens whichever form was saved
		// in onSaveInstanceState.
		if (savedInstanceState == null) {
			showLoginMode();
		} else {
			functionState = savedInstanceState.getInt(FUNCTION_STATE);
			switch (functionState) {
				case STATE_LOGIN:
					showLoginMode();
					break;
				case STATE_REGISTER:
					showRegisterMode();
					break;
				case STATE_FORGET_PASSWORD:
					showForgetPasswordMode();
					break;
			}
		}


	}

	private void initViews() {
		inputEmail = (EditText) findViewById(R.id.loginFragment_email);
		inputPassword = (EditText) findViewById(R.id.loginFragment_password);
		inputConfirmPassword = (EditText) findViewById(R.id.loginFragment_confirmPassword);
		terms = (TextView) findViewById(R.id.loginFragment_terms);
		logText = (TextView) findViewById(R.id.loginFragment_log);
		btnFunction = (TextView) findViewById(R.id.loginFragment_loginButton);
		btnGetPassword = (TextView) findViewById(R.id.loginFragment_getPassword);
		btnChangeFunction = (TextView) findViewById(R.id.loginFragment_createUserButton);
		// logText is the single status line that every request writes its progress, error or
		// success message into.
		logText.setText("");
	}

	private void setOnclickListeners() {
		btnFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no connection the click does nothing at all, and no message is shown.
				if (GeneralHelper.isOnline(LoginActivity.this)) {
					switch (functionState) {
						case STATE_LOGIN: {
							// The progress text stays in place if the callback gets a status that
							// no case below handles, for example a 404 on login.
							logText.setText(getString(R.string.app_onProgress));
							login(inputEmail.getText().toString(), inputPassword.getText().toString(), new IRetrofitResponse() {
								@Override
								public void response(int response) {
									// Red is set before the switch because every login outcome
									// shown here is an error; success never reaches this callback,
									// since login() finishes the activity instead.
									logText.setTextColor(getResources().getColor(R.color.app_red));
									switch (response) {
										case IRetrofitResponse.ERROR_NOT_FILLED:
											logText.setText(getString(R.string.app_pleaseFillAllFields));
											break;
										case IRetrofitResponse.ERROR_EMAIL_WRONG:
											logText.setText(getString(R.string.app_wrongEmail));
											break;
										case IRetrofitResponse.ERROR_USER_NOT_EXIST:
											logText.setText(getString(R.string.app_login_wrongEmailOrPass));
											break;
										case 400:
											logText.setText(getString(R.string.app_login_badRequest));
											break;
										case 401:
											logText.setText(getString(R.string.app_login_wrongEmailOrPass));
											break;
										case 403:
											logText.setText(getString(R.string.app_403));
											break;
										case 405:
											logText.setText(getString(R.string.app_login_userInactive));
											break;
										case 500:
											logText.setText(getString(R.string.app_serverError));
											break;
									}
								}
							});
							break;
						}
						case STATE_REGISTER: {
							logText.setText(getString(R.string.app_onProgress));
							// Register is the only mode that sends the confirm field, and the
							// equality check is done locally in createUser.
							createUser(inputEmail.getText().toString(), inputPassword.getText().toString(), inputConfirmPassword.getText().toString(), new IRetrofitResponse() {
								@Override
								public void response(int response) {
									// Red is the default here, and only the 201 case turns the
									// text green afterwards.
									logText.setTextColor(getResources().getColor(R.color.app_red));
									switch (response) {
										case IRetrofitResponse.ERROR_NOT_FILLED:
											logText.setText(getString(R.string.app_pleaseFillAllFields));
											break;
										case IRetrofitResponse.ERROR_EMAIL_WRONG:
											logText.setText(getString(R.string.app_wrongEmail));
											break;
										case IRetrofitResponse.ERROR_PASS_NOT_EQUAL:
											logText.setText(getString(R.string.app_register_notEqaulPass));
											break;
										case IRetrofitResponse.ERROR_PASS_LENGTH:
											logText.setText(getString(R.string.app_register_passLenghtWrong));
											break;
										case 201:
											logText.setText(getString(R.string.app_register_Ok));
											logText.setTextColor(getResources().getColor(R.color.app_green));
											break;
										case 400:
											logText.setText(getString(R.string.app_register_badRequest));
											break;
										case 403:
											logText.setText(getString(R.string.app_403));
											break;
										case 405:
											logText.setText(getString(R.string.app_register_logoutFirst));
											break;
										case 409:
											logText.setText(getString(R.string.app_register_emailExist));
											break;
										case 500:
											logText.setText(getString(R.string.app_serverError));
											break;
									}

								}
							});
							break;
						}
						case STATE_FORGET_PASSWORD: {
							logText.setText(getString(R.string.app_onProgress));
							// The colour is set before the request rather than inside the
							// callback, so the 201 case below can still turn it green.
							logText.setTextColor(getResources().getColor(R.color.app_red));
							getPassword(inputEmail.getText().toString(), new IRetrofitResponse() {
								@Override
								public void response(int response) {
									switch (response) {
										case IRetrofitResponse.ERROR_NOT_FILLED:
											logText.setText(getString(R.string.app_pleaseFillAllFields));
											break;
										case IRetrofitResponse.ERROR_EMAIL_WRONG:
											logText.setText(getString(R.string.app_wrongEmail));
											break;
										case 201:
											logText.setText(getString(R.string.app_passSended));
											logText.setTextColor(getResources().getColor(R.color.app_green));
											break;
										case 400:
											logText.setText(getString(R.string.app_register_badRequest));
											break;
										case 403:
											logText.setText(getString(R.string.app_403));
											break;
										case 404:
											logText.setText(getString(R.string.app_getPassword_userNotFound));
											break;
										case 405:
											logText.setText(getString(R.string.app_getPassword_notActivate));
											break;
										case 500:
											logText.setText(getString(R.string.app_serverError));
											break;
									}
								}
							});
							break;
						}
					}
				}
			}
		});
		// From login or recovery this button leads to registration, and from registration it goes
		// back to login, matching the labels that showLoginMode and showRegisterMode give it.
		btnChangeFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (functionState) {
					case STATE_LOGIN:
						showRegisterMode();
						break;
					case STATE_REGISTER:
						showLoginMode();
						break;
					case STATE_FORGET_PASSWORD:
						showRegisterMode();
						break;
				}
			}
		});
		// From login or registration this button opens recovery; in recovery it is relabelled as
		// the login-form link and returns to login.
		btnGetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (functionState) {
					case STATE_LOGIN:
						showForgetPasswordMode();
						break;
					case STATE_REGISTER:
						showForgetPasswordMode();
						break;
					case STATE_FORGET_PASSWORD:
						showLoginMode();
						break;
				}
			}
		});

		SpannableString ss = new SpannableString(getString(R.string.app_acceptTerms));
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				startActivity(TermsActivity.getIntent(LoginActivity.this, TermsActivity.TYPE_TERMS));
				overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);

			}
		};

		// The click and the white colour cover characters 0 to 15 of app_acceptTerms, so that
		// string must be at least 15 characters long or setSpan throws IndexOutOfBoundsException.
		ss.setSpan(clickableSpan, 0, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_white)), 0, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		terms.setText(ss);
		// Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan, and
		// tapping the terms would do nothing.
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		terms.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());

	}


	private void showLoginMode() {
		functionState = STATE_LOGIN;
		logText.setText("");
		btnChangeFunction.setText(getString(R.string.app_registerForm));
		btnFunction.setText(getString(R.string.app_login));
		btnGetPassword.setText(getString(R.string.app_forgotPassword));
		inputPassword.setVisibility(View.VISIBLE);
		inputConfirmPassword.setVisibility(View.GONE);
		terms.setVisibility(View.GONE);
		// Prefills the email and password from the stored profile whenever one is saved, so
		// returning to the login form overwrites anything the user has typed.
		if (!Profile.getEmail(LoginActivity.this).equals("")) {
			inputEmail.setText(Profile.getEmail(LoginActivity.this));
			inputPassword.setText(Profile.getPassword(LoginActivity.this));
		}
	}

	private void showRegisterMode() {
		functionState = STATE_REGISTER;
		logText.setText("");
		btnChangeFunction.setText(getString(R.string.app_loginForm));
		btnFunction.setText(getString(R.string.app_register));
		btnGetPassword.setText(getString(R.string.app_forgotPassword));
		inputPassword.setVisibility(View.VISIBLE);
		inputConfirmPassword.setVisibility(View.VISIBLE);
		terms.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts from the login layout so the log is cleared, the email is prefilled and the
	 * change-function label reads register, then switches the state and hides both password
	 * fields.
	 */
	private void showForgetPasswordMode() {
		showLoginMode();
		functionState = STATE_FORGET_PASSWORD;
		btnFunction.setText(getString(R.string.app_getPassword));
		btnGetPassword.setText(getString(R.string.app_loginForm));
		inputPassword.setVisibility(View.GONE);
		inputConfirmPassword.setVisibility(View.GONE);
		terms.setVisibility(View.GONE);
	}

	private void login(final String email, final String password, final IRetrofitResponse iRetrofitResponse) {
		// Checks run in order: empty fields, then email shape, so an empty email reports
		// ERROR_NOT_FILLED and not ERROR_EMAIL_WRONG.
		if (email.equals("") || password.equals("")) {
			iRetrofitResponse.response(IRetrofitResponse.ERROR_NOT_FILLED);
		} else if (email.contains("@") && email.contains(".")) {
			ServiceHelper.getInstance().login(Profile.getApiKey(this), email, password, new Callback<LoginResponse>() {
				@Override
				public void success(LoginResponse loginResponse, Response response) {
					if (isAlive) {
						// Must run before setProfile, which replaces the stored email; when a
						// different account logs in, the stored download items are deleted.
						if (!Profile.getEmail(LoginActivity.this).equals(email)) {
							DataBaseAccess.getInstance().deleteAllDownloadItems();
						}
						Profile.setProfile(LoginActivity.this, loginResponse);
						Profile.setIsLogin(LoginActivity.this, true);
						setResult(MainActivity.RESULT_NEED_REFRESH);
						// OR keeps an earlier request to show favourites: if showFavorites is
						// already true it stays true, and if it is false it takes the intent
						// extra's value.
						MainActivity.showFavorites = MainActivity.showFavorites | showDefaultAfterLogin;
						finish();
						WidgetHelper.showToast(LoginActivity.this, getString(R.string.youAreLoggedIn));
					}
				}

				@Override
				public void failure(RetrofitError error) {
					if (isAlive) {
						if (error.getResponse() != null) {
							// A reply from the server passes its HTTP status to the caller, for
							// example 401 shows the wrong email or password message.
							iRetrofitResponse.response(error.getResponse().getStatus());
						} else {
							// With no HTTP response at all, such as a network failure, login
							// reports ERROR_USER_NOT_EXIST and the screen shows the wrong email or
							// password message, while the other requests report 500 in this case.
							iRetrofitResponse.response(IRetrofitResponse.ERROR_USER_NOT_EXIST);
						}

					}
				}
			});
		} else {
			iRetrofitResponse.response(IRetrofitResponse.ERROR_EMAIL_WRONG);
		}
	}

	private void createUser(final String email, final String password, final String confirmPassword, final IRetrofitResponse iRetrofitResponse) {
		if (email.equals("") || password.equals("") || confirmPassword.equals("")) {
			iRetrofitResponse.response(IRetrofitResponse.ERROR_NOT_FILLED);
		} else if (email.contains("@") && email.contains(".")) {
			// Length is checked before equality, so "abc" with confirm "abd" reports
			// ERROR_PASS_LENGTH; six characters is the shortest password accepted.
			if (password.length() < 6) {
				iRetrofitResponse.response(IRetrofitResponse.ERROR_PASS_LENGTH);
			} else if (!password.equals(confirmPassword)) {
				iRetrofitResponse.response(IRetrofitResponse.ERROR_PASS_NOT_EQUAL);
			} else {
				ServiceHelper.getInstance().createUser(Profile.getApiKey(this), email, password, confirmPassword, 1, new Callback<Object>() {
					@Override
					public void success(Object o, Response response) {
						if (isAlive) {
							// The success status is passed on as is, and only 201 has a message in
							// the register handler.
							iRetrofitResponse.response(response.getStatus());
						}
					}

					@Override
					public void failure(RetrofitError error) {
						if (isAlive) {
							if (error.getResponse() != null) {
								iRetrofitResponse.response(error.getResponse().getStatus());
							} else {
								// With no HTTP response, 500 is reported so the user sees the
								// server-error message.
								iRetrofitResponse.response(500);
							}

						}
					}
				});
			}
		} else {
			iRetrofitResponse.response(IRetrofitResponse.ERROR_EMAIL_WRONG);
		}
	}

	public void getPassword(final String email, final IRetrofitResponse iRetrofitResponse) {
		if (email.equals("")) {
			iRetrofitResponse.response(IRetrofitResponse.ERROR_NOT_FILLED);
		} else if (email.contains("@") && email.contains(".")) {
			// Only the email is sent; the LinkResponse body is not read, only the HTTP status is
			// passed on.
			ServiceHelper.getInstance().getPassword(Profile.getApiKey(this), email, new Callback<LinkResponse>() {
				@Override
				public void success(LinkResponse linkResponse, Response response) {
					if (isAlive) {
						iRetrofitResponse.response(response.getStatus());
					}

				}

				@Override
				public void failure(RetrofitError error) {
					if (isAlive) {
						if (error.getResponse() != null) {
							iRetrofitResponse.response(error.getResponse().getStatus());
						} else {
							iRetrofitResponse.response(500);
						}

					}

				}
			});
		} else {
			iRetrofitResponse.response(IRetrofitResponse.ERROR_EMAIL_WRONG);
		}
	}


	@Override
	public void onBackPressed() {
		// Backing out without logging in clears any pending request to show favourites, which a
		// successful login would otherwise set through the OR above.
		MainActivity.showFavorites = false;
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setting this in onResume rather than onCreate means a response that arrives before the
		// first resume is ignored.
		isAlive = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, late network callbacks return without updating views or calling finish on
		// the destroyed activity.
		isAlive = false;
	}

}
