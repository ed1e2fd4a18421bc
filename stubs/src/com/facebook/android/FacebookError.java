/* Stand-in for the Facebook SDK's error (sign-in is an outside service, not rebuilt here). */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
