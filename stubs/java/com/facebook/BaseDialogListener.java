// Stand-in for the Facebook SDK's BaseDialogListener: a DialogListener whose error and cancel
// callbacks do nothing, so subclasses write only onComplete.
package com.facebook;

public abstract class BaseDialogListener implements Facebook.DialogListener {
	public void onFacebookError(FacebookError e) {
	}

	public void onError(DialogError e) {
	}

	public void onCancel() {
	}
}
