/* Stand-in for the Facebook Android SDK (not served here), only the members the app calls. It signs in
 * nobody: a user exists only when a test sets one. */
package com.facebook.share.model;

import android.net.Uri;

/** A link to share, made by its Builder. */
public class ShareLinkContent {
	public final Uri contentUrl;
	public final String title;
	public final String description;

	ShareLinkContent(Builder b) {
		contentUrl = b.url;
		title = b.title;
		description = b.description;
	}

	public static class Builder {
		private Uri url;
		private String title;
		private String description;

		public Builder setContentUrl(Uri url) {
			this.url = url;
			return this;
		}

		public Builder setContentTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentDescription(String description) {
			this.description = description;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
