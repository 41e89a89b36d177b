/*
 * Lets the signed-in user type a suggestion and send it to the cloud as a GET request that carries
 * the account's login key and the text. The send button stays disabled while the request is out.
 * The HTTP callback hands the reply to the UI thread, where onSent enables the button again, reads
 * the JSON "ret" field and closes the screen only when it is 0.
 */
package com.car.control.cloud;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.car.control.BaseActivity;
import com.car.control.R;
import com.car.control.util.HttpHelper;
import com.car.control.util.HttpHelper.HttpCallback;

import org.json.JSONObject;

/**
 * Sends the signed-in user's suggestion to the cloud service.
 */
public class SuggestActivity extends BaseActivity {
	private EditText suggestText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		setActionBarMidtitleAndUpIndicator(this, getString(R.string.setting_suggest));
		suggestText = (EditText) findViewById(R.id.suggest_text);
		findViewById(R.id.suggest_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = suggestText.getText().toString().trim();
				if (text.isEmpty()) {
					Toast.makeText(SuggestActivity.this, R.string.suggest_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// Disabled until onSent runs, so repeated taps cannot send the same text twice.
				v.setEnabled(false);
				// Both the login key and the text are URI-encoded. For example, the text "a&b"
				// becomes "a%26b", so it cannot add another parameter.
				String url = "https://api.service.example/carcloud/suggest?userid="
						+ Uri.encode(AccountManager.getCloudAccount().loginKey) + "&text=" + Uri.encode(text);
				HttpHelper.getInstance().get(url, new HttpCallback() {
					@Override
					public void onHttpResponse(final String result) {
						// onSent touches views and shows a toast, so it is posted to the UI
						// thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onSent(result);
							}
						});
					}
				});
			}
		});
	}

	private void onSent(String result) {
		findViewById(R.id.suggest_send).setEnabled(true);
		int ret = -1;
		// Any reply that cannot be parsed as JSON, or that has no ret, leaves ret at -1, which
		// counts as failure.
		try {
			ret = new JSONObject(result).optInt("ret", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(this, ret == 0 ? R.string.suggest_sent : R.string.suggest_failed, Toast.LENGTH_SHORT).show();
		// On failure the screen stays open with the text kept, so the user can send it again.
		if (ret == 0) {
			finish();
		}
	}
}
