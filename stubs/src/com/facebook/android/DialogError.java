/* Stand-in for the Facebook SDK's dialog error (sign-in is an outside service, not rebuilt here). */
package com.facebook.android;

public class DialogError extends Exception {
}
