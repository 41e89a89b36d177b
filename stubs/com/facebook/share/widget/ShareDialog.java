/* Stand-in for the Facebook Android SDK (not served here), only the members the app calls. It signs in
 * nobody: a user exists only when a test sets one. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;

/** With no Facebook app here, show sends the link to Facebook's web share page. */
public class ShareDialog {
	public static void show(Activity activity, ShareLinkContent content) {
		Uri page = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
				.appendQueryParameter("u", content.contentUrl.toString()).build();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
	}
}
