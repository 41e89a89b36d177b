/* Stand-in for the Facebook Android SDK (not served here), only the members the app calls, under the
 * obfuscated names it calls them by. It signs in nobody: a user exists only when a test sets one. */
package com.facebook.share.model;

import android.net.Uri;

/** A link to share; a_2 is its builder: a(uri) the link, d(title), c(description), a() builds. */
public class ShareLinkContent {
	public final Uri contentUrl;
	public final String title;
	public final String description;

	ShareLinkContent(a_2 b) {
		contentUrl = b.url;
		title = b.title;
		description = b.description;
	}

	public static class a_2 {
		private Uri url;
		private String title;
		private String description;

		public a_2 a(Uri url) {
			this.url = url;
			return this;
		}

		public a_2 d(String title) {
			this.title = title;
			return this;
		}

		public a_2 c(String description) {
			this.description = description;
			return this;
		}

		public ShareLinkContent a() {
			return new ShareLinkContent(this);
		}
	}
}
