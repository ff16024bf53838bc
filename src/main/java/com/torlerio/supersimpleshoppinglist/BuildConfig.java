package com.torlerio.supersimpleshoppinglist;

public final class BuildConfig {
}
