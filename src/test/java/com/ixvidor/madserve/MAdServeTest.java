package com.ixvidor.madserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adsdk.sdk.banner.AdView;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Each job of MAdServe, called as Unity calls it, with UnityPlayer.currentActivity set. */
@RunWith(RobolectricTestRunner.class)
public class MAdServeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects everything printed, including the line the UnityPlayer stub writes for each
	 * UnitySendMessage.
	 */
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	private PrintStream stdout;
	private Activity activity;
	private MAdServe plugin;
	private String ad;
	private String noAd;

	@Before
	public void setUp() throws Exception {
		stdout = System.out;
		System.setOut(new PrintStream(unity, true));
		// Clears the static _instance through reflection so that no plugin created in an earlier
		// test, with that test's activity, is reused.
		Field instance = MAdServe.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		plugin = MAdServe.instance();
		// The first file has a body and loads; the empty file makes Ad.load return null, which the
		// SDK stub reports as noAdFound.
		ad = adFile("<a href='https://example.com'>ad</a>");
		noAd = adFile("");
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private String adFile(String body) throws Exception {
		File file = folder.newFile();
		Files.writeString(file.toPath(), body);
		return file.toURI().toString();
	}

	private int heard(String method) {
		String needle = "UnitySendMessage: AdServeAndroidManager." + method + "(";
		// Counts occurrences: splitting with limit -1 keeps trailing empty pieces, so a needle
		// found twice yields three pieces and the count 2. Pattern.quote keeps the dot and
		// parenthesis literal.
		return unity.toString().split(Pattern.quote(needle), -1).length - 1;
	}

	private static void idle() {
		// Runs only tasks due now; the banner refresh, posted 30 seconds ahead, waits for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T find(Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	/**
	 * Searches depth-first, parent before children, and returns the first match or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private AdView banner(int type, int alignment) {
		plugin.setPublisherId("pub-1", ad);
		plugin.createBanner(type, alignment);
		idle();
		return find(AdView.class);
	}

	@Test
	public void bannerBeforeSetPublisherIdIsRefused() {
		plugin.createBanner(0, 0);
		idle();

		assertNull(find(AdView.class));
		assertTrue(ShadowLog.getLogsForTag("AdPlugin").stream().anyMatch(
				log -> log.msg.equals("You cannot request a banner without first calling init!")));
	}

	@Test
	public void bannerLoadsAndUnityHearsIt() {
		AdView view = banner(0, 5);

		assertNotNull(view);
		assertEquals(1, heard("adLoadSucceeded"));
		// At Robolectric's default mdpi density one dp is one pixel, so the dp sizes given to the
		// AdView show up unchanged.
		assertEquals(320, view.getWidth());
		assertEquals(50, view.getHeight());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
				((RelativeLayout) view.getParent()).getGravity());
	}

	@Test
	public void bannerWithNoAdTellsUnity() {
		plugin.setPublisherId("pub-1", noAd);
		plugin.createBanner(0, 0);
		idle();

		assertEquals(1, heard("noAdFound"));
		assertEquals(0, heard("adLoadSucceeded"));
	}

	@Test
	public void bannerSizeAndAlignmentFollowTypeAndAlignment() {
		AdView leaderboard = banner(2, 0);
		assertEquals(728, leaderboard.getMeasuredWidth());
		assertEquals(90, leaderboard.getMeasuredHeight());
		assertEquals(Gravity.TOP | Gravity.LEFT, ((RelativeLayout) leaderboard.getParent()).getGravity());

		// Type 7 is not one of the sizes above and is expected to fall back to 320 by 50. Building
		// it must also remove the previous banner.
		AdView other = banner(7, 3);
		assertNull(leaderboard.getParent());
		assertEquals(320, other.getMeasuredWidth());
		assertEquals(50, other.getMeasuredHeight());
		assertEquals(Gravity.CENTER, ((RelativeLayout) other.getParent()).getGravity());
	}

	@Test
	public void mediumRectangleShowsBackdropOnLoadAndSkipClosesIt() {
		plugin.setPublisherId("pub-1", ad);
		plugin.createBanner(1, 3);
		// The only ImageView is the skip button; it exists before the ad loads, inside a backdrop
		// that stays hidden.
		FrameLayout backdrop = (FrameLayout) find(ImageView.class).getParent();
		assertEquals(View.GONE, backdrop.getVisibility());

		// The AdView posts its ad request when attached, so the ad, and with it the backdrop,
		// appear only after idle.
		idle();
		AdView view = find(AdView.class);
		assertEquals(300, view.getWidth());
		assertEquals(250, view.getHeight());
		assertEquals(View.VISIBLE, backdrop.getVisibility());
		ImageView skip = find(ImageView.class);
		assertNotNull(skip.getDrawable());

		skip.performClick();
		assertNull(backdrop.getParent());
		assertNull(find(AdView.class));
		assertEquals(1, heard("adClosed"));
	}

	@Test
	public void clickOnMediumRectangleRemovesItAndTellsUnity() {
		AdView view = banner(1, 3);
		// The stub WebFrame's click listener reports adClicked; the plugin is then expected to
		// remove both banner and backdrop.
		view.performClick();

		assertNull(find(AdView.class));
		assertNull(find(ImageView.class));
		assertEquals(1, heard("adClicked"));
	}

	@Test
	public void hideShowAndDestroyBanner() {
		AdView view = banner(0, 0);

		plugin.hideBanner(true);
		assertEquals(View.GONE, view.getVisibility());
		plugin.hideBanner(false);
		assertEquals(View.VISIBLE, view.getVisibility());
		plugin.destroyBanner();
		assertNull(view.getParent());
		assertNull(find(AdView.class));
	}

	@Test
	public void hideRightAfterDestroyFromUnitysThreadIsHarmless() throws Exception {
		AdView view = banner(0, 0);

		// Calls from a thread other than the main one, as Unity makes them. idle then runs
		// whatever they posted, and the banner must stay detached.
		Thread unityThread = new Thread(() -> {
			plugin.destroyBanner();
			plugin.hideBanner(true);
		});
		unityThread.start();
		unityThread.join();
		idle();

		assertNull(view.getParent());
	}

	@Test
	public void refreshRebuildsTheBannerWithTheLastTypeAndAlignment() {
		AdView first = banner(2, 6);

		// Advances the clock past the refresh delay, so adRefereshed fires and the plugin builds a
		// new banner. The new banner's own request also runs within this window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdView.REFRESH_MILLIS));
		AdView second = find(AdView.class);

		assertNotSame(first, second);
		assertNull(first.getParent());
		assertEquals(728, second.getWidth());
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((RelativeLayout) second.getParent()).getGravity());
		assertEquals(2, heard("adLoadSucceeded"));
	}

	@Test
	public void interstitialLoadsShowsClicksAndCloses() {
		plugin.requestInterstital("int-1", ad);
		idle();
		assertEquals(1, heard("adLoadSucceeded"));

		plugin.displayInterstital();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(1, heard("adShown"));

		((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertEquals(1, heard("adClicked"));
		dialog.dismiss();
		// Dialog delivers its dismiss listener through a posted message, so adClosed is heard only
		// after idle.
		idle();
		assertEquals(1, heard("adClosed"));
	}

	@Test
	public void interstitialWithNoAdIsNotShown() {
		plugin.requestInterstital("int-1", noAd);
		idle();
		plugin.displayInterstital();
		idle();

		assertEquals(1, heard("noAdFound"));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, heard("adShown"));
	}

	@Test
	@Config(qualifiers = "xlarge-mdpi")
	public void tabletIsXlargeAtMdpi() {
		// Of the three configurations, only an xlarge screen at mdpi counts as a tablet; the
		// default phone configuration and xlarge at xxhdpi do not.
		assertTrue(plugin.isTabletDevice());
	}

	@Test
	@Config(qualifiers = "xlarge-xxhdpi")
	public void xlargeAtOtherDensityIsNoTablet() {
		assertFalse(plugin.isTabletDevice());
	}

	@Test
	public void phoneIsNoTablet() {
		assertFalse(plugin.isTabletDevice());
	}
}
