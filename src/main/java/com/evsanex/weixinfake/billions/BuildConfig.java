package com.evsanex.weixinfake.billions;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
