/*
 * Ad preference accessors that keep no state: reading always returns false and writing does
 * nothing.
 */
package com.dormevex.ads;

import android.content.Context;

public class AdPreferences {

  public static boolean getAdsEnabled(Context context) {
    return false;
  }

  public static void setAdsEnabled(Context context, boolean enable) {
  }

}
