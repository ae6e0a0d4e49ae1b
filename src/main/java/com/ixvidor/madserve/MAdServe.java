/*
 * Bridges an ad SDK to a Unity game on Android: the game calls the singleton to place banners or
 * interstitials, and SDK events come back as messages to a Unity object. The singleton finds the
 * Unity player class by reflection once, then resolves the host activity and the message method
 * through it, or falls back to a static activity and logging. View work runs on the UI thread
 * through runOnUiThread. Banner state (views, the medium flag, last type and alignment) is shared
 * across calls, so a refresh can rebuild the last banner.
 */
package com.ixvidor.madserve;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.adsdk.sdk.video.WebFrame;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MAdServe implements AdListener {
	private static MAdServe _instance;
	
	/**
	 * Fallback host activity, used only when the Unity activity field cannot be found or read; it
	 * must be set by the host before any banner call in that case.
	 */
	public static Activity _activity;
	
	private static Class<?> _unityPlayerClass;
	private static Field _unityPlayerActivityField;
	private static Method _unitySendMessageMethod;
	
	private AdView _adView;
	private FrameLayout _backgroundLayout;
	private RelativeLayout _layout;
	private AdManager _interstitial;
	
	private String _adUnitId;
	private String _adRequestURL;
	/**
	 * True while the current banner is the 300x250 type; it decides whether clicks tear the banner
	 * down and whether a load reveals the backdrop.
	 */
	private boolean _medium = false;
	/**
	 * Type and alignment of the last built banner, which adRefereshed passes back to createBanner.
	 */
	private int lastType;
	private int lastAlignment;
	
	
	/**
	 * Lazily builds the single instance; the reflection lookup runs only on this first call, and
	 * each lookup failure is logged and leaves the later fields null rather than throwing.
	 */
	public static MAdServe instance() {
		if (_instance == null) {
			
			try {
				_unityPlayerClass = Class
						.forName("com.unity3d.player.UnityPlayer");
				_unityPlayerActivityField = _unityPlayerClass
						.getField("currentActivity");
				_unitySendMessageMethod = _unityPlayerClass
						.getMethod("UnitySendMessage",
								String.class, String.class, String.class);
			} catch (ClassNotFoundException e) {
				Log.i("AdPlugin", "could not find UnityPlayer class: "
						+ e.getMessage());
			} catch (NoSuchFieldException e) {
				Log.i("AdPlugin", "could not find currentActivity field: "
						+ e.getMessage());
			} catch (Exception e) {
				Log.i("AdPlugin",
						"unkown exception occurred locating getActivity(): "
								+ e.getMessage());
			}

			_instance = new MAdServe();
		}

		return _instance;
	}

	/**
	 * Reads the static currentActivity field; the argument to get is ignored for a static field,
	 * and any failure or a missing field falls back to _activity.
	 */
	private static Activity getActivity() {
		if (_unityPlayerActivityField != null) {
			try {
				return (Activity) _unityPlayerActivityField
						.get(_unityPlayerClass);
			} catch (Exception e) {
				Log.i("AdPlugin",
						"error getting currentActivity: " + e.getMessage());
			}
		}

		return _activity;
	}
	
	/**
	 * True only when the screen size class is XLARGE and densityDpi exactly matches one of four
	 * constants; for example an XLARGE screen at 160 dpi passes, while one at any other listed-out
	 * density returns false.
	 */
	public boolean isTabletDevice() {
		Activity activity = getActivity();
		   boolean device_large =  ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		    
		   if (device_large) {
		    DisplayMetrics metrics = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT 
		        || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH 
		        || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
		        || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH )
		    {
		        return true;
		    }
		   }

		   return false;

	}
	
	
	
	/**
	 * Invokes the static Unity method with a null receiver; failures are logged, and without the
	 * method the message is only logged, so events are never delivered outside Unity.
	 */
	private void UnitySendMessage(String gameObject, String methodName,
			String parameter) {
		if (_unitySendMessageMethod != null) {
			try {
				_unitySendMessageMethod.invoke(null, gameObject, methodName,
						parameter);
			} catch (IllegalArgumentException e) {
				Log.i("AdPlugin",
						"could not find UnitySendMessage method: "
								+ e.getMessage());
			} catch (IllegalAccessException e) {
				Log.i("AdPlugin",
						"could not find UnitySendMessage method: "
								+ e.getMessage());
			} catch (InvocationTargetException e) {
				Log.i("AdPlugin",
						"could not find UnitySendMessage method: "
								+ e.getMessage());
			}
		} else {
			Log.i("AdPlugin", "UnitySendMessage: " + gameObject + ", "
					+ methodName + ", " + parameter);
		}
	}

	/**
	 * Loads a drawable by resource name and treats its pixel size as dp, scaling to device pixels:
	 * a 40x40 bitmap at density 2.0 becomes 80x80. Returns null on a missing bitmap or any
	 * exception.
	 */
	private static Drawable buildDrawable(Context ctx, String name) {
		try {
			int resID = ctx.getResources().getIdentifier(name, "drawable",
					ctx.getPackageName());
			Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(),
					resID);
			if (bitmap != null) {
				DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				int nw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w,
						metrics);
				int nh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h,
						metrics);
				// Skips the copy at density 1.0, where the converted sizes equal the originals.
				if (nw != w || nh != h) {
					bitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, false);
				}
				return new BitmapDrawable(ctx.getResources(), bitmap);
			} else {
				// The resource id is appended right after the name with no separator.
				Log.i("AdPlugin", "buildDrawable Bitmap - Null! Resource name: " + name  + resID);
			}
		} catch (Exception e) {
	
		}

		return null;
	}
	
	
	/**
	 * Reuses the single RelativeLayout across banners; a reused layout is detached first so
	 * addContentView can attach it again without it already having a parent.
	 */
	private void prepLayout(int alignment) {
		// Prep the layout
		if (_layout == null) {
			_layout = new RelativeLayout(getActivity());

		} else {
			// The cast requires the layout's current parent to be a FrameLayout.
			FrameLayout parentView = (FrameLayout) _layout.getParent();
			if (parentView != null) {
				parentView.removeView(_layout);
			}
		}

		int gravity = Gravity.NO_GRAVITY;
		// Alignment 0-6 runs top row, centre, then bottom row; any other value leaves no gravity.
		switch (alignment) {
		case 0:
			gravity = Gravity.TOP | Gravity.LEFT;
			break;
		case 1:
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
		case 2:
			gravity = Gravity.TOP | Gravity.RIGHT;
			break;
		case 3:
			gravity = Gravity.CENTER;	
			break;
		case 4:
			gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case 5:
			gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
		case 6:
			gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		}
		Log.i("AdPlugin", "alignement set to: " + alignment);
		_layout.setGravity(gravity);

	}
	
	
	/**
	 * Must run before createBanner, which refuses to build anything while the unit id is null.
	 */
	public void setPublisherId(String publisherId, String requestURL) {
		_adUnitId = publisherId;
		_adRequestURL = requestURL;
		
		Log.i("AdPlugin", "setPublisherId: " + publisherId + " " + requestURL);
	}
	
	public void createBanner(final int type, final int alignment) {
		if (_adUnitId == null) {
			Log.i("AdPlugin",
					"You cannot request a banner without first calling init!");
		} else {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
						// Called on the UI thread, so destroyBanner's runnable runs at once and
						// the old views are cleared before new ones are built.
						if (_adView != null) {
							destroyBanner();
						}
						
						_medium = false;
	
						int bannerWidth = 320;
						int bannerHeight = 50;
						
						
						// Type 0 is 320x50, 1 is the 300x250 medium rectangle and 2 is 728x90; any
						// other value keeps the 320x50 defaults.
						switch (type) {
							case 0: {
								bannerWidth = 320;
								bannerHeight = 50;
								break;
							}	
							case 1: {
								_medium = true;
								bannerWidth = 300;
								bannerHeight = 250;
								break;	
							}
							case 2: {
								bannerWidth = 728;
								bannerHeight = 90;
								break;
							}
						}
						
						Log.i("AdPlugin", "Banner Size: " + bannerWidth + "x" + bannerHeight);
						  
						
						  

					
						// Medium rectangles get a full-screen backdrop with a skip button, shown once the ad loads
						if (_medium) {
	
							// The backdrop is kept across banners but emptied and detached by
							// destroyBanner, so it is refilled and re-added here each time.
							if (_backgroundLayout == null) {
								
								_backgroundLayout = new FrameLayout(getActivity());
							
							}
							
							int screenW = getActivity().getResources().getDisplayMetrics().widthPixels;
							int screenH = getActivity().getResources().getDisplayMetrics().heightPixels;
							
					
					
							WebFrame rootView = new WebFrame(getActivity(), true, true, false);
							rootView.setBackgroundColor(Color.BLACK);
							
							rootView.setEnableZoom(false);
					        WebView webView = rootView.getWebView();
					        webView.setFocusableInTouchMode(true);
					        
					        ImageView skipButton = new ImageView(getActivity());
					        
					        // The skip button is a square 10% of the shorter screen side:
					        // 1080x1920 pixels gives 108 pixels.
					        int size = (int)(Math.min(getActivity().getResources().getDisplayMetrics().widthPixels, getActivity().getResources().getDisplayMetrics().heightPixels) * 0.1);
					        
					        FrameLayout.LayoutParams skipLayoutParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
							int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
							skipLayoutParams.topMargin = margin;
							skipLayoutParams.rightMargin = margin;
							
							skipButton.setAdjustViewBounds(false);
							
							Drawable image = buildDrawable(getActivity(), "skip");
							skipButton.setImageDrawable(image);
							skipButton.setVisibility(View.VISIBLE);
							skipButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Clearing the views first and then reporting adClosed with a
									// null ad tells Unity the banner was dismissed by the user.
									destroyBanner();
									
									adClosed(null, false);
									
								}
							});
					        
					      
							
							_backgroundLayout.addView(rootView, new FrameLayout.LayoutParams(screenW, screenH)); 
						
							_backgroundLayout.addView(skipButton, skipLayoutParams); 
						
							getActivity().addContentView(_backgroundLayout,
									new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
											FrameLayout.LayoutParams.MATCH_PARENT));
							
							// Added hidden; adLoadSucceeded makes it visible once the ad has
							// loaded.
							_backgroundLayout.setVisibility(ViewGroup.GONE);
							
								
						}
						
						// The banner reports its events to this object, the same listener the
						// interstitial uses.
						_adView = new AdView(getActivity(), _adRequestURL, _adUnitId, true, true);
						_adView.setWidth(bannerWidth);
						_adView.setHeight(bannerHeight);
		
						_adView.setAdListener(MAdServe.this);
		
						prepLayout(alignment);
		
						_layout.addView(_adView);
		
						getActivity().addContentView(_layout,
								new LinearLayout.LayoutParams(
										FrameLayout.LayoutParams.MATCH_PARENT,
										FrameLayout.LayoutParams.MATCH_PARENT));
						
						_layout.setVisibility(ViewGroup.VISIBLE);
						
						// Stored only after a successful build, so a refresh repeats the last
						// banner that was actually shown.
						lastType = type;
						lastAlignment = alignment;
				}
			});
		}
	}


	/**
	 * Does nothing when no banner exists. The backdrop is emptied and detached, but _layout stays
	 * attached and hidden until prepLayout detaches it for the next banner.
	 */
	public void destroyBanner() {
		if (_adView != null) {
			getActivity().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					
					if (_backgroundLayout != null) {
						_backgroundLayout.removeAllViews();
						_backgroundLayout.setVisibility(ViewGroup.GONE);
						
						ViewGroup parentView = (ViewGroup) _backgroundLayout.getParent();
						if (parentView != null) {
							parentView.removeView(_backgroundLayout);
						}
					}
					
					
					_layout.removeAllViews();
					_layout.setVisibility(ViewGroup.GONE);
	
					_adView = null;
				}
			});
		}
	}

	
	/**
	 * Toggles only the AdView itself; the layout and any medium backdrop keep their current
	 * visibility.
	 */
	public void hideBanner(final boolean shouldHide) {
		// Also a no-op without a banner, or once a destroy queued before it has run; the call is
		// not remembered for later banners.
		if (_adView != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_adView == null) {
						return;
					}
					if (shouldHide) {
						_adView.setVisibility(ViewGroup.GONE);
					} else {
						_adView.setVisibility(ViewGroup.VISIBLE);
					}
				}
			});
		}
	}
	
	/**
	 * The AdManager is built on the first call only, so later unit ids and URLs are ignored; each
	 * call still asks it for a new ad.
	 */
	public void requestInterstital(final String interstitialUnitId, final String requestURL) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_interstitial == null) {
					_interstitial = new AdManager(getActivity(), requestURL, interstitialUnitId, true);
					_interstitial.setListener(MAdServe.this);
				}
				_interstitial.requestAd();
			}
		});
	}


	/**
	 * Shows the interstitial only once its ad has loaded; otherwise the call silently does nothing
	 * and sends no event to Unity.
	 */
	public void displayInterstital() {
		if (_interstitial != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (_interstitial.isAdLoaded()) {
						_interstitial.showAd();
					}
				}
			});
		}
	}

	@Override
	public void adClicked() {
		Log.d("AdPlugin", "adView: adClicked");
		
		// Medium rectangles are removed on click, while the other banner types stay on screen.
		if (_medium) {
			destroyBanner();
		}
		
		// Every event goes to the AdServeAndroidManager object with an empty parameter; only the
		// method name differs.
		UnitySendMessage("AdServeAndroidManager", "adClicked", "");
	}

	
	
	@Override
	public void adClosed(Ad ad, boolean completed) {
		Log.d("AdPlugin", "adView: adClosed");
		UnitySendMessage("AdServeAndroidManager", "adClosed", "");
	
	}

	
	@Override
	public void adLoadSucceeded(Ad ad) {
		
		// Reveals the hidden medium backdrop with its skip button as soon as the ad content has
		// loaded.
		if (_medium) {
			_backgroundLayout.setVisibility(ViewGroup.VISIBLE);	
		}
		
		Log.d("AdPlugin", "adView: adLoadSucceeded");
		UnitySendMessage("AdServeAndroidManager", "adLoadSucceeded", "");	
	}

	
	
	@Override
	public void adShown(Ad ad, boolean succeeded) {
		Log.d("AdPlugin", "adView: adShown");
		UnitySendMessage("AdServeAndroidManager", "adShown", "");
	}

	
	@Override
	public void noAdFound() {
		Log.d("AdPlugin", "adView: noAdFound");
		UnitySendMessage("AdServeAndroidManager", "noAdFound", "");
	
	}
	
	@Override
	public void adRefereshed() {
		Log.d("AdPlugin", "adView: adRefereshed");	
		destroyBanner();
		createBanner(lastType, lastAlignment);
		
	}
}
