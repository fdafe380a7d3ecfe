/*
 * Binds one claim card's button and four text views, and keeps the shown title, bonus, day count
 * and cash in fields so they can be read back and saved. The activity fills a card through the
 * setters, usually by way of Rort.generate. It saves and restores each card under keys suffixed
 * with the card's index, so several cards can share one Bundle.
 */
package au.lantezo.travelentitlements;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Claim {
  /**
   * The card index is appended to each prefix, e.g. "title-0" or "cash-2", so the three cards
   * never overwrite each other's entries in the shared Bundle.
   */
  private static final String TAG_TITLE = "title-";
  private static final String TAG_BONUS = "bonus-";
  private static final String TAG_DAYS = "days-";
  private static final String TAG_CASH = "cash-";

  private final View mButton;
  private String mTitle;
  private final TextView mTitleText;
  private String mBonus;
  private final TextView mBonusText;
  private int mDays;
  private final TextView mDaysText;
  private int mCash;
  private final TextView mCashText;

  /**
   * The views are looked up in the activity's current content view, so setContentView must already
   * have run.
   */
  public Claim(Activity act, int buttonId, int titleId, int bonusId, int daysId, int cashId) {
    mButton = act.findViewById(buttonId);
    mTitleText = act.findViewById(titleId);
    mBonusText = act.findViewById(bonusId);
    mDaysText = act.findViewById(daysId);
    mCashText = act.findViewById(cashId);
  }

  public void setTitle(String str) {
    mTitle = str;
    mTitleText.setText(str);
  }

  public void setBonus(String str) {
    mBonus = str;
    mBonusText.setText(str);
  }

  public void setDays(int days) {
    mDays = days;
    // Only exactly one day gets the singular, so 0 shows "0 days" and 2 shows "2 days".
    if (mDays == 1) {
      mDaysText.setText("1 day");
    } else {
      mDaysText.setText(mDays + " days");
    }
  }

  public void setCash(int cash) {
    mCash = cash;
    mCashText.setText(Utils.moneyFormat(mCash));
  }

  public int getCash() { return mCash; }

  public View getButton() { return mButton; }

  public int getDays() { return mDays; }

  /**
   * The index i must be the same one later passed to restoreInstanceState for this card.
   */
  public void saveInstanceState(Bundle state, int i) {
    state.putString(TAG_TITLE + i, mTitle);
    state.putString(TAG_BONUS + i, mBonus);
    state.putInt(TAG_DAYS + i, mDays);
    state.putInt(TAG_CASH + i, mCash);
  }

  /**
   * Goes through the setters rather than the fields so the text views are refreshed along with the
   * stored values.
   */
  public void restoreInstanceState(Bundle state, int i) {
    setTitle(state.getString(TAG_TITLE + i));
    setBonus(state.getString(TAG_BONUS + i));
    setDays(state.getInt(TAG_DAYS + i));
    setCash(state.getInt(TAG_CASH + i));
  }
}
