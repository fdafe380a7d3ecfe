package com.google.android.gms.games;

/**
 * Stand-in for Play Games' result codes of its sign-in screens (no registry reached here serves
 * Play Games). Each is distinct and none is a code that Activity itself uses.
 */
public class GamesActivityResultCodes {
  public static final int RESULT_SIGN_IN_FAILED = 10002;
  public static final int RESULT_LICENSE_FAILED = 10003;
  public static final int RESULT_APP_MISCONFIGURED = 10004;
}
