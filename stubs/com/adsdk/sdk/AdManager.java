// Stand-in for the ad SDK (not served by any registry): the interstitial.
package com.adsdk.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.adsdk.sdk.video.WebFrame;

public class AdManager {
	private final Context context;
	private final String requestURL;
	private AdListener listener;
	private Ad ad;

	public AdManager(Context context, String requestURL, String publisherId, boolean flag) {
		this.context = context;
		this.requestURL = requestURL;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		ad = Ad.load(requestURL);
		if (ad == null) {
			listener.noAdFound();
		} else {
			listener.adLoadSucceeded(ad);
		}
	}

	public boolean isAdLoaded() {
		return ad != null;
	}

	/** Shows the ad over the whole screen; back or dismiss closes it. */
	public void showAd() {
		final Ad shown = ad;
		WebFrame frame = new WebFrame(context, false, false, false);
		frame.showAd(shown, requestURL, listener);
		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(frame);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				listener.adClosed(shown, true);
			}
		});
		dialog.show();
		listener.adShown(shown, true);
	}
}
