// Stand-in for the ad SDK (not served by any registry): a FrameLayout holding one WebView.
package com.adsdk.sdk.video;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;

public class WebFrame extends FrameLayout {
	private final WebView webView;

	/** The SDK's three flags are taken and not used by this stand-in. */
	public WebFrame(Context context, boolean flag1, boolean flag2, boolean flag3) {
		super(context);
		webView = new WebView(context);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public WebView getWebView() {
		return webView;
	}

	public void setEnableZoom(boolean enable) {
		webView.getSettings().setSupportZoom(enable);
		webView.getSettings().setBuiltInZoomControls(enable);
	}

	/** Shows the ad in the WebView; a click on it then reports adClicked. */
	public void showAd(Ad ad, String baseURL, final AdListener listener) {
		webView.loadDataWithBaseURL(baseURL, ad.getHtml(), "text/html", "UTF-8", null);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.adClicked();
			}
		});
	}

	/** With a click listener set, the frame takes the touches, so a tap on the ad is a click. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return hasOnClickListeners();
	}
}
