/* Stand-in for the Facebook Android SDK (not served here), only the members the app calls. It signs in
 * nobody: a user exists only when a test sets one. */
package com.facebook;

public class GraphResponse {
}
