package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' GoogleApiClient (no registry reached here serves Play Games). There
 * is no Play services app to talk to: connect() signs the player in and, as the real client does,
 * tells the ConnectionCallbacks from the main thread afterwards; disconnect() ends that.
 */
public class GoogleApiClient {
  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  private final ConnectionCallbacks mCallbacks;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private boolean mConnected;

  private GoogleApiClient(ConnectionCallbacks callbacks) {
    mCallbacks = callbacks;
  }

  public void connect() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mConnected = true;
        mCallbacks.onConnected(null);
      }
    });
  }

  public void disconnect() {
    mHandler.removeCallbacksAndMessages(null);
    mConnected = false;
  }

  public boolean isConnected() { return mConnected; }

  public static class Builder {
    private ConnectionCallbacks mCallbacks;

    public Builder(Context context) {
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
      mCallbacks = callbacks;
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public Builder addApi(Object api) {
      return this;
    }

    public Builder addScope(Object scope) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(mCallbacks);
    }
  }
}
