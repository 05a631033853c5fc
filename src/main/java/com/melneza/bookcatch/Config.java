/*
 * Loads config.properties from this class's package once, at class initialization, reading it as
 * UTF-8. If the resource is missing or unreadable, class initialization fails, so later uses of
 * Config then throw NoClassDefFoundError.
 */
package com.melneza.bookcatch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 配置：读取随库发布的config.properties（UTF-8）
 */
public class Config {

	private static final Properties PROPERTIES = load();

	private static Properties load() {
		Properties properties = new Properties();
		// The relative name resolves inside this class's package; a null stream makes the reader
		// constructor throw, which the catch wraps.
		try (InputStream in = Config.class.getResourceAsStream("config.properties")) {
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		return properties;
	}

	/**
	 * The value of key, or null when the configuration lacks it.
	 */
	public static String get(String key) {
		return PROPERTIES.getProperty(key);
	}
}
