/*
 * Runs a timed game in which a countdown of days drops by one every 500 ms while three cards offer
 * randomly generated claims. Taking a claim adds its cash to a running total, subtracts its days
 * from the countdown and deals three new cards. When the count reaches zero, the total is sent to
 * a Play Games leaderboard if the client is connected, and the layout is swapped for a final score
 * screen. Lifecycle callbacks pause and resume the timer and connect and disconnect the Google API
 * client. The game state, days left, cash and cards are saved to the instance Bundle, and two
 * flags in SharedPreferences record whether the intro was seen and whether to sign in
 * automatically.
 */
package au.lantezo.travelentitlements;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import io.fabric.sdk.android.Fabric;

public class ClaimActivity extends AppCompatActivity
                           implements GoogleApiClient.ConnectionCallbacks,
                                      GoogleApiClient.OnConnectionFailedListener,
                                      View.OnClickListener {

  /**
   * Request codes tell returning activity results apart; onActivityResult only acts on RC_SIGN_IN.
   */
  private static final int RC_SIGN_IN = 9001;
  private static final int RC_LEADER_BOARD = 8001;

  /**
   * Set while a resolution activity is on screen so further onConnectionFailed calls return early;
   * onActivityResult clears it.
   */
  private boolean mResolvingConnectionFailure = false;

  /**
   * Lets the first connection failure start the resolution flow without a click; it is cleared
   * after that first use.
   */
  private boolean mAutoStartSignInFlow = true;

  private boolean mSignInClicked = false;

  /**
   * startGame and onResume branch on these: idle waits for the first claim, playing runs the
   * countdown, finished means the final score layout is shown.
   */
  private static final int STATE_IDLE = 0;
  private static final int STATE_PLAYING = 1;
  private static final int STATE_FINISHED = 2;

  private static final String FLAG_AUTO_LOGIN = "auto-login";
  private static final String FLAG_SEEN_INTRO = "seen-intro";

  private int mState = STATE_IDLE;

  /**
   * This can drop below zero, because takeRort subtracts a claim's days without clamping.
   */
  private int mDaysLeft;
  private int mTotalCash;
  /**
   * Sum of all rort weights, used as the bound for nextInt in getRandomRort, so it must be
   * positive.
   */
  private int mTotalChance;

  private SharedPreferences mPrefs;

  private GoogleApiClient mGoogleApiClient;

  private Claim[] mClaims = new Claim[3];

  private Rort[] mRorts = Rort.getAllRorts();

  private TextView mDaysLeftText;

  private SoundPool mSoundPool;

  /**
   * Only slots 0 (tick) and 1 (cash sound) are loaded; the array length also caps how many streams
   * the pool plays at once.
   */
  private int[] mSoundIds = new int[10];

  private Handler mTimerHandler = new Handler();

  /**
   * Null means no countdown is scheduled; startTimer checks it to avoid posting twice, and
   * stopTimer resets it.
   */
  private Runnable mTimerRunnable;

  private final static String TAG_DAYS_LEFT = "days-left";
  private final static String TAG_TOTAL_CASH = "total-cash";
  private final static String TAG_STATE = "state";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics());
    // The layout has to be set before any findViewById below, including those made by the Claim
    // constructors.
    setLayout(R.layout.activity_claim);

    mPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

    mGoogleApiClient = new GoogleApiClient.Builder(this)
                           .addConnectionCallbacks(this)
                           .addOnConnectionFailedListener(this)
                           .addApi(Games.API)
                           .addScope(Games.SCOPE_GAMES)
                           .build();

    // Set the click listeners for the sign-in and sign-out buttons
    findViewById(R.id.sign_in_button).setOnClickListener(this);
    findViewById(R.id.sign_out_button).setOnClickListener(this);

    mSoundPool = new SoundPool(mSoundIds.length, AudioManager.STREAM_MUSIC, 0);
    mSoundIds[0] = mSoundPool.load(this, R.raw.clock_tic, 1);
    mSoundIds[1] = mSoundPool.load(this, R.raw.cha_ching, 1);

    mClaims[0] = new Claim(this, R.id.rort1, R.id.rort1_name, R.id.rort1_bonus, R.id.rort1_days,
                           R.id.rort1_cash);
    mClaims[1] = new Claim(this, R.id.rort2, R.id.rort2_name, R.id.rort2_bonus, R.id.rort2_days,
                           R.id.rort2_cash);
    mClaims[2] = new Claim(this, R.id.rort3, R.id.rort3_name, R.id.rort3_bonus, R.id.rort3_days,
                           R.id.rort3_cash);
    mDaysLeftText = findViewById(R.id.days_until_election);
    mTotalCashText = findViewById(R.id.money_claimed);
    for (Claim claim : mClaims) {
      claim.getButton().setOnClickListener(this);
    }

    // This total must be computed before generateClaims runs, since the weighted pick depends on
    // it.
    mTotalChance = 0;
    for (Rort rort : mRorts) {
      mTotalChance += rort.getChance();
    }

    // A fresh start begins at 487 days and no cash and deals new cards; after a recreation, e.g. a
    // rotation, the saved values and cards are restored instead of re-rolled.
    if (savedInstanceState == null) {
      mDaysLeft = 487;
      mTotalCash = 0;
      generateClaims();
    } else {
      mState = savedInstanceState.getInt(TAG_STATE);
      mDaysLeft = savedInstanceState.getInt(TAG_DAYS_LEFT);
      mTotalCash = savedInstanceState.getInt(TAG_TOTAL_CASH);
      for (int i = 0; i < mClaims.length; ++i) {
        mClaims[i].restoreInstanceState(savedInstanceState, i);
      }
    }
    // If the restored count is already zero or less, this goes straight to the final score.
    showProgress();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // On first launch the intro's button calls startGame, so the game starts only after the dialog
    // is dismissed.
    if (!getPrefsFlag(FLAG_SEEN_INTRO)) {
      showIntro();
    } else {
      startGame();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resumes a countdown that onPause stopped, but only while playing; idle and finished games
    // stay still.
    if (mState == STATE_PLAYING) {
      startTimer();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    stopTimer();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Reconnection happens in startGame, while the game is idle or playing.
    if (mGoogleApiClient.isConnected()) {
      mGoogleApiClient.disconnect();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Each creation builds its own pool, so its native resources go with the activity.
    mSoundPool.release();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys here must match the ones read back in onCreate.
    outState.putInt(TAG_STATE, mState);
    outState.putInt(TAG_DAYS_LEFT, mDaysLeft);
    outState.putInt(TAG_TOTAL_CASH, mTotalCash);

    for (int i = 0; i < mClaims.length; ++i) {
      mClaims[i].saveInstanceState(outState, i);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Leaderboard results come back here too, but only sign-in results are acted on.
    if (requestCode == RC_SIGN_IN) {
      mSignInClicked = false;
      mResolvingConnectionFailure = false;
      if (resultCode == RESULT_OK) {
        mGoogleApiClient.connect();
      } else {
        showActivityResultError(requestCode, resultCode, R.string.sign_in_failed);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.game_menu, menu);
    MenuItem leaderboardButton = menu.findItem(R.id.leaderboard);
    // invalidateOptionsMenu is called whenever the connection changes, which rebuilds the menu so
    // the leaderboard item tracks the connection.
    leaderboardButton.setVisible(mGoogleApiClient.isConnected());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
    case R.id.leaderboard:
      if (mGoogleApiClient.isConnected()) {
        startActivityForResult(
            Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
                                                    getString(R.string.leaderboard_entitlements_received)),
            RC_LEADER_BOARD);
      }
      break;
    case R.id.help:
      // The countdown stops while the intro is shown; the dialog's button calls startGame, which
      // restarts it if the game is playing.
      showIntro();
      stopTimer();
      break;
    default:
      ret = super.onOptionsItemSelected(item);
      break;
    }
    return ret;
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    setSignOutVisible();
    invalidateOptionsMenu();
  }

  @Override
  public void onConnectionSuspended(int cause) {
    mGoogleApiClient.connect();
    invalidateOptionsMenu();
  }

  @Override
  public void onConnectionFailed(ConnectionResult cr) {
    // A resolution flow is already running, so another failure must not start a second one.
    if (mResolvingConnectionFailure) {
      return;
    }

    invalidateOptionsMenu();

    // Resolution starts only for the automatic first attempt or an explicit click; both flags are
    // reset, so a later failure just shows the sign-in bar.
    if (mSignInClicked || mAutoStartSignInFlow) {
      mAutoStartSignInFlow = false;
      mSignInClicked = false;
      mResolvingConnectionFailure =
          resolveConnectionFailure(cr, RC_SIGN_IN, getString(R.string.signin_other_error));
    }

    setSignInVisible();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.sign_in_button) {
      mSignInClicked = true;
      mGoogleApiClient.connect();
      // Later starts will connect automatically because of this flag.
      setPrefsFlag(FLAG_AUTO_LOGIN, true);
    } else if (v.getId() == R.id.sign_out_button) {
      mSignInClicked = false;
      // Signing out of Games before disconnecting needs the client still connected.
      Games.signOut(mGoogleApiClient);
      mGoogleApiClient.disconnect();

      setSignInVisible();
      setPrefsFlag(FLAG_AUTO_LOGIN, false);
      invalidateOptionsMenu();
    } else {
      for (Claim claim : mClaims) {
        // Compares view identity to find which card was tapped.
        if (v == claim.getButton()) {
          takeRort(claim);
        }
      }
    }
  }

  @SuppressLint("InflateParams")
  private void showIntro() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    LayoutInflater inflater = getLayoutInflater();

    builder.setView(inflater.inflate(R.layout.dialog_intro, null))
        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            startGame();
            setPrefsFlag(FLAG_SEEN_INTRO, true);
          }
        });
    // Create the AlertDialog object and show it
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void startGame() {
    // Idle: connect or offer sign-in. Playing: connect again if signed in, and resume the
    // countdown. Finished: nothing happens.
    if (mState == STATE_IDLE) {
      // Idle with auto-login on connects right away; otherwise only the sign-in bar is offered.
      if (getPrefsFlag(FLAG_AUTO_LOGIN)) {
        mGoogleApiClient.connect();
      } else {
        setSignInVisible();
      }
    } else if (mState == STATE_PLAYING) {
      if (getPrefsFlag(FLAG_AUTO_LOGIN)) {
        mGoogleApiClient.connect();
      }
      startTimer();
    }
  }

  /**
   * Missing flags read as false, so a first launch shows the intro and does not auto-connect.
   */
  private boolean getPrefsFlag(String f) {
    return mPrefs.getBoolean(f, false);
  }

  private void setPrefsFlag(String f, boolean b) {
    SharedPreferences.Editor editor = mPrefs.edit();
    editor.putBoolean(f, b);
    // apply writes asynchronously, so the flag is visible in mPrefs at once but may reach disk
    // later.
    editor.apply();
  }

  /**
   * Replaces the whole content view and reattaches the toolbar; it is used for both the game
   * layout and the final score layout.
   */
  private void setLayout(int layoutId) {
    setContentView(layoutId);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.app_name);
    setSupportActionBar(toolbar);
  }

  private void setSignInVisible() {
    View signInBar = findViewById(R.id.sign_in_bar);
    View signOutBar = findViewById(R.id.sign_out_bar);
    // findViewById returns null when the current layout lacks the view, so each bar is checked
    // before use.
    if (signInBar != null) {
      signInBar.setVisibility(View.VISIBLE);
    }
    if (signOutBar != null) {
      signOutBar.setVisibility(View.GONE);
    }
  }

  private void setSignOutVisible() {
    View signInBar = findViewById(R.id.sign_in_bar);
    View signOutBar = findViewById(R.id.sign_out_bar);
    if (signInBar != null) {
      signInBar.setVisibility(View.GONE);
    }
    if (signOutBar != null) {
      signOutBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Attempts to resolve a connection failure. This will usually be called when the first call to
   * <code>mGoogleApiClient.connect()</code> fails. To retry the connection, call
   * <code>mGoogleApiClient.connect()</code>.
   *
   * @param connectionResult
   *     The result returned from a failed connection attempt
   * @param requestCode
   *     The request code originally passed to startActivityForResult or startIntentSender
   * @param fallbackErrorMessage
   *     The fallback message to use if the <code>connectionResult</code> does not carry error
   *     details.
   * @return <code>true</code> if the resolution was started, <code>false</code> otherwise.
   */
  public boolean resolveConnectionFailure(ConnectionResult connectionResult, int requestCode,
                                          String fallbackErrorMessage) {
    // Stays false unless the resolution intent was actually launched; a false result lets
    // onConnectionFailed accept later failures.
    boolean startResolutionSuccess = false;

    // decide whether the error has a resolution we can use
    if (connectionResult.hasResolution()) {
      try {
        // supports error recovery
        connectionResult.startResolutionForResult(this, requestCode);
        startResolutionSuccess = true;
      }
      catch (IntentSender.SendIntentException e) {
        // try to reconnect
        mGoogleApiClient.connect();
      }
    } else {
      // cannot recover, but can show an error dialog to the user with details about the error
      int code = connectionResult.getErrorCode();
      // Play Services may not have a dialog for this error code, which is why a null result falls
      // back to a plain alert.
      Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this, requestCode);

      if (dialog == null) {
        // get fallback dialog
        dialog = buildAlertDialog(fallbackErrorMessage);
      }

      dialog.show();
    }
    return startResolutionSuccess;
  }

  /**
   * Shows an error dialog for a failed activity result.
   *
   * @param requestCode
   *     The integer request code originally supplied to startActivityForResult(), allowing
   *     you to identify who this result came from.
   * @param actResp
   *     The integer result code returned by the child activity through its setResult().
   * @param errorDescription
   *     The default Error Description.
   */
  public void showActivityResultError(int requestCode, int actResp, int errorDescription) {
    Dialog errorDialog;

    // Known Games result codes map to specific messages; any other code asks Play Services for a
    // dialog first.
    switch (actResp) {
      case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
        errorDialog = buildAlertDialog(getString(R.string.app_misconfigured));
        break;
      case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
        errorDialog = buildAlertDialog(getString(R.string.sign_in_failed));
        break;
      case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
        errorDialog = buildAlertDialog(getString(R.string.license_failed));
        break;
      default:
        // No meaningful Error to Show, use the default errorDescription
        int clientVer = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        errorDialog = GooglePlayServicesUtil.getErrorDialog(clientVer, this, requestCode, null);
        if (errorDialog == null) {
          // get fallback dialog
          errorDialog = buildAlertDialog(getString(errorDescription));
        }
        break;
    }

    errorDialog.show();
  }

  public Dialog buildAlertDialog(String message) {
    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
    dlgBuilder.setMessage(message);
    dlgBuilder.setNeutralButton(android.R.string.ok, null);
    return dlgBuilder.create();
  }

  private void generateClaims() {
    for (Claim claim : mClaims) {
      Rort r = getRandomRort();
      r.generate(claim);
    }
  }

  private Rort getRandomRort() {
    // Weighted pick: with six weights of 1 the total is 6; if i is 3, the first three rorts each
    // fail the check while i goes 3→2→1→0, and the fourth, with weight 1 > 0, is returned.
    int i = Utils.random.nextInt(mTotalChance);
    for (Rort r : mRorts) {
      if (r.getChance() > i) {
        return r;
      } else {
        i -= r.getChance();
      }
    }
    // Should not get here, but just in case.
    return mRorts[0];
  }

  private void takeRort(Claim claim) {
    // Slot 1 holds the cash sound loaded in onCreate.
    mSoundPool.play(mSoundIds[1], 1, 1, 1, 0, 1);
    mTotalCash += claim.getCash();
    // A long claim can push the count to zero or below, which makes showProgress end the game.
    mDaysLeft -= claim.getDays();

    // Taking the first claim is what starts the countdown from idle; later takes leave the running
    // timer alone.
    startTimer();
    showProgress();
    // New cards are dealt after every take, so each offer can be taken once.
    generateClaims();
  }

  private void startTimer() {
    // The guard keeps repeated calls from posting a second ticking runnable.
    if (mTimerRunnable == null) {
      mState = STATE_PLAYING;
      mTimerRunnable = new Runnable() {
        @Override
        public void run() {
          // One day passes per 500 ms tick, so 487 days run out in about 243.5 seconds if no
          // claims are taken.
          --mDaysLeft;
          mSoundPool.play(mSoundIds[0], 1, 1, 1, 0, 1);
          showProgress();

          // Rescheduling stops at zero; by then showProgress has already moved to the final score.
          if (mDaysLeft > 0) {
            mTimerHandler.postDelayed(this, 500);
          }
        }
      };
      mTimerHandler.postDelayed(mTimerRunnable, 500);
    }
  }

  private void stopTimer() {
    if (mTimerRunnable != null) {
      mTimerHandler.removeCallbacks(mTimerRunnable);
    }
    // Clearing the field lets the next startTimer build and post a fresh runnable.
    mTimerRunnable = null;
  }

  private TextView mTotalCashText;

  private void showProgress() {
    mDaysLeftText.setText(String.valueOf(mDaysLeft));
    mTotalCashText.setText(Utils.moneyFormat(mTotalCash));
    // The game ends here, both from timer ticks and from claims that overshoot.
    if (mDaysLeft <= 0) {
      showFinalScore();
    }
  }

  private void showFinalScore() {
    stopTimer();
    mState = STATE_FINISHED;
    if (mGoogleApiClient.isConnected()) {
      // The score is submitted only when connected, so a game finished while signed out is not
      // recorded.
      Games.Leaderboards.submitScore(mGoogleApiClient,
                                     getString(R.string.leaderboard_entitlements_received),
                                     mTotalCash);
    }

    setLayout(R.layout.final_score);

    // The total cash view is looked up again because the final score layout holds its own view
    // with this id.
    TextView moneyClaimed = findViewById(R.id.money_claimed);
    moneyClaimed.setText(Utils.moneyFormat(mTotalCash));
  }
}
