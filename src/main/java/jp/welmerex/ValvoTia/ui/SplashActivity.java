/*
 * Launches MediaBrowseActivity after StartupActivity's onCreate and then finishes itself, skipping
 * both if the activity is already finishing.
 */
package jp.welmerex.ValvoTia.ui;

import android.content.Intent;
import android.os.Bundle;

import jp.welmerex.ValvoTia.base.StartupActivity;

/**
 * スプラッシュアクティビティ
 */
public final class SplashActivity extends StartupActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// メインアクティビティ起動
		runOnUiThread(() -> {
			// onCreate runs on the UI thread, so runOnUiThread runs this at once.
			if (!isFinishing()) {
				startActivity(new Intent(getApplicationContext(), MediaBrowseActivity.class));
				finish();
			}
		});
	}
}
