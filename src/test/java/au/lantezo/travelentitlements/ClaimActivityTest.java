/*
 * Robolectric tests drive ClaimActivity through its screen: the rolled offers, the day countdown,
 * the intro dialog, the sign-in and sign-out bars, the leaderboard menu item and its handling of
 * failed connections. Each test builds the activity with start(), which also runs tasks already
 * posted to the main looper. pass() then moves the paused looper clock forward, so the countdown's
 * 500 ms ticks can be counted exactly. Shared preferences persist between two start() calls in one
 * test, and tests use that to check what a later launch remembers.
 */
package au.lantezo.travelentitlements;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClaimActivityTest {
  @Before
  public void seedOffers() {
    // A fixed seed makes the offers each test rolls repeatable, so exact text and cash assertions
    // hold from run to run.
    Utils.random = new Random(7);
    // With no frame delay, Choreographer frames run as the looper idles and take none of the
    // simulated time that pass() hands to the countdown.
    ShadowChoreographer.setFrameDelay(Duration.ZERO);
  }

  static void seenIntro() {
    // commit() writes synchronously, so the next activity built reads the flag and skips the intro
    // dialog. Tests that leave it unset see the intro, as the intro test shows.
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putBoolean("seen-intro", true).commit();
  }

  private static ActivityController<ClaimActivity> start() {
    ActivityController<ClaimActivity> controller =
        Robolectric.buildActivity(ClaimActivity.class).setup();
    // setup() runs create, start and resume. pass(0) then runs anything those posted without
    // moving the clock, such as the stub client's onConnected callback.
    pass(0);
    return controller;
  }

  private static void pass(long millis) {
    // idleFor advances the looper clock by millis and runs every task due by then, so 1500 ms
    // fires exactly three 500 ms ticks.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static String text(Activity activity, int id) {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  private static int days(Activity activity) {
    // Throws once the game is over, because findViewById then returns null for this view (see the
    // final-score test).
    return Integer.parseInt(text(activity, R.id.days_until_election));
  }

  /** The texts of the three offers, each followed by '|'. */
  private static String offers(Activity activity) {
    StringBuilder all = new StringBuilder();
    // innerText gathers the row's visible texts, so each entry reads like "Name 6 days $8,100".
    for (int row : new int[]{R.id.rort1, R.id.rort2, R.id.rort3}) {
      all.append(shadowOf((View)activity.findViewById(row)).innerText()).append('|');
    }
    return all.toString();
  }

  /** Taps the first offer and returns the days and cash it showed. */
  private static int[] takeFirst(Activity activity) {
    // Read before the click, because the click rolls new offers. For example, "6 days" gives 6 and
    // "$8,100" gives 8100.
    int[] taken = {Integer.parseInt(text(activity, R.id.rort1_days).split(" ")[0]),
                   Integer.parseInt(text(activity, R.id.rort1_cash).replaceAll("[$,]", ""))};
    activity.findViewById(R.id.rort1).performClick();
    return taken;
  }

  private static void pressGotIt() {
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    // Dismissing the dialog may post work, such as resuming the countdown, which pass(0) lets run.
    pass(0);
  }

  private static String dialogMessage() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Guards against reading the message of an older, already dismissed dialog.
    assertTrue(dialog.isShowing());
    return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
  }

  private static boolean visible(Activity activity, int id) {
    // Sign-in changes arrive through a callback the stub client posts, so the looper is drained
    // before visibility is read.
    pass(0);
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private static boolean leaderboardShown(Activity activity) {
    // Drained for the same reason as in visible(), so the menu reflects the latest connection
    // state.
    pass(0);
    return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.leaderboard)
        .isVisible();
  }

  private static ConnectionResult resolvable(Activity activity) {
    // A non-null PendingIntent makes hasResolution() true. FLAG_IMMUTABLE is needed to create a
    // PendingIntent on recent Android versions.
    return new ConnectionResult(4, PendingIntent.getActivity(activity, 0, new Intent(),
                                                             PendingIntent.FLAG_IMMUTABLE));
  }

  @Test
  public void startShowsToolbarOffersDaysAndCash() {
    seenIntro();
    ClaimActivity activity = start().get();
    assertEquals(activity.getString(R.string.app_name),
                 ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
    assertTrue(offers(activity),
               offers(activity).matches("([A-Z][^|]* (1 day|\\d+ days) \\$[\\d,]+\\|){3}"));
    assertEquals(487, days(activity));
    assertEquals("$0", text(activity, R.id.money_claimed));
  }

  @Test
  public void introShowsUntilGotItAndAgainFromHelpWhileTheCountdownWaits() {
    ClaimActivity first = start().get();
    Dialog intro = ShadowDialog.getLatestDialog();
    assertTrue(shadowOf(intro.getWindow().getDecorView()).innerText()
                   .contains(first.getString(R.string.intro)));
    pressGotIt();
    assertFalse(intro.isShowing());

    // The second launch shows no new intro, because Got it stored the flag; the latest dialog is
    // still the first one.
    ClaimActivity later = start().get();
    assertSame(intro, ShadowDialog.getLatestDialog());
    // The first claim starts the countdown; before it, no days pass.
    takeFirst(later);
    int daysLeft = days(later);
    assertTrue(shadowOf(later).clickMenuItem(R.id.help));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // While the help dialog is open, 2000 ms pass without a tick.
    pass(2000);
    assertEquals(daysLeft, days(later));
    pressGotIt();
    pass(500);
    // After Got it, one 500 ms tick takes one day.
    assertEquals(daysLeft - 1, days(later));
  }

  @Test
  public void takingAnOfferAddsItsCashSpendsItsDaysAndRollsNewOffers() {
    seenIntro();
    ClaimActivity activity = start().get();
    String before = offers(activity);
    int[] taken = takeFirst(activity);
    // A claim spends its days at once, apart from the timed ticks.
    assertEquals(487 - taken[0], days(activity));
    assertEquals(Utils.moneyFormat(taken[1]), text(activity, R.id.money_claimed));
    assertNotEquals(before, offers(activity));
  }

  @Test
  public void countdownTakesADayEvery500msAndStopsWhilePaused() {
    seenIntro();
    ActivityController<ClaimActivity> controller = start();
    ClaimActivity activity = controller.get();
    pass(2000);
    // With no claim yet, 2000 ms take no day.
    assertEquals(487, days(activity));
    takeFirst(activity);
    takeFirst(activity);
    int daysLeft = days(activity);
    pass(1500);
    // 1500 ms make three ticks of 500 ms.
    assertEquals(daysLeft - 3, days(activity));
    controller.pause();
    pass(2000);
    // While the activity is paused, no ticks fire.
    assertEquals(daysLeft - 3, days(activity));
    controller.resume();
    pass(500);
    // After resume, the tick interval starts again, so 500 ms take exactly one day.
    assertEquals(daysLeft - 4, days(activity));
  }

  @Test
  public void claimPastTheLastDayShowsTheFinalScore() {
    seenIntro();
    ClaimActivity activity = start().get();
    int[] first = takeFirst(activity);
    // With a first offer of d days, 487 − d days remain. Then 486 − d ticks leave 1: for d = 6,
    // 481 left and 480 ticks leave 1.
    pass(500L * (486 - first[0]));
    assertEquals(1, days(activity));
    // Any offer costs at least one day, so this claim passes the last day and ends the game.
    int[] last = takeFirst(activity);
    assertNull(activity.findViewById(R.id.days_until_election));
    assertEquals(activity.getString(R.string.app_name),
                 ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
    // The final total is both claims' cash.
    assertEquals(Utils.moneyFormat(first[1] + last[1]), text(activity, R.id.money_claimed));
  }

  @Test
  public void rotationKeepsStateDaysCashAndOffers() {
    seenIntro();
    ActivityController<ClaimActivity> controller = start();
    takeFirst(controller.get());
    String offers = offers(controller.get());
    int daysLeft = days(controller.get());
    String cash = text(controller.get(), R.id.money_claimed);
    // recreate() destroys and rebuilds the activity. The rebuilt one must show the same offers,
    // days and cash and keep counting down.
    controller.recreate();
    ClaimActivity activity = controller.get();
    assertEquals(offers, offers(activity));
    assertEquals(daysLeft, days(activity));
    assertEquals(cash, text(activity, R.id.money_claimed));
    pass(500);
    assertEquals(daysLeft - 1, days(activity));
  }

  @Test
  public void signInShowsSignOutBarAndLeaderboardAndLaterStartsConnect() {
    seenIntro();
    ClaimActivity activity = start().get();
    assertTrue(visible(activity, R.id.sign_in_bar));
    assertFalse(leaderboardShown(activity));
    // The stub connect() signs in only on its posted callback, which visible() drains.
    activity.findViewById(R.id.sign_in_button).performClick();
    assertTrue(visible(activity, R.id.sign_out_bar));
    assertFalse(visible(activity, R.id.sign_in_bar));
    assertTrue(leaderboardShown(activity));

    // A later launch connects by itself once the player has signed in.
    ClaimActivity later = start().get();
    assertTrue(visible(later, R.id.sign_out_bar));
    assertTrue(leaderboardShown(later));
  }

  @Test
  public void signOutShowsSignInBarHidesLeaderboardAndStopsAutoSignIn() {
    seenIntro();
    ClaimActivity activity = start().get();
    activity.findViewById(R.id.sign_in_button).performClick();
    activity.findViewById(R.id.sign_out_button).performClick();
    assertTrue(visible(activity, R.id.sign_in_bar));
    assertFalse(visible(activity, R.id.sign_out_bar));
    assertFalse(leaderboardShown(activity));

    // After an explicit sign-out, a later launch stays signed out.
    ClaimActivity later = start().get();
    assertTrue(visible(later, R.id.sign_in_bar));
    assertFalse(leaderboardShown(later));
  }

  @Test
  public void leaderboardOpensWhileSignedInWithTheFinalScore() {
    seenIntro();
    ActivityController<ClaimActivity> controller = start();
    ClaimActivity activity = controller.get();
    shadowOf(activity).clickMenuItem(R.id.leaderboard);
    // While signed out, the leaderboard item starts nothing.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    activity.findViewById(R.id.sign_in_button).performClick();
    int[] taken = takeFirst(activity);
    pass(0);
    // Sent to the background mid-game and back: signed in again for the final score.
    controller.pause().stop().restart().start().resume();
    // 487 ticks run the countdown past any remaining days and end the game.
    pass(500L * 487);
    assertEquals(Utils.moneyFormat(taken[1]), text(activity, R.id.money_claimed));

    shadowOf(activity).clickMenuItem(R.id.leaderboard);
    ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(8001, opened.requestCode);
    assertEquals(activity.getString(R.string.leaderboard_entitlements_received),
                 opened.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
    assertTrue(((List<?>)opened.intent.getSerializableExtra(Games.Leaderboards.EXTRA_SCORES))
                   .contains((long)taken[1]));
  }

  @Test
  public void failureResolutionStartsOnceByItselfThenOnlyAfterAClick() {
    seenIntro();
    ClaimActivity activity = start().get();
    // The first failure that has a resolution starts it without a click, under request code 9001.
    activity.onConnectionFailed(resolvable(activity));
    ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
    assertEquals(9001, request.requestCode);
    // While that resolution is under way, not even a click starts another.
    activity.findViewById(R.id.sign_in_button).performClick();
    activity.onConnectionFailed(resolvable(activity));
    // The same request object means no new resolution started.
    assertSame(request, shadowOf(activity).getLastIntentSenderRequest());

    activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
    activity.onConnectionFailed(resolvable(activity));
    // A cancelled resolution stops automatic retries: the next failure starts nothing.
    assertSame(request, shadowOf(activity).getLastIntentSenderRequest());

    activity.findViewById(R.id.sign_in_button).performClick();
    activity.onConnectionFailed(resolvable(activity));
    // A click re-arms resolution, so the next failure starts a new one.
    assertNotEquals(request, shadowOf(activity).getLastIntentSenderRequest());
  }

  @Test
  public void failureWithoutResolutionShowsFallbackAndUnsentResolutionReconnects() {
    seenIntro();
    ClaimActivity activity = start().get();
    // With no resolution, the activity falls back to its own dialog with this message.
    activity.onConnectionFailed(new ConnectionResult(4, null));
    assertEquals(activity.getString(R.string.signin_other_error), dialogMessage());

    ClaimActivity other = start().get();
    // When sending the resolution throws, the activity connects again, and the stub connect()
    // signs in.
    shadowOf(other).setThrowIntentSenderException(true);
    other.onConnectionFailed(resolvable(other));
    assertTrue(visible(other, R.id.sign_out_bar));
  }

  @Test
  public void signInResultsShowTheirMessageAndOkOrSuspensionReconnects() {
    seenIntro();
    ClaimActivity activity = start().get();
    // Each sign-in result code maps to its own message, and a cancel reuses the sign-in-failed
    // text.
    int[][] codeAndMessage = {
        {GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, R.string.sign_in_failed},
        {GamesActivityResultCodes.RESULT_LICENSE_FAILED, R.string.license_failed},
        {GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, R.string.app_misconfigured},
        {Activity.RESULT_CANCELED, R.string.sign_in_failed}};
    for (int[] result : codeAndMessage) {
      activity.onActivityResult(9001, result[0], null);
      assertEquals(activity.getString(result[1]), dialogMessage());
    }
    // RESULT_OK connects again, which signs the player in.
    activity.onActivityResult(9001, Activity.RESULT_OK, null);
    assertTrue(visible(activity, R.id.sign_out_bar));

    activity.findViewById(R.id.sign_out_button).performClick();
    // A suspended connection reconnects even right after a sign-out.
    activity.onConnectionSuspended(1);
    assertTrue(visible(activity, R.id.sign_out_bar));
  }
}
