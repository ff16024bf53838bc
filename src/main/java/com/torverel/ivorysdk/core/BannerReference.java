package com.torverel.ivorysdk.core;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Holds a mediator's banner view; AdModuleBridgeHelper places it in its banner containers and keys
 * its load state by the reference itself.
 */
public abstract class BannerReference
{
    private final View _bannerView;

    protected BannerReference(@NonNull View bannerView)
    {
        _bannerView = bannerView;
    }

    @NonNull
    public View GetBannerView()
    {
        return _bannerView;
    }
}
