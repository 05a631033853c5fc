package com.jie.book.noverls.utils;

import android.content.Context;

/**
 * Stand-in for the host app's helper (the reading app that embeds this library is not part of
 * this repository). The app hands it the application Context at start and sets its own channel,
 * User-Agent, MSE and client version settings; each getter answers what was set, or null, so the
 * library falls back to its own defaults.
 */
public class BondHelper {

	private static Context context;
	private static String channelConfig;
	private static String channelConfigByType;
	private static String userAgentFormat;
	private static String sogouMseVersion;
	private static String clientVersion;

	public static void init(Context applicationContext) {
		context = applicationContext;
	}

	public static Context getContext() {
		return context;
	}

	public static String getChannelConfig() {
		return channelConfig;
	}

	public static void setChannelConfig(String config) {
		channelConfig = config;
	}

	public static String getChannelConfigByType() {
		return channelConfigByType;
	}

	public static void setChannelConfigByType(String config) {
		channelConfigByType = config;
	}

	public static String getUserAgentFormat() {
		return userAgentFormat;
	}

	public static void setUserAgentFormat(String format) {
		userAgentFormat = format;
	}

	public static String getSogouMseVersion() {
		return sogouMseVersion;
	}

	public static void setSogouMseVersion(String version) {
		sogouMseVersion = version;
	}

	public static String getClientVersion() {
		return clientVersion;
	}

	public static void setClientVersion(String version) {
		clientVersion = version;
	}
}
