/*
 * Opens the store page of a package through a market: URI, such as the paid version's page from
 * the buy prompt.
 */
package com.fendaren.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class osGUI {
	public static void OpenMarketPage(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}
}
