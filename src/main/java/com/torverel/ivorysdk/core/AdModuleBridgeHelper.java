/*
 * Wraps a subclass's ad network in wrapper objects for banners and interstitials, and passes their
 * events on to native code. The abstract Load, Reload, Show and Unload hooks create and drive
 * network-side references. The wrapper classes own those references, track each one's load state
 * and call the matching native On...Native method. A banner wrapper is itself a FrameLayout: it
 * keeps either one reference for the activity current at creation, or one per live activity whose
 * view it swaps in on resume. The protected final On... methods take an event for a reference and
 * walk the wrapper lists until one wrapper claims it. Banner pixel sizes and safe-area margins
 * depend on the density and display cutout that the private Initialize captures, so it should run
 * before any banner is created.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two instance lists are the routing tables for every event dispatcher at the end of the
 * class. _displayDensity, _removeAdsImage, _keepBannersInSafeArea and _displayCutout are shared
 * state read by the nested banner classes when they build and place their views.
 */
@SuppressWarnings("unused")
public abstract class AdModuleBridgeHelper
{
	/**
	 * Holds banners created through LoadBanner and LoadBannerWithFloor; only UnloadBanner removes
	 * one. A request for a name already in the list returns the existing entry, so each name
	 * appears at most once.
	 */
	private final ArrayList<BannerAdInstance> _bannerAdInstances = new ArrayList<>();
	/**
	 * Interstitial wrappers created through LoadInterstitial and LoadInterstitialWithFloor, unique
	 * by ad unit id for the same reason banners are unique by name.
	 */
	private final ArrayList<InterstitialAdInstance> _interstitialAdInstances = new ArrayList<>();
	private final ArrayList<FrameLayout> _bannerContainers = new ArrayList<>();
	
	/**
	 * Pixels per dp, taken from the display metrics in Initialize. Before that it stays 1.0, so a
	 * 50 dp banner would be laid out 50 px tall.
	 */
	protected float _displayDensity = 1.0f;
	/**
	 * Drawable resource name for the remove-ads button. LoadBanner assigns it just before creating
	 * each new banner, because the BannerAdInstance constructor reads it at that moment. Null or
	 * empty means the banner gets no button.
	 */
	protected String _removeAdsImage = null;
	/**
	 * Set from the config key keep_banners_in_safe_area or the debug checkbox. It only has an
	 * effect on API 28 and later, and only when a cutout was captured.
	 */
	private boolean _keepBannersInSafeArea = false;
	/**
	 * Captured once in Initialize and stays null if the window insets were not available then.
	 */
	private DisplayCutout _displayCutout = null;
	
	/**
	 * Network hooks implemented by subclasses. The wrappers key all their state on the returned
	 * reference and treat a null return as "no load started": they skip that activity or wait for
	 * a later resume.
	 */
	protected abstract BannerReference LoadBanner(@NonNull Activity activity, @NonNull String adUnitId, float width, float height, @Nullable String bidderName, @Nullable JSONObject bidderParamsJSON);
	/**
	 * Overload with a floor value. SingleBannerAdInstance calls it only when its _floor is zero or
	 * more.
	 */
	protected abstract BannerReference LoadBanner(@NonNull Activity activity, @NonNull String adUnitId, float width, float height, @Nullable String bidderName, @Nullable JSONObject bidderParamsJSON, float postBid);
	protected abstract Object LoadInterstitial(@NonNull Activity activity, @NonNull String adUnitId, @Nullable String bidderName, @Nullable JSONObject bidderParamsJSON);
	protected abstract Object LoadInterstitial(@NonNull Activity activity, @NonNull String adUnitId, @Nullable String bidderName, @Nullable JSONObject bidderParamsJSON, float floor);
	protected abstract Object LoadRewardedVideo(@NonNull String adUnitId);
	/**
	 * Reload hooks report whether a reload started. The banner wrappers move to Loading and notify
	 * native code only on true.
	 */
	protected abstract boolean ReloadBanner(@NonNull BannerReference banner);
	protected abstract boolean ReloadBannerWithFloor(@NonNull BannerReference banner, float floor);
	protected abstract boolean ReloadInterstitial(@NonNull Object reference);
	protected abstract boolean ReloadInterstitial(@NonNull Object reference, float floor);
	protected abstract boolean ReloadRewardedVideo(@NonNull Object reference);
	protected abstract void SetBannerAutoRefreshEnabled(@NonNull BannerReference bannerReference, boolean enabled);
	protected abstract boolean ShowBanner(@NonNull BannerReference banner);
	protected abstract boolean HideBanner(@NonNull BannerReference banner);
	protected abstract boolean ShowInterstitial(@NonNull Object reference);
	protected abstract boolean ShowRewardedVideo(@NonNull Object reference);
	/**
	 * Called by the private Initialize(String) after density and cutout have been read from the
	 * same activity.
	 */
	protected abstract boolean Initialize(@NonNull Activity activity, @NonNull String json);
	protected abstract boolean IsInterstitialLoaded(@NonNull Object reference);
	protected abstract boolean IsRewardedVideoLoaded(@NonNull Object reference);
	protected abstract void UnloadBanner(@NonNull BannerReference reference);
	protected abstract void UnloadInterstitial(@NonNull Object reference);
	protected abstract void UnloadRewardedVideo(@NonNull Object reference);
	
	/**
	 * Factory for banner wrappers. Whatever it returns, the BannerAdInstance constructor reads
	 * _removeAdsImage and _displayDensity during this call, so both must already hold the intended
	 * values.
	 */
	protected abstract BannerAdInstance CreateBannerAdInstance(@NonNull String name, float width, float height, String[] adUnitIds, float[] adUnitWidths, float[] adUnitHeights, String[] bidderNames, String[] bidderParams);
	protected abstract BannerAdInstance CreateBannerAdInstanceWithFloor(@NonNull String name, float width, float height, String[] adUnitIds, float[] adUnitWidths, float[] adUnitHeights, String[] bidderNames, String[] bidderParams, float floor);
	
	/**
	 * Shared base for interstitial wrappers. It holds the load parameters and a back-reference to
	 * the helper, so callbacks can reach the private native methods. Each On...Reference callback
	 * returns true only when this wrapper owns the reference, which lets the dispatch loops stop
	 * at the owner.
	 */
	private abstract static class InterstitialAdInstance
	{
		/**
		 * ReadyToLoad is both the initial state and the state after the ad is hidden. Reload
		 * treats ReadyToLoad, LoadFailed and Expired as reloadable without force, and even a
		 * forced Reload is refused while Loading.
		 */
		protected enum State
		{
			ReadyToLoad,
			Loading,
			Loaded,
			LoadFailed,
			Expired,
			Showing
		}
		
		@NonNull
		protected final AdModuleBridgeHelper _adModuleBridgeHelper;
		protected final String _adUnitId;
		protected final String _bidderName;
		protected final JSONObject _bidderParamsJSON;
		/**
		 * A negative value means no floor. Zero or more selects the floor overloads of
		 * LoadInterstitial when a deferred load runs.
		 */
		protected float _floor = -1.0f;
		
		InterstitialAdInstance(@NonNull AdModuleBridgeHelper adModuleBridgeHelper, @NonNull String adUnitId, @Nullable String bidderName, @Nullable JSONObject bidderParamsJSON)
		{
			_adModuleBridgeHelper = adModuleBridgeHelper;
			_adUnitId = adUnitId;
			_bidderName = bidderName;
			_bidderParamsJSON = bidderParamsJSON;
		}
		
		abstract void Destroy();
		
		abstract boolean IsLoaded();
		
		abstract boolean Reload(boolean forceReload);
		
		abstract boolean Reload(boolean forceReload, float floor);
		
		abstract boolean Show();
		
		public abstract boolean OnInterstitialReferenceClicked(@NonNull Object reference);
		
		public abstract boolean OnInterstitialReferenceExpired(@NonNull Object reference);
		
		public abstract boolean OnInterstitialReferenceHidden(@NonNull Object reference);
		
		public abstract boolean OnInterstitialReferenceLoadFailed(@NonNull Object reference, @NonNull String message);
		
		public abstract boolean OnInterstitialReferenceLoaded(@NonNull Object reference, @NonNull String auctionResult);
		
		public abstract boolean OnInterstitialReferenceLoading(@NonNull Object reference);
		
		public abstract boolean OnInterstitialReferenceShown(@NonNull Object reference);
		
		public abstract boolean OnInterstitialReferenceWillHide(@NonNull Object reference);
		
		public abstract boolean OnInterstitialReferenceWillShow(@NonNull Object reference);
	}
	
	/**
	 * Owns at most one network reference, loaded against the activity that is current when the
	 * wrapper is built. If there is no usable activity, or the load returns null, it registers as
	 * a lifecycle listener and makes its load attempt on the next resume instead.
	 */
	private static class SingleInterstitialAdInstance extends InterstitialAdInstance implements PlatformHelper.IvoryActivityLifecycleListener
	{
		Object _interstitialReference = null;
		State _state = State.ReadyToLoad;
		
		SingleInterstitialAdInstance(@NonNull AdModuleBridgeHelper adModuleBridgeHelper, @NonNull String adUnitId, @Nullable String bidderName, @Nullable JSONObject bidderParamsJSON)
		{
			super(adModuleBridgeHelper, adUnitId, bidderName, bidderParamsJSON);
			PlatformHelper platformHelper = PlatformHelper.Instance;
			Activity activity = platformHelper.GetActivity();
			// A finishing activity is treated like no activity, so no ad is requested against a
			// window that is going away.
			if (activity == null || activity.isFinishing())
			{
				// Retry the load once an activity resumes
				platformHelper.AddIvoryActivityLifecycleListener(this);
				return;
			}
			_interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON);
			if (_interstitialReference == null)
			{
				// Retry the load once an activity resumes
				platformHelper.AddIvoryActivityLifecycleListener(this);
				return;
			}
			// State becomes Loading only after an immediate load succeeds. The deferred path in
			// OnActivityResumed does not set it; it waits for the network's Loading callback.
			_state = State.Loading;
		}
		
		@Override
		void
		Destroy()
		{
			// With no reference, the wrapper may still be registered for the deferred load, so it
			// unregisters instead of unloading. With a reference, the listener was either never
			// added or already removed in OnActivityResumed.
			_state = State.ReadyToLoad;
			if (_interstitialReference == null)
			{
				PlatformHelper.Instance.RemoveIvoryActivityLifecycleListener(this);
				return;
			}
			_adModuleBridgeHelper.UnloadInterstitial(_interstitialReference);
			_interstitialReference = null;
		}
		
		@Override
		boolean
		IsLoaded()
		{
			// Asks the network rather than trusting _state, so the answer reflects the network's
			// own view of the ad.
			return (_interstitialReference != null) && _adModuleBridgeHelper.IsInterstitialLoaded(_interstitialReference);
		}
		
		@Override
		public void OnActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
		{
		
		}
		
		@Override
		public void OnActivityStarted(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivityResumed(@NonNull Activity activity)
		{
			// Once a reference exists, later resumes are ignored.
			if (_interstitialReference != null)
			{
				return;
			}
			// The listener is removed before the load, whatever the load's result, so this path
			// makes one attempt per registration.
			activity.runOnUiThread(() -> PlatformHelper.Instance.RemoveIvoryActivityLifecycleListener(this));
			// Same floor rule as the constructors: a negative _floor uses the overload without a
			// floor.
			if (_floor >= 0.0f)
			{
				_interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON, _floor);
			}
			else
			{
				_interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON);
			}
		}
		
		@Override
		public void OnActivityPaused(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivityStopped(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
		{
		
		}
		
		@Override
		public void OnActivityDestroyed(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public boolean
		OnInterstitialReferenceClicked(@NonNull Object adReference)
		{
			// Identity comparison. An event for another wrapper's reference returns false, so the
			// dispatcher keeps looking. The same guard opens every callback below.
			if ((_interstitialReference == null) || (_interstitialReference != adReference))
			{
				return false;
			}
			_adModuleBridgeHelper.OnInterstitialClickedNative(this);
			return true;
		}
		
		@Override
		public boolean
		OnInterstitialReferenceExpired(@NonNull Object adReference)
		{
			if ((_interstitialReference == null) || (_interstitialReference != adReference))
			{
				return false;
			}
			// Expired makes the ad reloadable by a non-forced Reload.
			_state = InterstitialAdInstance.State.Expired;
			_adModuleBridgeHelper.OnInterstitialExpiredNative(this);
			return true;
		}
		
		@Override
		public boolean
		OnInterstitialReferenceHidden(@NonNull Object adReference)
		{
			if ((_interstitialReference == null) || (_interstitialReference != adReference))
			{
				return false;
			}
			// Returning to ReadyToLoad after the ad closes lets the next Reload(false) fetch a new
			// ad.
			_state = InterstitialAdInstance.State.ReadyToLoad;
			_adModuleBridgeHelper.OnInterstitialHiddenNative(this);
			return true;
		}
		
		@Override
		public boolean
		OnInterstitialReferenceLoadFailed(@NonNull Object adReference, @NonNull String message)
		{
			if ((_interstitialReference == null) || (_interstitialReference != adReference))
			{
				return false;
			}
			_state = InterstitialAdInstance.State.LoadFailed;
			_adModuleBridgeHelper.OnInterstitialLoadFailedNative(this, message);
			return true;
		}
		
		@Override
		public boolean
		OnInterstitialReferenceLoaded(@NonNull Object adReference, @NonNull String auctionResult)
		{
			if ((_interstitialReference == null) || (_interstitialReference != adReference))
			{
				return false;
			}
			_state = InterstitialAdInstance.State.Loaded;
			_adModuleBridgeHelper.OnInterstitialLoadedNative(this, auctionResult);
			return true;
		}
		
		@Override
		public boolean
		OnInterstitialReferenceLoading(@NonNull Object adReference)
		{
			if ((_interstitialReference == null) || (_interstitialReference != adReference))
			{
				return false;
			}
			_state = InterstitialAdInstance.State.Loading;
			_adModuleBridgeHelper.OnInterstitialLoadingNative(this);
			return true;
		}
		
		@Override
		public boolean
		OnInterstitialReferenceShown(@NonNull Object adReference)
		{
			if ((_interstitialReference == null) || (_interstitialReference != adReference))
			{
				return false;
			}
			// Shown leaves the state untouched, so it stays Showing from WillShow until Hidden.
			_adModuleBridgeHelper.OnInterstitialShownNative(this);
			return true;
		}
		
		@Override
		public boolean
		OnInterstitialReferenceWillHide(@NonNull Object adReference)
		{
			if ((_interstitialReference == null) || (_interstitialReference != adReference))
			{
				return false;
			}
			_adModuleBridgeHelper.OnInterstitialWillHideNative(this);
			return true;
		}
		
		@Override
		public boolean
		OnInterstitialReferenceWillShow(@NonNull Object adReference)
		{
			if ((_interstitialReference == null) || (_interstitialReference != adReference))
			{
				return false;
			}
			_state = InterstitialAdInstance.State.Showing;
			_adModuleBridgeHelper.OnInterstitialWillShowNative(this);
			return true;
		}
		
		@Override
		boolean
		Reload(boolean forceReload)
		{
			if (_interstitialReference == null)
			{
				return false;
			}
			// Example: after an ad closes, Hidden sets ReadyToLoad and Reload(false) reloads.
			// While Loaded, Reload(false) returns false but Reload(true) reloads. While Loading,
			// both return false.
			if ((forceReload && (_state != InterstitialAdInstance.State.Loading)) ||
				_state == InterstitialAdInstance.State.ReadyToLoad ||
				_state == InterstitialAdInstance.State.LoadFailed ||
				_state == InterstitialAdInstance.State.Expired)
			{
				// The state is not changed here; it follows the network's later Loading callback.
				return _adModuleBridgeHelper.ReloadInterstitial(_interstitialReference);
			}
			return false;
		}
		
		@Override
		boolean
		Show()
		{
			if (_interstitialReference == null)
			{
				return false;
			}
			// No state check: whether an ad can be shown is left to the network.
			return _adModuleBridgeHelper.ShowInterstitial(_interstitialReference);
		}
		
		@Override
		boolean
		Reload(boolean forceReload, float floor)
		{
			if (_interstitialReference == null)
			{
				return false;
			}
			// Same rules as Reload(boolean). The floor goes straight to the network and is not
			// stored in _floor.
			if ((forceReload && (_state != InterstitialAdInstance.State.Loading)) ||
				_state == InterstitialAdInstance.State.ReadyToLoad ||
				_state == InterstitialAdInstance.State.LoadFailed ||
				_state == InterstitialAdInstance.State.Expired)
			{
				return _adModuleBridgeHelper.ReloadInterstitial(_interstitialReference, floor);
			}
			return false;
		}
		
		SingleInterstitialAdInstance(@NonNull AdModuleBridgeHelper adModuleBridgeHelper, @NonNull String adUnitId, @Nullable String bidderName, @Nullable JSONObject bidderParamsJSON, float floor)
		{
			super(adModuleBridgeHelper, adUnitId, bidderName, bidderParamsJSON);
			// _floor is set before the activity check, so a deferred load on resume also uses the
			// floor.
			_floor = floor;
			PlatformHelper platformHelper = PlatformHelper.Instance;
			Activity activity = platformHelper.GetActivity();
			if (activity == null || activity.isFinishing())
			{
				// Retry the load once an activity resumes
				platformHelper.AddIvoryActivityLifecycleListener(this);
				return;
			}
			_interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON, _floor);
			if (_interstitialReference == null)
			{
				// Retry the load once an activity resumes
				platformHelper.AddIvoryActivityLifecycleListener(this);
				return;
			}
			_state = State.Loading;
		}
	}
	
	/**
	 * Keeps one network reference per live activity, mapped to that activity and its last known
	 * state. Only events whose reference belongs to _focusedActivity (the last resumed one) reach
	 * native code. When focus moves, the new activity's stored state is sent to native code, so
	 * the caller sees that activity's ad status.
	 */
	private static
	final class ActivityInterstitialAdInstance extends InterstitialAdInstance implements PlatformHelper.IvoryActivityLifecycleListener
	{
		/**
		 * Pairs a reference with the activity it was loaded for. The activity never changes; the
		 * state is updated by every state-changing callback.
		 */
		private static
		final class InterstitialReferenceInfo
		{
			final Activity activity;
			State state;
			
			InterstitialReferenceInfo(Activity activity, State state)
			{
				this.activity = activity;
				this.state = state;
			}
		}
		
		private Activity _focusedActivity = null;
		private final HashMap<Object, InterstitialReferenceInfo> _interstitialReferences = new HashMap<>();
		
		ActivityInterstitialAdInstance(@NonNull AdModuleBridgeHelper adModuleBridgeHelper, @NonNull String adUnitId, @Nullable String bidderName, @Nullable JSONObject bidderParamsJSON)
		{
			super(adModuleBridgeHelper, adUnitId, bidderName, bidderParamsJSON);
			PlatformHelper platformHelper = PlatformHelper.Instance;
			// The current activity is focused from the start, so events for its reference are
			// forwarded immediately.
			_focusedActivity = platformHelper.GetActivity();
			ArrayList<Activity> activities = platformHelper.GetActivities();
			for (Activity activity : activities)
			{
				// Finishing activities get no reference; a reference whose load returns null is
				// simply not tracked.
				if (activity.isFinishing())
				{
					continue;
				}
				Object interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON);
				if (interstitialReference == null)
				{
					continue;
				}
				_interstitialReferences.put(
					interstitialReference,
					new InterstitialReferenceInfo(activity, State.Loading)
				);
			}
			// Registered even when no reference was created, so activities created or resumed
			// later still get their own load.
			PlatformHelper.Instance.AddIvoryActivityLifecycleListener(this);
		}
		
		@Override
		void Destroy()
		{
			// Each reference is unloaded before the map is cleared, and the listener is removed
			// last so no lifecycle event adds new references afterwards.
			for (Object interstitialReference : _interstitialReferences.keySet())
			{
				_adModuleBridgeHelper.UnloadInterstitial(interstitialReference);
			}
			_interstitialReferences.clear();
			PlatformHelper.Instance.RemoveIvoryActivityLifecycleListener(this);
		}
		
		@Override
		boolean IsLoaded()
		{
			// Only the focused activity's reference counts. The loop returns at the first match;
			// the existence checks in OnActivityCreated and OnActivityResumed keep at most one
			// reference per activity.
			if (_focusedActivity == null || _focusedActivity.isFinishing())
			{
				return false;
			}
			for (Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
			{
				InterstitialReferenceInfo info = entry.getValue();
				if (_focusedActivity.equals(info.activity))
				{
					return _adModuleBridgeHelper.IsInterstitialLoaded(entry.getKey());
				}
			}
			return false;
		}
		
		@Override
		public void OnActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
		{
			// The first activity created becomes focused only when nothing is focused yet.
			if (_focusedActivity == null)
			{
				_focusedActivity = activity;
			}
			
			// If exists, return
			for (Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
			{
				InterstitialReferenceInfo info = entry.getValue();
				if (activity.equals(info.activity))
				{
					return;
				}
			}
			
			// A new activity gets its own load. Native code hears about Loading only if that
			// activity is the focused one.
			Object interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON);
			if (interstitialReference == null)
			{
				return;
			}
			_interstitialReferences.put(
				interstitialReference,
				new InterstitialReferenceInfo(activity, State.Loading)
			);
			if (activity.equals(_focusedActivity))
			{
				_adModuleBridgeHelper.OnInterstitialLoadingNative(this);
			}
		}
		
		@Override
		public void OnActivityStarted(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivityResumed(@NonNull Activity activity)
		{
			// Resuming the already focused activity does nothing, so its state is not sent to
			// native code twice.
			if (activity.equals(_focusedActivity))
			{
				return;
			}
			_focusedActivity = activity;
			for (Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
			{
				InterstitialReferenceInfo info = entry.getValue();
				if (!activity.equals(info.activity))
				{
					continue;
				}
				// Sends the stored state to native code. Loaded sends an empty auction result and
				// LoadFailed sends a fixed message, because the original values are not kept.
				switch (info.state)
				{
				case ReadyToLoad:
					_adModuleBridgeHelper.OnInterstitialHiddenNative(this);
					break;
				case Loading:
					_adModuleBridgeHelper.OnInterstitialLoadingNative(this);
					break;
				case Loaded:
					_adModuleBridgeHelper.OnInterstitialLoadedNative(this, "");
					break;
				case LoadFailed:
					_adModuleBridgeHelper.OnInterstitialLoadFailedNative(this, "Has failed to load in background");
					break;
				case Expired:
					_adModuleBridgeHelper.OnInterstitialExpiredNative(this);
					break;
				case Showing:
					_adModuleBridgeHelper.OnInterstitialWillShowNative(this);
					break;
				}
				// At most one reference per activity, so the first match ends the method.
				return;
			}
			
			// Load
			Object interstitialReference = _adModuleBridgeHelper.LoadInterstitial(activity, _adUnitId, _bidderName, _bidderParamsJSON);
			if (interstitialReference == null)
			{
				return;
			}
			_interstitialReferences.put(
				interstitialReference,
				new InterstitialReferenceInfo(activity, State.Loading)
			);
			_adModuleBridgeHelper.OnInterstitialLoadingNative(this);
		}
		
		@Override
		public void OnActivityPaused(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivityStopped(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
		{
		
		}
		
		@Override
		public void OnActivityDestroyed(@NonNull Activity activity)
		{
			// An entry is removed from the map inside the for-each loop, and the method returns
			// immediately after, so the iterator is never advanced past the change.
			for (Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
			{
				InterstitialReferenceInfo info = entry.getValue();
				if (!activity.equals(info.activity))
				{
					continue;
				}
				Object interstitialReference = entry.getKey();
				_interstitialReferences.remove(interstitialReference);
				_adModuleBridgeHelper.UnloadInterstitial(interstitialReference);
				return;
			}
			// Reached only when the destroyed activity owned no reference.
			if (activity.equals(_focusedActivity))
			{
				_focusedActivity = null;
			}
		}
		
		@Override
		public boolean OnInterstitialReferenceClicked(@NonNull Object reference)
		{
			// Unknown references return false. A known reference returns true even when its
			// activity is not focused and nothing is forwarded, so dispatch still stops at the
			// owner.
			if (!_interstitialReferences.containsKey(reference))
			{
				return false;
			}
			InterstitialReferenceInfo info = _interstitialReferences.get(reference);
			if (info != null && info.activity.equals(_focusedActivity))
			{
				_adModuleBridgeHelper.OnInterstitialClickedNative(this);
			}
			return true;
		}
		
		@Override
		public boolean OnInterstitialReferenceExpired(@NonNull Object reference)
		{
			if (!_interstitialReferences.containsKey(reference))
			{
				return false;
			}
			InterstitialReferenceInfo info = _interstitialReferences.get(reference);
			if (info != null)
			{
				// The state is recorded whatever the focus is, so a later focus switch can send it
				// to native code.
				info.state = State.Expired;
				if (info.activity.equals(_focusedActivity))
				{
					_adModuleBridgeHelper.OnInterstitialExpiredNative(this);
				}
			}
			return true;
		}
		
		@Override
		public boolean OnInterstitialReferenceHidden(@NonNull Object reference)
		{
			if (!_interstitialReferences.containsKey(reference))
			{
				return false;
			}
			InterstitialReferenceInfo info = _interstitialReferences.get(reference);
			if (info != null)
			{
				info.state = State.ReadyToLoad;
				if (info.activity.equals(_focusedActivity))
				{
					_adModuleBridgeHelper.OnInterstitialHiddenNative(this);
				}
			}
			return true;
		}
		
		@Override
		public boolean OnInterstitialReferenceLoadFailed(@NonNull Object reference, @NonNull String message)
		{
			if (!_interstitialReferences.containsKey(reference))
			{
				return false;
			}
			InterstitialReferenceInfo info = _interstitialReferences.get(reference);
			if (info != null)
			{
				info.state = State.LoadFailed;
				if (info.activity.equals(_focusedActivity))
				{
					_adModuleBridgeHelper.OnInterstitialLoadFailedNative(this, message);
				}
			}
			return true;
		}
		
		@Override
		public boolean OnInterstitialReferenceLoaded(@NonNull Object reference, @NonNull String auctionResult)
		{
			if (!_interstitialReferences.containsKey(reference))
			{
				return false;
			}
			InterstitialReferenceInfo info = _interstitialReferences.get(reference);
			if (info != null)
			{
				info.state = State.Loaded;
				if (info.activity.equals(_focusedActivity))
				{
					_adModuleBridgeHelper.OnInterstitialLoadedNative(this, auctionResult);
				}
			}
			return true;
		}
		
		@Override
		public boolean OnInterstitialReferenceLoading(@NonNull Object reference)
		{
			if (!_interstitialReferences.containsKey(reference))
			{
				return false;
			}
			InterstitialReferenceInfo info = _interstitialReferences.get(reference);
			if (info != null)
			{
				info.state = State.Loading;
				if (info.activity.equals(_focusedActivity))
				{
					_adModuleBridgeHelper.OnInterstitialLoadingNative(this);
				}
			}
			return true;
		}
		
		@Override
		public boolean OnInterstitialReferenceShown(@NonNull Object reference)
		{
			if (!_interstitialReferences.containsKey(reference))
			{
				return false;
			}
			InterstitialReferenceInfo info = _interstitialReferences.get(reference);
			if (info != null && info.activity.equals(_focusedActivity))
			{
				_adModuleBridgeHelper.OnInterstitialShownNative(this);
			}
			return true;
		}
		
		@Override
		public boolean OnInterstitialReferenceWillHide(@NonNull Object reference)
		{
			if (!_interstitialReferences.containsKey(reference))
			{
				return false;
			}
			InterstitialReferenceInfo info = _interstitialReferences.get(reference);
			if (info != null && info.activity.equals(_focusedActivity))
			{
				_adModuleBridgeHelper.OnInterstitialWillHideNative(this);
			}
			return true;
		}
		
		@Override
		public boolean OnInterstitialReferenceWillShow(@NonNull Object reference)
		{
			if (!_interstitialReferences.containsKey(reference))
			{
				return false;
			}
			InterstitialReferenceInfo info = _interstitialReferences.get(reference);
			if (info != null)
			{
				info.state = State.Showing;
				if (info.activity.equals(_focusedActivity))
				{
					_adModuleBridgeHelper.OnInterstitialWillShowNative(this);
				}
			}
			return true;
		}
		
		@Override
		boolean Reload(boolean forceReload)
		{
			boolean reload = false;
			// Every activity's reference is checked with the per-state rules of the single
			// variant. The result is true if any network reload started. Example: forced, with one
			// activity Loaded and one Loading, only the first reloads and the method returns true
			// if that reload started.
			for (Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
			{
				InterstitialReferenceInfo info = entry.getValue();
				if ((forceReload && (info.state != State.Loading)) ||
					info.state == State.ReadyToLoad ||
					info.state == State.LoadFailed ||
					info.state == State.Expired)
				{
					reload |= _adModuleBridgeHelper.ReloadInterstitial(entry.getKey());
				}
			}
			return reload;
		}
		
		@Override
		boolean Show()
		{
			// Shows only the focused activity's ad. The network has to show it in the window the
			// reference was loaded for.
			if (_focusedActivity == null || _focusedActivity.isFinishing())
			{
				return false;
			}
			for (Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
			{
				InterstitialReferenceInfo info = entry.getValue();
				if (_focusedActivity.equals(info.activity))
				{
					return _adModuleBridgeHelper.ShowInterstitial(entry.getKey());
				}
			}
			return false;
		}
		
		@Override
		boolean Reload(boolean forceReload, float floor)
		{
			boolean reload = false;
			for (Map.Entry<Object, InterstitialReferenceInfo> entry : _interstitialReferences.entrySet())
			{
				InterstitialReferenceInfo info = entry.getValue();
				if ((forceReload && (info.state != State.Loading)) ||
					info.state == State.ReadyToLoad ||
					info.state == State.LoadFailed ||
					info.state == State.Expired)
				{
					// Same selection as Reload(boolean), with the floor passed to each reload.
					reload |= _adModuleBridgeHelper.ReloadInterstitial(entry.getKey(), floor);
				}
			}
			return reload;
		}
	}
	
	/**
	 * A FrameLayout that hosts the network banner view or views plus an optional remove-ads
	 * button. It can place itself in an activity's content view at a position computed by native
	 * code. It registers for lifecycle events in its constructor and unregisters in Destroy.
	 * Subclasses decide how many network references exist and how lifecycle events move their
	 * views.
	 */
	public static abstract
	class BannerAdInstance extends FrameLayout implements PlatformHelper.IvoryActivityLifecycleListener
	{
		protected enum LoadState
		{
			Loading,
			Loaded,
			LoadFailed
		}
		
		/**
		 * A negative value means no floor. Only SingleBannerAdInstance sets it, through its floor
		 * constructor.
		 */
		protected float _floor = -1.0f;
		protected final AdModuleBridgeHelper _adModuleBridgeHelper;
		/**
		 * Read by the resume handlers, UpdateBannerLayout and UpdateOrientation to decide whether
		 * to re-run AttachToRootView.
		 */
		protected boolean _autoAttachToRootView = false;
		
		/**
		 * Load parameters for one configured ad unit. Loads always use the entry at
		 * _adUnitDataIndex.
		 */
		private static
		class AdUnitData
		{
			public String _adUnitId;
			public float _width;
			public float _height;
			public String _bidderName;
			public JSONObject _bidderParamsJSON;
			
			AdUnitData(@NonNull String adUnitId, float width, float height, @Nullable String bidderName, @Nullable JSONObject bidderParamsJSON)
			{
				_adUnitId = adUnitId;
				_width = width;
				_height = height;
				_bidderName = bidderName;
				_bidderParamsJSON = bidderParamsJSON;
			}
		}
		
		private String _name;
		private float _width;
		private float _height;
		/**
		 * GetCurrentAdUnitData reads the list at this index directly, so it must stay below the
		 * number of configured ad units.
		 */
		private int _adUnitDataIndex = 0;
		private ArrayList<AdUnitData> _adUnitDatas = new ArrayList<>();
		
		public BannerAdInstance(@NonNull AdModuleBridgeHelper adModuleBridgeHelper, @NonNull String name, float width, float height, String[] adUnitIds, float[] widths, float[] heights, String[] bidderNames, String[] bidderParams)
		{
			// Built on the Application context rather than on an activity.
			super(PlatformHelper.Instance.GetApplication());
			_adModuleBridgeHelper = adModuleBridgeHelper;
			_name = name;
			_width = width;
			_height = height;
			// The parallel arrays are read up to adUnitIds.length, so each must be at least that
			// long. A null or empty bidderParams entry leaves the JSON null, and a parse failure
			// is logged and also leaves it null.
			for (int i = 0; i < adUnitIds.length; i++)
			{
				JSONObject bidderParamsJSON = null;
				if (bidderParams[i] != null && !bidderParams[i].isEmpty())
				{
					try
					{
						bidderParamsJSON = JSONHelper.JsonStringToJson(bidderParams[i], false);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						Ivory_Java.AnalyticsHelper.LogException(e);
					}
				}
				_adUnitDatas.add(new AdUnitData(adUnitIds[i], widths[i], heights[i], bidderNames[i], bidderParamsJSON));
			}
			boolean containRemoveAds = _adModuleBridgeHelper._removeAdsImage != null && !_adModuleBridgeHelper._removeAdsImage.isEmpty();
			// A width of zero or less becomes -1 (MATCH_PARENT). Example at density 2.75 with a
			// remove-ads button: 320x50 dp gives bannerWidth 880, button 66, margin 11, a
			// container 957 px wide, and height 137 (137.5 truncated).
			final int bannerWidth = (_width > 0.0f) ? (int) (_width * adModuleBridgeHelper._displayDensity) : -1;
			final int bannerHeight = (int) (_height * adModuleBridgeHelper._displayDensity);
			final int removeBTNWidth = containRemoveAds ? (int) (24.0f * adModuleBridgeHelper._displayDensity) : 0;
			final int marginLeft = containRemoveAds ? (int) (4.0f * adModuleBridgeHelper._displayDensity) : 0;
			int bannerSizeX = bannerWidth;
			if (containRemoveAds)
			{
				// With a full-width banner, the container stays MATCH_PARENT and no room is added
				// for the button.
				if (_width > 0.0f)
				{
					bannerSizeX = bannerWidth + removeBTNWidth + marginLeft;
				}
			}
			setLayoutParams(new FrameLayout.LayoutParams(bannerSizeX, bannerHeight));
			if (containRemoveAds)
			{
				PlatformHelper platformHelper = PlatformHelper.Instance;
				// getIdentifier returns 0 when no drawable has that name, which leads to the
				// exception below.
				final int removeAdsImageId = platformHelper.GetApplication().getResources().getIdentifier(
					adModuleBridgeHelper._removeAdsImage,
					"drawable",
					platformHelper.GetApplication().getPackageName()
				);
				if (removeAdsImageId != 0)
				{
					ImageView btn = new ImageView(platformHelper.GetApplication());
					btn.setImageResource(removeAdsImageId);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(removeBTNWidth, removeBTNWidth);
					lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
					// The button sits right of the banner, after the margin. With a full-width
					// banner the margin is 0, so the button sits at the left edge on top of the
					// banner view.
					lp.leftMargin = _width > 0.0f ? bannerWidth + marginLeft : 0;
					btn.setLayoutParams(lp);
					btn.setContentDescription("Close banner");
					btn.setOnClickListener((view) ->
					{
						adModuleBridgeHelper.OnBannerRemoveAdsClicked(this);
					});
					addView(btn);
				}
				else
				{
					// Throwing from the constructor means the banner is never returned or added to
					// _bannerAdInstances.
					throw new RuntimeException("Remove ads image asset is missing: " + adModuleBridgeHelper._removeAdsImage);
				}
			}
			// Registration at the end of construction; Destroy is the only place that removes it.
			PlatformHelper.Instance.AddIvoryActivityLifecycleListener(this);
		}
		
		@Override
		public void OnActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
		{
		
		}
		
		@Override
		public void OnActivityStarted(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivityResumed(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivityPaused(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivityStopped(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
		{
		
		}
		
		@Override
		public void OnActivityDestroyed(@NonNull Activity activity)
		{
		
		}
		
		public abstract boolean Show();
		
		public abstract boolean Hide();
		
		public abstract boolean IsShown();
		
		abstract public boolean OnBannerViewLoaded(@NonNull BannerReference bannerAdReference, @NonNull String auctionResult);
		
		abstract public boolean OnBannerViewLoadFailed(@NonNull BannerReference bannerAdReference, @NonNull String message);
		
		abstract public boolean Reload(boolean forceReload);
		
		abstract public boolean ReloadWithFloor(float floor);
		
		abstract public void SetAutoRefreshEnabled(boolean enabled);
		
		abstract protected void CreateBannerReferences();
		
		abstract protected void DestroyBannerReferences();
		
		abstract protected boolean HandlesBannerReference(BannerReference bannerAdReference);
		
		/**
		 * Subclasses call this first in their own Destroy, before releasing references.
		 */
		public void Destroy()
		{
			PlatformHelper.Instance.RemoveIvoryActivityLifecycleListener(this);
		}
		
		abstract public boolean HasLoadFailed();
		
		abstract public boolean IsLoaded();
		
		abstract public boolean IsLoading();
		
		/*
		 * Attach banners to rootview
		 */
		
		public void AttachToRootView(@NonNull Activity activity)
		{
			// Reuses the current parent only if it is already this activity's content view.
			// Otherwise the banner is moved into that view.
			ViewGroup parent = (ViewGroup) getParent();
			if (parent == null)
			{
				parent = activity.getWindow().getDecorView().findViewById(android.R.id.content);
				parent.addView(this);
			}
			else
			{
				if (!parent.getContext().equals(activity) || parent.getId() != android.R.id.content)
				{
					((ViewGroup) getParent()).removeView(this);
					parent = activity.getWindow().getDecorView().findViewById(android.R.id.content);
					parent.addView(this);
				}
			}
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
			// Sizes are passed in dp. A MATCH_PARENT width (-1) is replaced by the parent's width.
			// Example at density 2: lp 640x100 in a 1080x1920 parent passes 320, 50, 540, 960. The
			// result is read as left at [0] and top at [1], in dp.
			float[] position = _adModuleBridgeHelper.BannerComputePosition(
				this,
				((lp.width > 0) ? lp.width : parent.getWidth()) / _adModuleBridgeHelper._displayDensity,
				lp.height / _adModuleBridgeHelper._displayDensity,
				parent.getWidth() / _adModuleBridgeHelper._displayDensity,
				parent.getHeight() / _adModuleBridgeHelper._displayDensity
			);
			// Converts dp back to px with truncation, for example 12.5 dp at density 2 gives 25
			// px.
			lp.leftMargin = (int) (position[0] * _adModuleBridgeHelper._displayDensity);
			lp.topMargin = (int) (position[1] * _adModuleBridgeHelper._displayDensity);
			
			// Keep the banner inside the safe area.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				// Applies only when enabled and a cutout was captured. The left and right clamps
				// run in order, so the right one wins when the banner is wider than the safe
				// width. Example: parent 1080, width 1000, left inset 100: max gives 100, then min
				// gives 80.
				if (_adModuleBridgeHelper._keepBannersInSafeArea && _adModuleBridgeHelper._displayCutout != null)
				{
					for (Rect rect : _adModuleBridgeHelper._displayCutout.getBoundingRects())
					{
						if (rect != null)
						{
							// Logs each cutout rectangle; the clamping below uses only the four
							// safe insets.
							PlatformHelper.Instance.LogInfoNative("Cutout area: " + rect.toString());
						}
					}
					lp.leftMargin = Math.max(lp.leftMargin, _adModuleBridgeHelper._displayCutout.getSafeInsetLeft());
					lp.leftMargin = Math.min(lp.leftMargin, parent.getWidth() - lp.width - _adModuleBridgeHelper._displayCutout.getSafeInsetRight());
					lp.topMargin = Math.max(lp.topMargin, _adModuleBridgeHelper._displayCutout.getSafeInsetTop());
					lp.topMargin = Math.min(lp.topMargin, parent.getHeight() - lp.height - _adModuleBridgeHelper._displayCutout.getSafeInsetBottom());
				}
			}
			// Setting the params again makes the new margins take effect.
			this.setLayoutParams(lp);
		}
		
		/**
		 * Only removes the banner from a content view. Any other parent is left as is.
		 */
		public void DetachFromRootView()
		{
			ViewGroup parent = (ViewGroup) this.getParent();
			if (parent != null && parent.getId() == android.R.id.content)
			{
				parent.removeView(this);
			}
		}
		
		public boolean GetAutoAttachToRootView()
		{
			return _autoAttachToRootView;
		}
		
		@NonNull
		protected AdUnitData GetCurrentAdUnitData()
		{
			// Throws IndexOutOfBoundsException when the banner was created with an empty adUnitIds
			// array.
			return _adUnitDatas.get(_adUnitDataIndex);
		}
		
		private void SetAdUnitIndex(int index)
		{
			_adUnitDataIndex = index;
		}
		
		public void SetAutoAttachToRootView(boolean enable)
		{
			_autoAttachToRootView = enable;
		}
	}
	
	/**
	 * Keeps one network reference per live activity, mapped to its load state. Only the focused
	 * activity's banner view is a child of this container, and only that activity's load events
	 * reach native code. Ownership is judged by comparing a banner view's context with the
	 * activity.
	 */
	protected static
	class ActivityBannerAdInstance extends BannerAdInstance
	{
		private Activity _focusedActivity = null;
		private HashMap<BannerReference, LoadState> _bannerReferences = new HashMap<>();
		
		public
		ActivityBannerAdInstance(
			@NonNull AdModuleBridgeHelper adModuleBridgeHelper, @NonNull String name, float width, float height,
			String[] adUnitIds, float[] widths, float[] heights, String[] bidderNames, String[] bidderParams)
		{
			super(adModuleBridgeHelper, name, width, height, adUnitIds, widths, heights, bidderNames, bidderParams);
			// Focus is set before CreateBannerReferences because it decides which activity's view
			// is added as a child.
			_focusedActivity = PlatformHelper.Instance.GetActivity();
			CreateBannerReferences();
		}
		
		@Override
		protected void CreateBannerReferences()
		{
			ArrayList<Activity> activities = PlatformHelper.Instance.GetActivities();
			for (Activity activity : activities)
			{
				if (activity.isFinishing())
				{
					continue;
				}
				BannerReference bannerAdReference = _adModuleBridgeHelper.LoadBanner(
					activity,
					this.GetCurrentAdUnitData()._adUnitId,
					this.GetCurrentAdUnitData()._width,
					this.GetCurrentAdUnitData()._height,
					this.GetCurrentAdUnitData()._bidderName,
					this.GetCurrentAdUnitData()._bidderParamsJSON
				);
				if (bannerAdReference == null)
				{
					continue;
				}
				// Other activities' banners are loaded and tracked, but their views join the
				// container only when that activity resumes.
				_bannerReferences.put(bannerAdReference, LoadState.Loading);
				if (activity.equals(_focusedActivity))
				{
					this.addView(bannerAdReference.GetBannerView());
				}
			}
		}
		
		public void Destroy()
		{
			super.Destroy();
			// Detaches the container from its parent, then releases the network references.
			ViewGroup parent = ((ViewGroup) this.getParent());
			if (parent != null)
			{
				parent.removeView(this);
			}
			DestroyBannerReferences();
		}
		
		@Override
		protected void DestroyBannerReferences()
		{
			// Views are removed from the container before their references are unloaded.
			this.removeAllViews();
			for (BannerReference bannerAdReference : _bannerReferences.keySet())
			{
				_adModuleBridgeHelper.UnloadBanner(bannerAdReference);
			}
			_bannerReferences.clear();
		}
		
		@Override
		protected boolean HandlesBannerReference(BannerReference bannerAdReference)
		{
			return _bannerReferences.containsKey(bannerAdReference);
		}
		
		public boolean HasLoadFailed()
		{
			// True if any activity's banner failed, even one that is not focused.
			for (LoadState loaded : _bannerReferences.values())
			{
				if (loaded == LoadState.LoadFailed)
				{
					return true;
				}
			}
			return false;
		}
		
		public boolean Hide()
		{
			// True only if every hide succeeded. With no references it returns true.
			boolean value = true;
			for (BannerReference bannerAdReference : _bannerReferences.keySet())
			{
				value &= _adModuleBridgeHelper.HideBanner(bannerAdReference);
			}
			return value;
		}
		
		public boolean IsLoaded()
		{
			// True only if every reference is Loaded. With no references it also returns true.
			for (LoadState loaded : _bannerReferences.values())
			{
				if (loaded != LoadState.Loaded)
				{
					return false;
				}
			}
			return true;
		}
		
		public boolean IsLoading()
		{
			for (LoadState loaded : _bannerReferences.values())
			{
				if (loaded == LoadState.Loading)
				{
					return true;
				}
			}
			return false;
		}
		
		/**
		 * True if any banner view is VISIBLE, via the helper's IsBannerShown(BannerReference).
		 */
		public boolean IsShown()
		{
			for (BannerReference reference : _bannerReferences.keySet())
			{
				if (_adModuleBridgeHelper.IsBannerShown(reference))
				{
					return true;
				}
			}
			return false;
		}
		
		public boolean Show()
		{
			// True if any show succeeded. With no references it returns false, unlike Hide.
			boolean value = false;
			for (BannerReference bannerAdReference : _bannerReferences.keySet())
			{
				value |= _adModuleBridgeHelper.ShowBanner(bannerAdReference);
			}
			return value;
		}
		
		@Override
		public void OnActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState)
		{
			if (_focusedActivity == null)
			{
				_focusedActivity = activity;
			}
			
			// If exists, return
			for (BannerReference reference : _bannerReferences.keySet())
			{
				Context c = reference.GetBannerView().getContext();
				if (activity.equals(c))
				{
					return;
				}
			}
			
			BannerReference bannerAdReference = _adModuleBridgeHelper.LoadBanner(
				activity,
				this.GetCurrentAdUnitData()._adUnitId,
				this.GetCurrentAdUnitData()._width,
				this.GetCurrentAdUnitData()._height,
				this.GetCurrentAdUnitData()._bidderName,
				this.GetCurrentAdUnitData()._bidderParamsJSON
			);
			if (bannerAdReference == null)
			{
				return;
			}
			// A new banner is shown at once if any existing one is visible, so all activities stay
			// in the same shown state.
			if (this.IsShown())
			{
				_adModuleBridgeHelper.ShowBanner(bannerAdReference);
			}
			// It is tracked only after a successful load. Loading is reported only for the focused
			// activity.
			_bannerReferences.put(bannerAdReference, LoadState.Loading);
			if (activity.equals(_focusedActivity))
			{
				_adModuleBridgeHelper.OnBannerLoadingNative(this);
			}
		}
		
		@Override
		public void OnActivityStarted(@NonNull Activity activity)
		{
		
		}
		
		@Override
		public void OnActivityResumed(@NonNull Activity activity)
		{
			boolean focusChanged = false;
			if (!activity.equals(_focusedActivity))
			{
				focusChanged = true;
				_focusedActivity = activity;
			}
			
			// Check if auto-attach is enabled and do it
			if (_autoAttachToRootView)
			{
				View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
				// The attach is posted to the content view and runs later on the UI thread. The
				// flag is checked again in the runnable in case auto-attach was turned off in
				// between.
				rootView.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (_autoAttachToRootView)
						{
							AttachToRootView(activity);
						}
					}
				});
			}
			
			for (Map.Entry<BannerReference, LoadState> entry : _bannerReferences.entrySet())
			{
				// The resumed activity's banner view is moved into this container, leaving any
				// other parent first.
				if (!activity.equals(entry.getKey().GetBannerView().getContext()))
				{
					continue;
				}
				ViewGroup parent = (ViewGroup) entry.getKey().GetBannerView().getParent();
				if (parent != this)
				{
					if (parent != null)
					{
						parent.removeView(entry.getKey().GetBannerView());
					}
					addView(entry.getKey().GetBannerView());
				}
				// Without a focus change, only the view is re-parented and native code is not
				// notified.
				if (!focusChanged)
				{
					return;
				}
				// Sends the stored state to native code; Loaded and LoadFailed carry placeholder
				// texts because the originals are not stored.
				switch (entry.getValue())
				{
				case Loading:
					_adModuleBridgeHelper.OnBannerLoadingNative(this);
					break;
				case Loaded:
					_adModuleBridgeHelper.OnBannerLoadedNative(this, "");
					break;
				case LoadFailed:
					_adModuleBridgeHelper.OnBannerLoadFailedNative(this, "Has failed to load in background");
					break;
				}
				return;
			}
		}
		
		@Override
		public void OnActivityPaused(@NonNull Activity activity)
		{
			// Pausing only removes the view from the container; the reference stays loaded and
			// tracked.
			for (BannerReference bannerReference : _bannerReferences.keySet())
			{
				Context c = bannerReference.GetBannerView().getContext();
				if (activity.equals(c))
				{
					this.removeView(bannerReference.GetBannerView());
					break;
				}
			}
		}
		
		@Override
		public void OnActivityStopped(@NonNull Activity activity)
		{
			// Only the focused activity's stop takes the container out of the content view.
			// Auto-attach puts it back on the next resume.
			if (activity.equals(_focusedActivity))
			{
				this.DetachFromRootView();
			}
		}
		
		@Override
		public void OnActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
		{
		
		}
		
		@Override
		public void OnActivityDestroyed(@NonNull Activity activity)
		{
			for (BannerReference reference : _bannerReferences.keySet())
			{
				Context c = reference.GetBannerView().getContext();
				if (activity.equals(c))
				{
					// The map changes inside the loop, so the method returns right away instead of
					// continuing to iterate.
					_bannerReferences.remove(reference);
					_adModuleBridgeHelper.UnloadBanner(reference);
					return;
				}
			}
			if (activity.equals(_focusedActivity))
			{
				_focusedActivity = null;
			}
		}
		
		@Override
		public boolean OnBannerViewLoadFailed(@NonNull BannerReference bannerAdReference, @NonNull String message)
		{
			if (_bannerReferences.containsKey(bannerAdReference))
			{
				_bannerReferences.put(bannerAdReference, LoadState.LoadFailed);
				// The state is stored for every activity, but native code is notified only for the
				// focused one.
				if (_focusedActivity != null && _focusedActivity.equals(bannerAdReference.GetBannerView().getContext()))
				{
					_adModuleBridgeHelper.OnBannerLoadFailedNative(this, message);
				}
				return true;
			}
			else
			{
				return false;
			}
		}
		
		@Override
		public boolean OnBannerViewLoaded(@NonNull BannerReference bannerAdReference, @NonNull String auctionResult)
		{
			if (_bannerReferences.containsKey(bannerAdReference))
			{
				_bannerReferences.put(bannerAdReference, LoadState.Loaded);
				if (_focusedActivity != null && _focusedActivity.equals(bannerAdReference.GetBannerView().getContext()))
				{
					_adModuleBridgeHelper.OnBannerLoadedNative(this, auctionResult);
				}
				return true;
			}
			else
			{
				return false;
			}
		}
		
		public boolean Reload(boolean forceReload)
		{
			boolean reload = false;
			for (Map.Entry entry : _bannerReferences.entrySet())
			{
				// Reloads a reference when forced and not Loading, or when it failed. The entry
				// becomes Loading only if the network accepted. Example: two activities, forced,
				// neither loading: both reload, but true is returned only if the focused one
				// reloaded.
				if (((forceReload && (entry.getValue() != LoadState.Loading)) || entry.getValue() == LoadState.LoadFailed) &&
					_adModuleBridgeHelper.ReloadBanner((BannerReference) entry.getKey()))
				{
					entry.setValue(LoadState.Loading);
					if (_focusedActivity != null && _focusedActivity.equals(((BannerReference) entry.getKey()).GetBannerView().getContext()))
					{
						_adModuleBridgeHelper.OnBannerLoadingNative(this);
						reload = true;
					}
				}
			}
			return reload;
		}
		
		public boolean ReloadWithFloor(float floor)
		{
			boolean reload = false;
			for (Map.Entry<BannerReference, LoadState> entry : _bannerReferences.entrySet())
			{
				// The floor variant ignores force: every reference not already Loading, Loaded or
				// failed, is asked to reload.
				if (entry.getValue() == LoadState.Loading)
				{
					continue;
				}
				if (_adModuleBridgeHelper.ReloadBannerWithFloor(entry.getKey(), floor))
				{
					entry.setValue(LoadState.Loading);
					if (_focusedActivity != null && _focusedActivity.equals(entry.getKey().GetBannerView().getContext()))
					{
						_adModuleBridgeHelper.OnBannerLoadingNative(this);
						reload = true;
					}
				}
			}
			return reload;
		}
		
		public void SetAutoRefreshEnabled(boolean enabled)
		{
			for (BannerReference bannerAdReference : _bannerReferences.keySet())
			{
				_adModuleBridgeHelper.SetBannerAutoRefreshEnabled(bannerAdReference, enabled);
			}
		}
	}
	
	/**
	 * Owns at most one network reference, loaded for the activity current at creation. Its view
	 * stays inside this container, and all its events go to native code whatever activity is
	 * focused.
	 */
	public static
	class SingleBannerAdInstance extends BannerAdInstance
	{
		BannerReference _bannerReference = null;
		/**
		 * Starts as Loading even before a reference exists. IsLoading still reports false until a
		 * reference is present, because of its null check.
		 */
		LoadState _state = LoadState.Loading;
		
		public
		SingleBannerAdInstance(
			@NonNull AdModuleBridgeHelper adModuleBridgeHelper, @NonNull String name, float width, float height,
			String[] adUnitIds, float[] widths, float[] heights, String[] bidderNames, String[] bidderParams)
		{
			super(adModuleBridgeHelper, name, width, height, adUnitIds, widths, heights, bidderNames, bidderParams);
			CreateBannerReferences();
		}
		
		public
		SingleBannerAdInstance(
			@NonNull AdModuleBridgeHelper adModuleBridgeHelper, @NonNull String name, float width, float height,
			String[] adUnitIds, float[] widths, float[] heights, String[] bidderNames, String[] bidderParams, float floor)
		{
			super(adModuleBridgeHelper, name, width, height, adUnitIds, widths, heights, bidderNames, bidderParams);
			_floor = floor;
			CreateBannerReferences();
		}
		
		@Override
		protected void CreateBannerReferences()
		{
			Activity activity = PlatformHelper.Instance.GetActivity();
			// Without a usable activity no reference is made, and every query below returns false.
			// Calling CreateBannerReferences again through the helper is the way to retry.
			if (activity == null || activity.isFinishing())
			{
				return;
			}
			if (_floor >= 0.0f)
			{
				_bannerReference = _adModuleBridgeHelper.LoadBanner(
					activity,
					this.GetCurrentAdUnitData()._adUnitId,
					this.GetCurrentAdUnitData()._width,
					this.GetCurrentAdUnitData()._height,
					this.GetCurrentAdUnitData()._bidderName,
					this.GetCurrentAdUnitData()._bidderParamsJSON,
					_floor
				);
			}
			else
			{
				_bannerReference = _adModuleBridgeHelper.LoadBanner(
					activity,
					this.GetCurrentAdUnitData()._adUnitId,
					this.GetCurrentAdUnitData()._width,
					this.GetCurrentAdUnitData()._height,
					this.GetCurrentAdUnitData()._bidderName,
					this.GetCurrentAdUnitData()._bidderParamsJSON
				);
			}
			if (_bannerReference == null)
			{
				return;
			}
			_state = LoadState.Loading;
			View view = _bannerReference.GetBannerView();
			// Example: width 0 dp gives -1 (MATCH_PARENT); height 50 dp at density 3 gives 150 px.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				(int) (this.GetCurrentAdUnitData()._width > 0.0f ? this.GetCurrentAdUnitData()._width * _adModuleBridgeHelper._displayDensity : -1),
				(int) (this.GetCurrentAdUnitData()._height * _adModuleBridgeHelper._displayDensity)
			);
			lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			view.setLayoutParams(lp);
			this.addView(view);
		}
		
		@Override
		public void Destroy()
		{
			super.Destroy();
			// State is reset before references are released, so a wrapper rebuilt through
			// CreateBannerReferences starts as Loading.
			_state = LoadState.Loading;
			DestroyBannerReferences();
		}
		
		@Override
		protected void DestroyBannerReferences()
		{
			this.removeAllViews();
			if (_bannerReference != null)
			{
				_adModuleBridgeHelper.UnloadBanner(_bannerReference);
			}
			_bannerReference = null;
		}
		
		@Override
		protected boolean HandlesBannerReference(BannerReference bannerAdReference)
		{
			// Identity comparison with the single reference; the helper's event dispatchers use it
			// to pick the owner.
			return (_bannerReference != null) && (_bannerReference == bannerAdReference);
		}
		
		public boolean HasLoadFailed()
		{
			return _bannerReference != null && _state == LoadState.LoadFailed;
		}
		
		public boolean Hide()
		{
			if (_bannerReference != null)
			{
				return _adModuleBridgeHelper.HideBanner(_bannerReference);
			}
			else
			{
				return false;
			}
		}
		
		public boolean IsLoaded()
		{
			return _bannerReference != null && _state == LoadState.Loaded;
		}
		
		public boolean IsLoading()
		{
			return _bannerReference != null && _state == LoadState.Loading;
		}
		
		public boolean IsShown()
		{
			return (_bannerReference != null) && _adModuleBridgeHelper.IsBannerShown(_bannerReference);
		}
		
		public boolean Show()
		{
			if (_bannerReference != null)
			{
				return _adModuleBridgeHelper.ShowBanner(_bannerReference);
			}
			else
			{
				return false;
			}
		}
		
		@Override
		public void OnActivityResumed(@NonNull Activity activity)
		{
			// Check if auto-attach is enabled and do it
			if (_autoAttachToRootView)
			{
				View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
				rootView.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (_autoAttachToRootView)
						{
							AttachToRootView(activity);
						}
					}
				});
			}
		}
		
		@Override
		public boolean OnBannerViewLoadFailed(@NonNull BannerReference bannerAdReference, @NonNull String message)
		{
			if (_bannerReference == null || (_bannerReference != bannerAdReference))
			{
				return false;
			}
			_state = LoadState.LoadFailed;
			// No focus check: every load event for its own reference is forwarded.
			_adModuleBridgeHelper.OnBannerLoadFailedNative(this, message);
			return true;
		}
		
		@Override
		public boolean OnBannerViewLoaded(@NonNull BannerReference bannerAdReference, @NonNull String auctionResult)
		{
			if (_bannerReference == null || (_bannerReference != bannerAdReference))
			{
				return false;
			}
			_state = LoadState.Loaded;
			_adModuleBridgeHelper.OnBannerLoadedNative(this, auctionResult);
			return true;
		}
		
		public boolean Reload(boolean forceReload)
		{
			if (_bannerReference == null)
			{
				return false;
			}
			// Example: Loaded with force reloads; LoadFailed reloads even without force; Loading
			// never reloads. Loading is set and reported only if the network accepted.
			if ((forceReload && (_state != LoadState.Loading)) ||
				_state == LoadState.LoadFailed)
			{
				if (_adModuleBridgeHelper.ReloadBanner(_bannerReference))
				{
					_state = LoadState.Loading;
					_adModuleBridgeHelper.OnBannerLoadingNative(this);
					return true;
				}
			}
			return false;
		}
		
		public boolean ReloadWithFloor(float floor)
		{
			if (_bannerReference == null)
			{
				return false;
			}
			// The floor variant reloads from Loaded or LoadFailed without needing force.
			if (_state != LoadState.Loading)
			{
				if (_adModuleBridgeHelper.ReloadBannerWithFloor(_bannerReference, floor))
				{
					_state = LoadState.Loading;
					_adModuleBridgeHelper.OnBannerLoadingNative(this);
					return true;
				}
			}
			return false;
		}
		
		public void SetAutoRefreshEnabled(boolean enabled)
		{
			if (_bannerReference != null)
			{
				_adModuleBridgeHelper.SetBannerAutoRefreshEnabled(_bannerReference, enabled);
			}
		}
	}
	
	/**
	 * Wrappers that run banner operations by banner object. SetAdUnitIndex only affects references
	 * created afterwards, so switching ad unit needs DestroyBannerReferences and then
	 * CreateBannerReferences.
	 */
	private void CreateBannerReferences(@NonNull BannerAdInstance banner)
	{
		banner.CreateBannerReferences();
	}
	
	private void DestroyBannerReferences(@NonNull BannerAdInstance banner)
	{
		banner.DestroyBannerReferences();
	}
	
	private void SetAdUnitIndex(@NonNull BannerAdInstance banner, int index)
	{
		banner.SetAdUnitIndex(index);
	}
	
	private boolean EnableBannerAutoPosition(AdModuleBridgeHelper.BannerAdInstance banner)
	{
		// Fails without a usable activity, leaving the flag unchanged.
		Activity activity = PlatformHelper.Instance.GetActivity();
		if (activity == null || activity.isFinishing())
		{
			return false;
		}
		banner.SetAutoAttachToRootView(true);
		banner.AttachToRootView(activity);
		return true;
	}
	
	private void DisableBannerAutoPosition(AdModuleBridgeHelper.BannerAdInstance banner)
	{
		banner.SetAutoAttachToRootView(false);
		banner.DetachFromRootView();
	}
	
	private boolean IsBannerAutoPositionEnabled(AdModuleBridgeHelper.BannerAdInstance banner)
	{
		// Checks the actual attachment, not the flag: after the focused activity stops, it reads
		// false even though auto-attach is still on.
		ViewGroup parent = ((ViewGroup) banner.getParent());
		return (parent != null && parent.getId() == android.R.id.content);
	}
	
	protected boolean
	LoadConfig(@NonNull String json)
	{
		// Logs the raw config before parsing.
		PlatformHelper.Instance.LogInfoNative(json);
		try
		{
			JSONObject configJSON = new JSONObject(json);
			// Only this key is read. If it is missing, the previous value stays. Malformed JSON
			// returns false and changes nothing.
			if (configJSON.has("keep_banners_in_safe_area"))
			{
				_keepBannersInSafeArea = configJSON.getBoolean("keep_banners_in_safe_area");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Ivory_Java.AnalyticsHelper.LogException(e);
			return false;
		}
		return true;
	}
	
	protected boolean IsBannerShown(@NonNull BannerReference bannerAdReference)
	{
		// Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
		return bannerAdReference.GetBannerView().getVisibility() == View.VISIBLE;
	}
	
	private boolean Initialize(@NonNull String initSettings)
	{
		// Density and cutout are read from the current activity before the subclass Initialize, so
		// banners created afterwards are sized correctly.
		Activity activity = PlatformHelper.Instance.GetActivity();
		if (activity == null || activity.isFinishing())
		{
			return false;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		_displayDensity = metrics.density;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// Get safe area
			if (activity.getWindow() != null && activity.getWindow().getDecorView() != null && activity.getWindow().getDecorView().getRootWindowInsets() != null)
			{
				_displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
			}
		}
		
		return Initialize(activity, initSettings);
	}
	
	@Nullable
	protected native String GetAdNetworkIdValue(@NonNull String adNetwork, @NonNull String key);
	
	protected static native boolean IsAdNetworkInitialized(@NonNull String adNetwork);
	
	private BannerAdInstance LoadBanner(@NonNull String name, float width, float height, String[] adUnitIds, float[] widths, float[] heights, String[] bidderNames, String[] bidderParams, @NonNull String removeImage)
	{
		for (BannerAdInstance banner : _bannerAdInstances)
		{
			// For an existing name, the size, ad units and image arguments are ignored. The banner
			// gets a non-forced Reload, which acts only if a load failed.
			if (banner._name.equals(name))
			{
				banner.Reload(false);
				return banner;
			}
		}
		// Set before creation because the BannerAdInstance constructor reads it.
		_removeAdsImage = removeImage;
		BannerAdInstance value = CreateBannerAdInstance(name, width, height, adUnitIds, widths, heights, bidderNames, bidderParams);
		_bannerAdInstances.add(value);
		return value;
	}
	
	private BannerAdInstance LoadBannerWithFloor(@NonNull String name, float width, float height, String[] adUnitIds, float[] widths, float[] heights, String[] bidderNames, String[] bidderParams, @NonNull String removeImage, float floor)
	{
		for (BannerAdInstance banner : _bannerAdInstances)
		{
			if (banner._name.equals(name))
			{
				banner.ReloadWithFloor(floor);
				return banner;
			}
		}
		_removeAdsImage = removeImage;
		BannerAdInstance value = CreateBannerAdInstanceWithFloor(name, width, height, adUnitIds, widths, heights, bidderNames, bidderParams, floor);
		_bannerAdInstances.add(value);
		return value;
	}
	
	@NonNull
	private InterstitialAdInstance LoadInterstitial(@NonNull String adUnitId, @Nullable String bidderName, @Nullable String bidderParams)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			// For an existing ad unit id, the bidder arguments are ignored and only a non-forced
			// Reload happens.
			if (interstitialAdInstance._adUnitId.equals(adUnitId))
			{
				interstitialAdInstance.Reload(false);
				return interstitialAdInstance;
			}
		}
		
		JSONObject json = null;
		// Bidder JSON is parsed only when both name and params are given. A parse failure is
		// logged and the load goes ahead with null params.
		if (bidderName != null && bidderParams != null)
		{
			try
			{
				json = new JSONObject(bidderParams);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Ivory_Java.AnalyticsHelper.LogException(e);
			}
		}
		// New interstitials are always the single-reference variant.
		InterstitialAdInstance interstitialAdInstance = new SingleInterstitialAdInstance(this, adUnitId, bidderName, json);
		_interstitialAdInstances.add(interstitialAdInstance);
		return interstitialAdInstance;
	}
	
	@NonNull
	private InterstitialAdInstance LoadInterstitialWithFloor(@NonNull String adUnitId, @Nullable String bidderName, @Nullable String bidderParams, float floor)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance._adUnitId.equals(adUnitId))
			{
				// Existing wrapper: non-forced reload with the new floor. The wrapper's stored
				// _floor is not changed.
				interstitialAdInstance.Reload(false, floor);
				return interstitialAdInstance;
			}
		}
		JSONObject json = null;
		if (bidderName != null && bidderParams != null)
		{
			try
			{
				json = new JSONObject(bidderParams);
			}
			catch (JSONException e)
			{
				// Here the parse failure is only printed, not sent to analytics; the load still
				// proceeds with null params.
				e.printStackTrace();
			}
		}
		InterstitialAdInstance interstitialAdInstance = new SingleInterstitialAdInstance(this, adUnitId, bidderName, json, floor);
		_interstitialAdInstances.add(interstitialAdInstance);
		return interstitialAdInstance;
	}
	
	protected native void OnInitializedNative();
	protected native void OnInitializeFailedNative(@NonNull String message);
	protected static native boolean TrySettingAdNetworkInitialized(@NonNull String adNetwork);
	
	private native void OnBannerLoadedNative(@NonNull AdModuleBridgeHelper.BannerAdInstance banner, String auctionResult);
	
	/**
	 * Native layout hook used by AttachToRootView. All sizes are in dp, and it returns at least a
	 * left and a top value.
	 */
	private native float[] BannerComputePosition(@NonNull BannerAdInstance banner, float bannerDPWidth, float bannerDPHeight, float parentDPWidth, float panentDPHeight);
	
	private void SetBannerAutoRefreshEnabled(@NonNull BannerAdInstance banner, boolean state)
	{
		banner.SetAutoRefreshEnabled(state);
	}
	
	private void UpdateBannerLayout(@NonNull BannerAdInstance banner)
	{
		// Re-runs placement only for banners with auto-attach on, and only when a usable activity
		// exists.
		Activity activity = PlatformHelper.Instance.GetActivity();
		if (activity == null || activity.isFinishing())
		{
			return;
		}
		if (banner._autoAttachToRootView)
		{
			banner.AttachToRootView(activity);
		}
	}
	
	private native void OnBannerHiddenNative(@NonNull BannerAdInstance banner);
	
	private native void OnAdImpressionTrackedNative(@NonNull String impressionJSON);
	
	private native void OnBannerLoadFailedNative(@NonNull BannerAdInstance banner, String message);
	private native void OnBannerLoadingNative(@NonNull BannerAdInstance banner);
	private native void OnBannerModalClickedNative(@NonNull BannerAdInstance banner);
	private native void OnBannerModalHiddenNative(@NonNull BannerAdInstance banner);
	private native void OnBannerModalShownNative(@NonNull BannerAdInstance banner);
	private native void OnBannerRemoveAdsClickedNative(@NonNull BannerAdInstance banner);
	private native void OnBannerShownNative(@NonNull BannerAdInstance banner);
	
	private native void OnInterstitialShownNative(@NonNull InterstitialAdInstance interstitial);
	private native void OnInterstitialClickedNative(@NonNull InterstitialAdInstance interstitial);
	private native void OnInterstitialExpiredNative(@NonNull InterstitialAdInstance interstitial);
	private native void OnInterstitialHiddenNative(@NonNull InterstitialAdInstance interstitial);
	private native void OnInterstitialLoadedNative(@NonNull InterstitialAdInstance interstitial, String auctionResult);
	private native void OnInterstitialLoadFailedNative(@NonNull InterstitialAdInstance interstitial, String message);
	private native void OnInterstitialLoadingNative(@NonNull InterstitialAdInstance interstitial);
	private native void OnInterstitialWillHideNative(@NonNull InterstitialAdInstance interstitial);
	private native void OnInterstitialWillShowNative(@NonNull InterstitialAdInstance interstitial);
	
	/**
	 * Re-lays out auto-attached banners after rotation, but only when the activity declares that
	 * it handles orientation changes itself. If the activity info lookup fails, the exception is
	 * logged and the re-layout still runs.
	 */
	private void UpdateOrientation()
	{
		Activity activity = PlatformHelper.Instance.GetActivity();
		if (activity == null || activity.isFinishing())
		{
			return;
		}
		// Check if we need to redo layout after rotation
		ActivityInfo info;
		try
		{
			info = activity.getApplicationContext().getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
			if ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) == 0)
			{
				return;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			Ivory_Java.AnalyticsHelper.LogException(e);
		}
		
		// NOTE activity already in landscape/portrait mode, now redo the banner layout
		for (BannerAdInstance bannerAdInstance : _bannerAdInstances)
		{
			if (bannerAdInstance.GetAutoAttachToRootView())
			{
				bannerAdInstance.AttachToRootView(activity);
			}
		}
	}
	
	private void UnloadBanner(@NonNull BannerAdInstance banner)
	{
		// Destroy runs before removal, and after removal events for the released references no
		// longer reach this banner.
		banner.Destroy();
		_bannerAdInstances.remove(banner);
	}
	
	private void UnloadInterstitial(@NonNull InterstitialAdInstance interstitial)
	{
		interstitial.Destroy();
		_interstitialAdInstances.remove(interstitial);
	}
	
	private boolean ReloadBanner(@NonNull BannerAdInstance banner)
	{
		// The helper-level reload is always forced, so a Loaded banner reloads too, but a Loading
		// one does not.
		return banner.Reload(true);
	}
	
	private boolean ReloadBannerWithFloor(@NonNull BannerAdInstance banner, float floor)
	{
		return banner.ReloadWithFloor(floor);
	}
	
	private boolean ReloadInterstitial(@NonNull InterstitialAdInstance interstitial)
	{
		return interstitial.Reload(true);
	}
	
	private boolean ReloadInterstitialWithFloor(@NonNull InterstitialAdInstance interstitial, float floor)
	{
		return interstitial.Reload(true, floor);
	}
	
	private boolean ShowBanner(@NonNull BannerAdInstance banner)
	{
		return banner.Show();
	}
	
	private boolean HideBanner(@NonNull BannerAdInstance banner)
	{
		return banner.Hide();
	}
	
	private boolean ShowInterstitial(@NonNull InterstitialAdInstance interstitial)
	{
		return interstitial.Show();
	}
	
	private boolean IsInterstitialLoaded(@NonNull InterstitialAdInstance interstitial)
	{
		return interstitial.IsLoaded();
	}
	
	private boolean IsBannerShown(@NonNull BannerAdInstance banner)
	{
		return banner.IsShown();
	}
	protected final void OnAdImpressionTracked(@NonNull JSONObject impressionData)
	{
		// Impression data crosses to native code as a JSON string.
		OnAdImpressionTrackedNative(impressionData.toString());
	}
	
	protected final void OnBannerHidden(@NonNull BannerReference bannerAdReference)
	{
		// Non-load banner events go to the first wrapper that claims the reference. Unclaimed
		// references are dropped silently.
		for (BannerAdInstance bannerAdInstance : _bannerAdInstances)
		{
			if (bannerAdInstance.HandlesBannerReference(bannerAdReference))
			{
				OnBannerHiddenNative(bannerAdInstance);
				return;
			}
		}
	}
	
	protected final void OnBannerLoadFailed(@NonNull BannerReference bannerAdReference, String errorMessage)
	{
		for (BannerAdInstance bannerAdInstance : _bannerAdInstances)
		{
			// Load events go through the wrapper's own handler, which both claims the reference
			// and updates its stored state.
			if (bannerAdInstance.OnBannerViewLoadFailed(bannerAdReference, errorMessage))
			{
				break;
			}
		}
	}
	
	protected final void OnBannerLoaded(@NonNull BannerReference bannerAdReference, @NonNull String auctionResult)
	{
		for (BannerAdInstance bannerAdInstance : _bannerAdInstances)
		{
			if (bannerAdInstance.OnBannerViewLoaded(bannerAdReference, auctionResult))
			{
				break;
			}
		}
	}
	
	protected final void OnBannerModalClicked(@NonNull BannerReference bannerAdReference)
	{
		for (BannerAdInstance bannerAdInstance : _bannerAdInstances)
		{
			if (bannerAdInstance.HandlesBannerReference(bannerAdReference))
			{
				OnBannerModalClickedNative(bannerAdInstance);
				return;
			}
		}
	}
	
	protected final void OnBannerModalHidden(@NonNull BannerReference bannerAdReference)
	{
		for (BannerAdInstance bannerAdInstance : _bannerAdInstances)
		{
			if (bannerAdInstance.HandlesBannerReference(bannerAdReference))
			{
				OnBannerModalHiddenNative(bannerAdInstance);
				return;
			}
		}
	}
	
	protected final void OnBannerModalShown(@NonNull BannerReference bannerAdReference)
	{
		for (BannerAdInstance bannerAdInstance : _bannerAdInstances)
		{
			if (bannerAdInstance.HandlesBannerReference(bannerAdReference))
			{
				OnBannerModalShownNative(bannerAdInstance);
				return;
			}
		}
	}
	
	protected final void OnBannerRemoveAdsClicked(@NonNull BannerAdInstance bannerAdReference)
	{
		// The remove-ads click comes straight from the button listener, so no reference lookup is
		// needed.
		OnBannerRemoveAdsClickedNative(bannerAdReference);
	}
	
	protected final void OnBannerShown(@NonNull BannerReference bannerAdReference)
	{
		for (BannerAdInstance bannerAdInstance : _bannerAdInstances)
		{
			if (bannerAdInstance.HandlesBannerReference(bannerAdReference))
			{
				OnBannerShownNative(bannerAdInstance);
				return;
			}
		}
	}
	
	protected final void OnInterstitialClicked(@NonNull Object adReference)
	{
		// Interstitial events stop at the first wrapper whose callback returns true.
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance.OnInterstitialReferenceClicked(adReference))
			{
				break;
			}
		}
	}
	
	protected final void OnInterstitialExpired(@NonNull Object adReference)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance.OnInterstitialReferenceExpired(adReference))
			{
				break;
			}
		}
	}
	
	protected final void OnInterstitialHidden(@NonNull Object adReference)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance.OnInterstitialReferenceHidden(adReference))
			{
				break;
			}
		}
	}
	
	protected final void OnInterstitialLoadFailed(@NonNull Object adReference, String errorMessage)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance.OnInterstitialReferenceLoadFailed(adReference, errorMessage))
			{
				break;
			}
		}
	}
	
	protected final void OnInterstitialLoading(@NonNull Object adReference)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance.OnInterstitialReferenceLoading(adReference))
			{
				break;
			}
		}
	}
	
	protected final void OnInterstitialLoaded(@NonNull Object adReference, @NonNull String auctionResult)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance.OnInterstitialReferenceLoaded(adReference, auctionResult))
			{
				break;
			}
		}
	}
	
	protected final void OnInterstitialShown(@NonNull Object adReference)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance.OnInterstitialReferenceShown(adReference))
			{
				break;
			}
		}
	}
	
	protected final void OnInterstitialWillHide(@NonNull Object adReference)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance.OnInterstitialReferenceWillHide(adReference))
			{
				break;
			}
		}
	}
	
	protected final void OnInterstitialWillShow(@NonNull Object adReference)
	{
		for (InterstitialAdInstance interstitialAdInstance : _interstitialAdInstances)
		{
			if (interstitialAdInstance.OnInterstitialReferenceWillShow(adReference))
			{
				break;
			}
		}
	}
	
	/**
	 * Rewarded video events go straight to native code with the raw reference; no wrapper tracks
	 * their state here.
	 */
	protected native void OnRewardedVideoClickedNative(@NonNull Object reference);
	protected native void OnRewardedVideoExpiredNative(@NonNull Object reference);
	protected native void OnRewardedVideoHiddenNative(@NonNull Object reference);
	protected native void OnRewardedVideoLoadFailedNative(@NonNull Object reference, @NonNull String message);
	protected native void OnRewardedVideoLoadingNative(@NonNull Object reference);
	protected native void OnRewardedVideoLoadedNative(@NonNull Object reference);
	protected native void OnRewardedVideoPlayFailedNative(@NonNull Object reference, @NonNull String message);
	protected native void OnRewardedVideoRewardedNative(@NonNull Object reference, @NonNull String reward);
	protected native void OnRewardedVideoShownNative(@NonNull Object reference);
	protected native void OnRewardedVideoWillHideNative(@NonNull Object reference);
	protected native void OnRewardedVideoWillShowNative(@NonNull Object reference);
	
	protected void RenderDebug()
	{
		// Toggling the checkbox changes the flag immediately; it takes effect on the next
		// AttachToRootView.
		_keepBannersInSafeArea = Ivory_Java.Instance.Debug.ImGuiCheckbox("keepBannersInSafeArea", _keepBannersInSafeArea);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			if (_displayCutout != null && Ivory_Java.Instance.Debug.ImGuiCollapsingHeader("Display Cutout"))
			{
				Ivory_Java.Instance.Debug.ImGuiText("top:" + _displayCutout.getSafeInsetTop());
				Ivory_Java.Instance.Debug.ImGuiText("bottom:" + _displayCutout.getSafeInsetBottom());
				Ivory_Java.Instance.Debug.ImGuiText("left:" + _displayCutout.getSafeInsetLeft());
				Ivory_Java.Instance.Debug.ImGuiText("right:" + _displayCutout.getSafeInsetRight());
			}
		}
	}
}
