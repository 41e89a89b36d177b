/*
 * Shown by AndPermission after a runtime request was refused once: a dialog that cannot be
 * cancelled lists the refused permissions and either resumes the request through the executor or
 * abandons it.
 */
package com.car.control;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

/**
 * Tells the user why the permissions asked for before are needed, then asks again or gives up.
 */
public class PermissionRationale implements Rationale<List<String>> {

	@Override
	public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
		// transformText maps each permission to a readable name, joined one per line for the
		// message.
		String names = TextUtils.join("\n", Permission.transformText(context, permissions));
		new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle(R.string.permission_title)
				.setMessage(context.getString(R.string.permission_rationale, names))
				.setPositiveButton(R.string.ok, (dialog, which) -> executor.execute())
				.setNegativeButton(R.string.cancel, (dialog, which) -> executor.cancel())
				.show();
	}
}
