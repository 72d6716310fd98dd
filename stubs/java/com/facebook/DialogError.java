// Stand-in for the Facebook SDK's DialogError, an error a Facebook dialog reports.
package com.facebook;

public class DialogError extends Throwable {
}
