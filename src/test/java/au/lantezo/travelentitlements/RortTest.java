package au.lantezo.travelentitlements;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The offer rules, through the three offers that a fresh start rolls. */
@RunWith(RobolectricTestRunner.class)
public class RortTest {
  /** Answers each nextInt with the next value, after checking that it was asked the given bound. */
  private static Random script(final int... boundsAndValues) {
    return new Random() {
      private int mNext;

      @Override
      public int nextInt(int bound) {
        assertEquals(boundsAndValues[mNext], bound);
        mNext += 2;
        return boundsAndValues[mNext - 1];
      }
    };
  }

  @Test
  public void offersFollowPickBonusDaysAndCostRules() {
    Utils.random = script(
        // weighted pick 4 of 6: the fifth kind; bonus hit (1 in 4), x3; 6 days; 45 * 10 a day
        6, 4, 4, 0, 3, 2, 6, 5, 21, 20,
        // pick 3: no bonus to draw; 1 day; 10 * 10 a day
        6, 3, 3, 0, 21, 0,
        // pick 0: bonus missed (1 of 5); no days range, so 1 day; 7 * 80 a day
        6, 0, 5, 1, 5, 4);
    ClaimActivityTest.seenIntro();
    ClaimActivity activity = Robolectric.buildActivity(ClaimActivity.class).setup().get();

    int[] ids = {R.id.rort1_name, R.id.rort1_bonus, R.id.rort1_days, R.id.rort1_cash,
                 R.id.rort2_name, R.id.rort2_bonus, R.id.rort2_days, R.id.rort2_cash,
                 R.id.rort3_name, R.id.rort3_bonus, R.id.rort3_days, R.id.rort3_cash};
    String[] expected = {
        "Away from home allowance", "Stay in property owned by spouse", "6 days", "$8,100",
        "Attend wedding of a friend", "", "1 day", "$100",
        "Helicopter flight to fundraiser", "", "1 day", "$560"};
    for (int i = 0; i < ids.length; ++i) {
      assertEquals(expected[i], ClaimActivityTest.text(activity, ids[i]));
    }
  }
}
