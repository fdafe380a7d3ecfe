package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Play services' GooglePlayServicesUtil (no registry reached here serves Play Games).
 * The stand-in services are always there, and they have no error dialogs of their own.
 */
public class GooglePlayServicesUtil {
  public static int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    return null;
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                      DialogInterface.OnCancelListener cancelListener) {
    return null;
  }
}
