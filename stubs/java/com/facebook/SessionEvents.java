// Stand-in for the Facebook SDK's SessionEvents: the listener types for sign-in and sign-out.
package com.facebook;

public class SessionEvents {
	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
