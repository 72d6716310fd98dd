// Stand-in for the Facebook SDK's SessionStore: there is no session here, so nothing is saved or
// cleared.
package com.facebook;

import android.content.Context;

public class SessionStore {
	public static void save(Facebook session, Context context) {
	}

	public static void clear(Context context) {
	}
}
