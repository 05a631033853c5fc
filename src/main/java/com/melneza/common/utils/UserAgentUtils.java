/*
 * Picks one of five fixed browser User-Agent header strings uniformly at random on each call,
 * drawing from a single shared Random.
 */
package com.melneza.common.utils;

import java.util.Random;

/**
 * 浏览器UserAgent
 */
public class UserAgentUtils {

	private static final String[] USER_AGENTS = {
			"Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36",
			"Mozilla/5.0 (Linux; Android 13; SM-S911B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.6045.163 Mobile Safari/537.36",
			"Mozilla/5.0 (iPhone; CPU iPhone OS 17_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Mobile/15E148 Safari/604.1",
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
			"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Safari/605.1.15" };

	/**
	 * java.util.Random is thread-safe, so concurrent callers can share this instance, though they
	 * contend on its seed.
	 */
	private static final Random RANDOM = new Random();

	public static String random() {
		return USER_AGENTS[RANDOM.nextInt(USER_AGENTS.length)];
	}
}
