// Stand-in for Facebook SDK's FacebookException; no Facebook here.
package com.facebook;

public class FacebookException extends RuntimeException {
}
