package com.mopub.mobileads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mobfox.android.MobfoxSDK;
import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;

import java.util.Map;

/**
 * Static configuration class for the MobFox ad adapter.
 */
public class MobFoxAdapterConfiguration extends BaseAdapterConfiguration {

    //MobFox Adapter Version Constant.
    private static final String ADAPTER_VERSION = "4.3.2.0";

    /**
     * Initializes the MobFox SDK.
     *
     * @param context  The current context
     * @param configuration The network configuration (unused).
     * @param listener The initialization listener, told of success once the SDK is initialized.
     */
    @Override
    public void initializeNetwork(@NonNull final Context context,
                                  @Nullable final Map<String, String> configuration,
                                  @NonNull final OnNetworkInitializationFinishedListener listener) {
        // Only the context reaches the SDK; the configuration map is ignored.
        MobfoxSDK.init(context);
        listener.onNetworkInitializationFinished(MobFoxAdapterConfiguration.class,
                MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS);
    }

    @NonNull
    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @Nullable
    @Override
    public String getBiddingToken(@NonNull final Context context) {
        // Always null, so this adapter supplies no bidding token.
        return null;
    }

    @NonNull
    @Override
    public String getMoPubNetworkName() {
        return "mobfox";
    }

    @NonNull
    @Override
    public String getNetworkSdkVersion() {
        // Version of the wrapped MobFox SDK. It is kept apart from ADAPTER_VERSION, which versions
        // the adapter itself.
        return "5.11.0";
    }

}
