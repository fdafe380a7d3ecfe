package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Play services' ConnectionResult (no registry reached here serves Play Games): the
 * error code of a failed connection and the PendingIntent, if any, that resolves it.
 */
public class ConnectionResult {
  public static final int SUCCESS = 0;

  private final int mErrorCode;
  private final PendingIntent mResolution;

  public ConnectionResult(int errorCode, PendingIntent resolution) {
    mErrorCode = errorCode;
    mResolution = resolution;
  }

  public boolean hasResolution() { return mResolution != null; }

  public int getErrorCode() { return mErrorCode; }

  /** Starts the resolution; its result comes back to the activity under requestCode. */
  public void startResolutionForResult(Activity activity, int requestCode)
      throws IntentSender.SendIntentException {
    activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
  }
}
