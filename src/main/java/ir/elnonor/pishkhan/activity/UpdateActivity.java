/*
 * Receives the required and latest version descriptors as extras from createIntent and wires the
 * whole screen once in onCreate. The change-log block appears only when lastVersion has non-empty
 * text. The skip button is hidden when the installed version, read as a float, is below
 * requiredVersion. Skip records lastVersion as skipped and swaps this screen for MainActivity.
 * Download opens a dialog of lastVersion's links, and exit goes through back handling.
 */
package ir.elnonor.pishkhan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ir.elnonor.pishkhan.R;
import ir.elnonor.pishkhan.service.model.VersionInfoResponse;
import ir.elnonor.pishkhan.widget.FontHelper;
import ir.elnonor.pishkhan.widget.GeneralHelper;
import ir.elnonor.pishkhan.widget.WidgetHelper;

/**
 * Update prompt: the user can open the download links, leave, or skip to MainActivity unless the
 * installed version is below the required one.
 */
public class UpdateActivity extends AnalyticActivity
{
	/**
	 * Intent extra keys shared by createIntent and onCreate; both sides must use the same strings
	 * or the lookups return null.
	 */
	private static final String REQUIRED_VERSION = "Req";
	private static final String LAST_VERSION = "Last";

	private VersionInfoResponse.Version requiredVersion;
	private VersionInfoResponse.Version lastVersion;

	/**
	 * lastVersion must be non-null, because onCreate and the skip and download handlers read its
	 * fields without checks. requiredVersion may be null, which leaves skipping allowed.
	 */
	public static Intent createIntent(Context context, VersionInfoResponse.Version requiredVersion,
			VersionInfoResponse.Version lastVersion)
	{
		Intent intent = new Intent(context, UpdateActivity.class);
		intent.putExtra(REQUIRED_VERSION, requiredVersion);
		intent.putExtra(LAST_VERSION, lastVersion);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update_activity);

		requiredVersion = (VersionInfoResponse.Version) getIntent().getSerializableExtra(
				REQUIRED_VERSION);
		lastVersion = (VersionInfoResponse.Version) getIntent().getSerializableExtra(LAST_VERSION);

		// Hide the change log section when the new version has none
		if (lastVersion.change_log != null && !lastVersion.change_log.equals(""))
		{
			TextView changes = (TextView) findViewById(R.id.updateActivity_appChangesText);
			changes.setText(lastVersion.change_log);
		}
		else
		{
			findViewById(R.id.updateActivity_appChangesText).setVisibility(View.GONE);
			findViewById(R.id.updateActivity_appChangesLabel).setVisibility(View.GONE);
		}

		Button skipButton = (Button) findViewById(R.id.updateActivity_skipButton);
		skipButton.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());
		// Below the required version the update is mandatory, so it cannot be skipped.
		if (requiredVersion != null
				&& GeneralHelper.getCurrentApplicationVersionNameInFloat(this) < requiredVersion.app_version)
		{
			skipButton.setVisibility(View.GONE);
		}
		skipButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stores the latest app_version as skipped before moving on to MainActivity.
				GeneralHelper.skipUpdate(UpdateActivity.this, lastVersion.app_version);

				Intent mainActivityIntent = new Intent(UpdateActivity.this, MainActivity.class);
				startActivity(mainActivityIntent);
				overridePendingTransition(R.anim.fade_in, R.anim.splash_out_anim);
				// finish() removes this screen, so pressing back in MainActivity does not return
				// to the update prompt.
				finish();
			}
		});

		Button downloadButton = (Button) findViewById(R.id.updateActivity_downloadButton);
		downloadButton.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());
		downloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WidgetHelper.showDownloadListDialog(UpdateActivity.this, lastVersion.download_links);
			}
		});

		Button exitButton = (Button) findViewById(R.id.updateActivity_exitButton);
		exitButton.setTypeface(FontHelper.getInstance(this).getPersianTextTypeface());
		exitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Exit uses back handling rather than opening MainActivity, so the user leaves
				// without passing the prompt.
				onBackPressed();
			}
		});
	}
}
