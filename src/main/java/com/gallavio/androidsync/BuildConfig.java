package com.gallavio.androidsync;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
