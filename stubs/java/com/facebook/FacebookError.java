// Stand-in for the Facebook SDK's FacebookError, an error the sign-in service reports.
package com.facebook;

public class FacebookError extends RuntimeException {
}
