// Stand-in for the ad SDK (not served by any registry): the banner view.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.util.TypedValue;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.video.WebFrame;

/**
 * Once on screen it requests its ad from requestURL and shows it; while on screen it reports
 * adRefereshed every 30 seconds.
 */
public class AdView extends WebFrame {
	public static final long REFRESH_MILLIS = 30000;

	private final String requestURL;
	private int width;
	private int height;
	private AdListener listener;

	private final Runnable request = new Runnable() {
		@Override
		public void run() {
			requestAd();
		}
	};

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			postDelayed(this, REFRESH_MILLIS);
			listener.adRefereshed();
		}
	};

	public AdView(Context context, String requestURL, String publisherId, boolean flag1,
			boolean flag2) {
		super(context, false, false, false);
		this.requestURL = requestURL;
	}

	/** The width in dp. */
	public void setWidth(int width) {
		this.width = width;
		requestLayout();
	}

	/** The height in dp. */
	public void setHeight(int height) {
		this.height = height;
		requestLayout();
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(request);
		postDelayed(refresh, REFRESH_MILLIS);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(request);
		removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(exactly(width), exactly(height));
	}

	private int exactly(int dp) {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
		return MeasureSpec.makeMeasureSpec(px, MeasureSpec.EXACTLY);
	}

	private void requestAd() {
		Ad ad = Ad.load(requestURL);
		if (ad == null) {
			listener.noAdFound();
			return;
		}
		showAd(ad, requestURL, listener);
		listener.adLoadSucceeded(ad);
	}
}
