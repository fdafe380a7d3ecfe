/*
 * Holds the app-wide random source and formats whole amounts as dollar strings with locale
 * grouping.
 */
package au.lantezo.travelentitlements;

import java.text.NumberFormat;
import java.util.Random;

public class Utils {
  private static NumberFormat formatter = NumberFormat.getIntegerInstance();

  public static Random random = new Random();

  public static String moneyFormat(int cash) {
    // With comma grouping, 1234567 becomes "$1,234,567".
    return "$" + formatter.format(cash);
  }
}
