/*
 * Ad hooks with empty bodies: the static checks all return false, and every other method,
 * including the constructor and the lifecycle calls, does nothing. Callers can keep their ad calls
 * in place, but no ad is ever created, loaded or shown.
 */
package com.dormevex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AdUtils {
  public static void init(Context context) {
  }

  public static boolean isRestrictionEnabled(Context context) {
    return false;
  }

  /**
   * Takes the activity and two resource ids but stores none of them.
   */
  public AdUtils(Activity activity, int rid_frame, int rid_adview_banner) {
  }

  public void onDestroy(boolean finish) {
  }

  public void onPause() {
  }

  public void onResume() {
  }

  public static boolean isAdConsentRequired() {
    return false;
  }

  public static void showAdConsentForm(
      Activity activity,
      DialogInterface.OnDismissListener dismissListener) {
  }

  public static void addAdFrame(Activity activity, int rid_frame) {
  }

  public void setShowAdOnResume(boolean showAdOnResume) {
  }

  public void loadInterstitialAd() {
  }

  public void showInterstitialAd(boolean cancelable) {
  }

  public void destroyNativeAdContent(View contentView) {
  }

  public void resetBannerAd() {
  }

}
