// Stand-in for the ad SDK (not served by any registry): the listener that MAdServe implements.
package com.adsdk.sdk;

/**
 * The SDK's callbacks, called on the UI thread.
 */
public interface AdListener {
	void adClicked();

	void adClosed(Ad ad, boolean completed);

	void adLoadSucceeded(Ad ad);

	void adShown(Ad ad, boolean succeeded);

	void noAdFound();

	void adRefereshed();
}
