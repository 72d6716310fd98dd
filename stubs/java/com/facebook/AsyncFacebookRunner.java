// Stand-in for the Facebook SDK's AsyncFacebookRunner: the app only declares fields of this type.
package com.facebook;

public class AsyncFacebookRunner {
}
