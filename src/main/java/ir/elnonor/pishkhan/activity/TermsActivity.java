/*
 * Shows one of two bundled HTML pages in a WebView, with a matching title, chosen by an int type
 * that getIntent puts in the intent. onCreate inflates the layout before initViews looks up its
 * views. initViews prefers the saved state over the intent, and onSaveInstanceState writes the
 * type back under the same key, so a recreated activity shows the same page. The close button and
 * the back key both leave through onBackPressed and its custom exit animation.
 */
package ir.elnonor.pishkhan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ir.elnonor.pishkhan.R;

public class TermsActivity extends Activity
{
	public static final String TYPE = "TYPE";
	public static final int TYPE_TERMS = 0;
	public static final int TYPE_RECHARGE = 1;

	private int type;

	/**
	 * Pass TYPE_TERMS or TYPE_RECHARGE; any other value reaches the default branch, which leaves
	 * the WebView blank and the title unset.
	 */
	public static Intent getIntent(Context context, int type)
	{
		Intent intent = new Intent(context, TermsActivity.class);
		intent.putExtra(TermsActivity.TYPE, type);
		return intent;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(TermsActivity.TYPE, type);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_activity);

		initViews(savedInstanceState);

		setOnClickListeners();
	}

	private void initViews(Bundle saveInstanceState)
	{
		WebView webView = (WebView) findViewById(R.id.termsActivity_webView);
		TextView title = (TextView) findViewById(R.id.termsActivity_title);

		// A null bundle means a fresh launch, so the intent extra is read; if it is missing, the
		// type falls back to TYPE_TERMS.
		if (saveInstanceState == null)
			type = getIntent().getIntExtra(TYPE, TYPE_TERMS);
		else
			type = saveInstanceState.getInt(TYPE, TYPE_TERMS);

		// Load the asset page and title that match the requested type
		switch (type)
		{
			case TYPE_TERMS:
				webView.loadUrl("file:///android_asset/terms.html");
				title.setText(R.string.app_terms);
				break;
			case TYPE_RECHARGE:
				webView.loadUrl("file:///android_asset/charge.html");
				title.setText(R.string.app_rechargeTitle);
				break;
			default:
				break;
		}

	}

	private void setOnClickListeners()
	{
		View close = findViewById(R.id.termsActivity_close);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed() finishes the activity first, so the fade/slide pair below replaces
		// the default closing animation.
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_back_to_bottom);
	}
}
