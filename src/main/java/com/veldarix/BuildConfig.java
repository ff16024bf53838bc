package com.veldarix;

public final class BuildConfig {
}
