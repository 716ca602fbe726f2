package com.dormevex.utils;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dormevex.emu.R;

/**
 * Stand-in for the billing service (in-app purchase of "remove ads"): purchasing is off here.
 * The purchase menu entry is hidden, and any purchase request is answered as unpaid with a
 * message.
 */
public class PurchaseMan {
	public static boolean isPurchaseEnabled() {
		return false;
	}

	public static void preparePurchaseMenu(Activity activity, Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_purchase);
		if (item != null) {
			item.setVisible(isPurchaseEnabled());
		}
	}

	public static void showPurchaseMessage(Activity activity) {
		Toast.makeText(activity, R.string.msg_purchase_unavailable, Toast.LENGTH_LONG).show();
	}

	public static void startPurchase(Activity activity) {
		showPurchaseMessage(activity);
	}
}
