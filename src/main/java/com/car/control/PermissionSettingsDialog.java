/*
 * Lists the permissions the user refused for good in a dialog that cannot be cancelled, and on the
 * settings button opens the app's permission settings page through AndPermission.
 */
package com.car.control;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

/**
 * For permissions the user refused for good: offers the app's settings page, where they can be granted.
 */
public class PermissionSettingsDialog {
	/**
	 * Request code the settings page is started with.
	 */
	private static final int REQUEST_SETTING = 300;
	private final Context context;

	public PermissionSettingsDialog(Context context) {
		this.context = context;
	}

	public void show(List<String> permissions) {
		String names = TextUtils.join("\n", Permission.transformText(context, permissions));
		// The negative button has no listener, so cancel only dismisses the dialog and nothing is
		// requested again.
		new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle(R.string.permission_title)
				.setMessage(context.getString(R.string.permission_always_denied, names))
				.setPositiveButton(R.string.permission_setting,
						(dialog, which) -> AndPermission.with(context).runtime().setting().start(REQUEST_SETTING))
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
