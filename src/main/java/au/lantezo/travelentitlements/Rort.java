/*
 * Holds a fixed table of claim types, each with a selection weight and random ranges, and fills a
 * Claim with a title, an optional bonus, a day count and a cash value. The cash is the bonus
 * multiplier times the days times the daily cost, each drawn from a Range.
 */
package au.lantezo.travelentitlements;

public class Rort {
  private final String mName;
  private final String mBonus;
  /**
   * A weight counted against the sum of all weights in ClaimActivity.getRandomRort.
   */
  private final int mChance;
  /**
   * A bonus applies with probability 1 in mBonusChance; it is only read when mBonus is non-null.
   */
  private final int mBonusChance;
  private final Range mBonusMulRange;
  private final Range mDaysRange;
  private final Range mDayCostRange;

  public Rort(int chance, String name, String bonus, int bonusChance, Range bonusMulRange,
              Range daysRange, Range dayCostRange) {
    mChance = chance;
    mName = name;
    mBonus = bonus;
    mBonusChance = bonusChance;
    mBonusMulRange = bonusMulRange;
    mDaysRange = daysRange;
    mDayCostRange = dayCostRange;
  }

  public int getChance() { return mChance; }

  public void generate(Claim claim) {
    claim.setTitle(mName);
    int mul = 1;
    // Short-circuiting skips nextInt when mBonus is null, so entries like the wedding with
    // bonusChance 0 never reach nextInt(0), which would throw.
    if ((mBonus != null) && (Utils.random.nextInt(mBonusChance) == 0)) {
      claim.setBonus(mBonus);
      mul = mBonusMulRange.generate();
    } else {
      claim.setBonus("");
    }

    int days;
    // A null day range makes the claim a single day.
    if (mDaysRange == null) {
      days = 1;
    } else {
      days = mDaysRange.generate();
    }
    claim.setDays(days);
    int dayCost = mDayCostRange.generate();
    // Example: a limousine ride without bonus has mul 1 and days 1, and a cost draw of 10×100
    // gives 1000; with a bonus multiplier of 3 it becomes 3000.
    claim.setCash(mul * days * dayCost);
  }

  /**
   * An inclusive integer range from low to high, scaled by a multiplier after drawing.
   */
  public static class Range {
    private final int mLow;
    private final int mHigh;
    private final int mMultiplier;

    public Range(int low, int high) {
      this(low, high, 1);
    }

    public Range(int low, int high, int multiplier) {
      mLow = low;
      mHigh = high;
      mMultiplier = multiplier;
    }

    public int generate() {
      // Example: Range(3, 7, 80) draws nextInt(5), giving 0..4, adds 3 for 3..7, then scales to
      // 240..560 in steps of 80; high below low gives nextInt a non-positive bound, which throws.
      return (Utils.random.nextInt(mHigh - mLow + 1) + mLow) * mMultiplier;
    }
  }

  /**
   * Builds a new array on each call; every weight is 1, so each type has a 1 in 6 chance.
   */
  public static Rort[] getAllRorts() {
    return new Rort[]{
        new Rort(1, "Helicopter flight to fundraiser", "Personal friend owns the helicopter business",
                 5, new Range(5, 10), null, new Range(3, 7, 80)),
        new Rort(1, "First class flight", "To inspect one of you investment properties", 3,
                 new Range(2, 3), null, new Range(3, 6, 450)),
        new Rort(1, "Overseas trip", "Attend interview for plum job", 5, new Range(3, 6),
                 new Range(5, 21), new Range(25, 45, 50)),
        new Rort(1, "Attend wedding of a friend", null, 0, null, new Range(1, 3),
                 new Range(10, 30, 10)),
        new Rort(1, "Away from home allowance", "Stay in property owned by spouse", 4,
                 new Range(1, 3), new Range(1, 6), new Range(25, 45, 10)),
        new Rort(1, "Limousine ride", "Visit the opera", 4, new Range(1, 3), null,
                 new Range(5, 15, 100)),
    };
  }
}
