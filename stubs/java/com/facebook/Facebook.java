// Stand-in for the Facebook SDK's Facebook class, a sign-in service that is not rebuilt here. No
// dialog is shown and nothing is sent: dialog keeps each post it is given and completes the
// listener with a post_id for it.
package com.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {
	/** One post handed to dialog: its action and its params. */
	public static final class Post {
		public final String action;
		public final Bundle params;

		Post(String action, Bundle params) {
			this.action = action;
			this.params = params;
		}
	}

	/** Every post handed to any Facebook object, oldest first. */
	public static final List<Post> posts = new ArrayList<Post>();

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * The app id is ignored; the SDK's constructor keeps it and throws IllegalArgumentException
	 * when it is null.
	 */
	public Facebook(String appId) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		posts.add(new Post(action, new Bundle(parameters)));
		Bundle values = new Bundle();
		values.putString("post_id", "post_" + posts.size());
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
