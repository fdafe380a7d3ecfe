package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, the loader of the Crashlytics crash reporter, which no registry reached
 * here serves. It takes the kits and starts nothing: no report leaves the app.
 */
public class Fabric {
  public static void with(Context context, Crashlytics... kits) {
  }
}
