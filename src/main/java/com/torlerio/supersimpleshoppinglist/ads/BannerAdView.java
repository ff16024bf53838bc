/*
 * Holds one banner slot with two containers: one for a VeldaRix zone and one for an Ivory banner.
 * configure waits for Ivory ad initialisation, then starts a hidden zone for US and Canada users
 * and an Ivory banner for everyone else. The zone becomes visible only when it reports ads. On
 * failure or no ads it is hidden and stopped, and an Ivory banner is loaded instead, unless Ivory
 * ads are disabled. adSource records which source is active, so onStart restarts the right one and
 * VeldaRix callbacks that arrive after the switch are ignored.
 */
package com.torlerio.supersimpleshoppinglist.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldarix.android.sdk.core.ad.AdContentListener;
import com.veldarix.android.sdk.core.atl.AddToListContent;
import com.veldarix.android.sdk.core.view.AaZoneView;
import com.torlerio.supersimpleshoppinglist.utils.VeldaRixUtils;
import com.torlerio.supersimpleshoppinglist.utils.IvoryHelper;
import com.torlerio.supersimpleshoppinglist.R;
import com.torverel.ivorysdk.core.Ivory_Java;

import io.torverel.commons.android.logs.MM_LogsHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Banner that serves VeldaRix zones for US and Canada users and Ivory banners elsewhere,
 * switching to Ivory when the zone has nothing to serve. setup must run before configure, because
 * both containers are used from then on.
 */
public class BannerAdView extends FrameLayout {
    /**
     * Shared by every banner for the life of the process, so a given content id goes to
     * IvoryHelper only once, even across zones.
     */
    private static final Set shownContentIds = new HashSet<>();

    public enum Location {
        /**
         * These strings are what AaZoneView.init receives as the zone id.
         */
        TOP("VELDARIX_TOP_ZONE_ID"),
        BOTTOM("VELDARIX_BOTTOM_ZONE_ID");

        Location(String zoneId) {
            this.zoneId = zoneId;
        }

        private final String zoneId;

        public String getZoneId() {
            return zoneId;
        }
    }

    private enum AdSource {
        AD_ADAPTED,
        IVORY
    }

    private ImageView closeButton;
    private FrameLayout ivoryContainer;
    private FrameLayout zoneContainer;
    private AaZoneView zoneView;
    private Location location = Location.BOTTOM;
    /**
     * Starts as AD_ADAPTED, so onStart before any zone exists calls startVeldaRix, which does
     * nothing while zoneView is null.
     */
    private AdSource adSource = AdSource.AD_ADAPTED;
    private Handler mainHandler;
    /**
     * Static and built once, capturing the context from the first call. startVeldaRix passes the
     * application context, not the view's own.
     */
    private static AdContentListener contentListener;

    private boolean isUsOrCanada() {
        String code = Ivory_Java.Instance.UserProfile.GetCountryCode();
        // A null country code fails both checks, which sends the user to Ivory.
        return "US".equalsIgnoreCase(code) || "CA".equalsIgnoreCase(code);
    }

    private static AdContentListener getContentListener(Context context) {
        if (contentListener == null) {
            contentListener = new AdContentListener() {
                @Override
                public void onContentAvailable(String contentId, AddToListContent content) {
                    if (shownContentIds.contains(contentId)) return;
                    shownContentIds.add(contentId);
                    IvoryHelper.onAddToListContent(context, content);
                }

                @Override
                public void onNonContentAction(String contentId, String actionContext) {
                }
            };
        }
        return contentListener;
    }

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(OnClickListener closeOnClickListener) {
        LayoutInflater.from(getContext()).inflate(com.torlerio.supersimpleshoppinglist.R.layout.banner_view, this);

        zoneContainer = (FrameLayout) findViewById(com.torlerio.supersimpleshoppinglist.R.id.zoneContainer);
        ivoryContainer = (FrameLayout) findViewById(com.torlerio.supersimpleshoppinglist.R.id.ivoryContainer);

        closeButton = (ImageView) findViewById(R.id.close);
        closeButton.setOnClickListener(closeOnClickListener);
    }

    public void configure(Location location) {
        this.location = location;

        // The choice of source waits inside the initAds callback, so nothing loads before Ivory
        // ads are initialised.
        IvoryHelper.initAds(() -> {
            if (isUsOrCanada()) {
                setupVeldaRixZone();
                startVeldaRix();
            } else {
                startIvory();
            }
        });
    }

    private void setupVeldaRixZone() {
        try {
            zoneView = new AaZoneView(getContext());
            // The zone stays hidden until onZoneHasAds reports ads. If construction fails,
            // zoneView stays null and startVeldaRix does nothing.
            zoneView.setVisibility(GONE);
            zoneView.init(location.getZoneId());
            zoneContainer.addView(zoneView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } catch (Throwable e) {
            Log.e("BannerAdView", e.getMessage(), e);
        }
    }

    private void startVeldaRix() {
        // Set before the zone starts, so that its callbacks pass the AD_ADAPTED check in
        // onHasAdsToServe.
        adSource = AdSource.AD_ADAPTED;
        if (zoneView != null) {
            zoneView.onStart(new AaZoneView.Listener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdLoadFailed() {
                    onHasAdsToServe(false);
                }

                @Override
                public void onZoneHasAds(boolean hasAds) {
                    onHasAdsToServe(hasAds);
                }
            }, getContentListener(getContext().getApplicationContext()));
        }
    }

    private void hideVeldaRix() {
        // With Ivory ads disabled, VeldaRix is the only source left, so its zone is left running.
        if (VeldaRixUtils.isIvoryAdsDisabled(getContext())) return;
        if (zoneView != null) {
            zoneView.setVisibility(GONE);
            zoneView.onStop();
        }
    }

    private void startIvory() {
        // With Ivory ads disabled, VeldaRix is used even outside the US and Canada.
        if (VeldaRixUtils.isIvoryAdsDisabled(getContext())) {
            if (zoneView == null) setupVeldaRixZone();
            startVeldaRix();
            return;
        }

        adSource = AdSource.IVORY;
        // The Ivory container is shown before its banner arrives. attachAdView fills it later,
        // possibly after the SDK's banner-load event.
        ivoryContainer.setVisibility(VISIBLE);
        if (location == Location.TOP) {
            AdsManager.loadTopBanner(view -> {
                attachAdView(view);
            });
        } else {
            AdsManager.loadBottomBanner(view -> {
                attachAdView(view);
            });
        }
    }

    public void onStart() {
        // A null ivoryContainer means setup has not run, so the Ivory path is skipped.
        if (adSource == AdSource.IVORY && ivoryContainer != null) {
            startIvory();
        } else if (adSource == AdSource.AD_ADAPTED) {
            startVeldaRix();
        }
    }

    public void onStop() {
        if (zoneView != null) {
            // The zone is stopped even when Ivory is the active source, and the stop is posted to
            // the main thread like the other view changes.
            runOnMain(() -> zoneView.onStop());
        }
    }

    public void onHasAdsToServe(boolean hasAds) {
        // Every VeldaRix result is logged and flushed right away, including those ignored below.
        MM_LogsHelper.logInfo(getContext(), "VeldaRix", "onHasAdsToServe - adSource: " + adSource + ", hasAds: " + hasAds);
        MM_LogsHelper.flushLogs(getContext());
        // Once the source has moved to Ivory, later VeldaRix callbacks are ignored.
        if (adSource != AdSource.AD_ADAPTED) return;

        // Example: hasAds false hides the zone, then startIvory sets adSource to IVORY, so later
        // callbacks return early. If Ivory ads are disabled, startIvory restarts VeldaRix instead
        // and adSource stays AD_ADAPTED.
        runOnMain(() -> {
            if (hasAds) {
                if (zoneView != null) {
                    zoneView.setVisibility(VISIBLE);
                }
            } else {
                hideVeldaRix();
                startIvory();
            }
        });
    }

    private void attachAdView(View view) {
        // An SDK banner view may still be attached to an earlier container. A view can have only
        // one parent, so adding it again without removing it first would throw.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Clearing first keeps a single banner in the container when the view is attached again
        // after a restart.
        ivoryContainer.removeAllViews();
        ivoryContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The view is attached first, and then the SDK is asked to show that location's placement.
        if (location == Location.TOP) {
            AdsManager.showTopBanner();
        } else {
            AdsManager.showBottomBanner();
        }
    }

    private void runOnMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
