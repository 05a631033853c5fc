/*
 * Lazily creates one book catcher per source and keeps it in a static field, so every later call
 * to the same method returns that first instance. The Easou catcher can come from either the
 * direct constructor or a reflective load, and both paths fill the same field.
 */
package com.melneza.bookcatch;

import com.melneza.bookcatch.baidu.BaiduBookCatcher;
import com.melneza.bookcatch.baidu.impl.BaiduBookCatcherImpl;
import com.melneza.bookcatch.easou.EasouBookCatcher;
import com.melneza.bookcatch.easou.ta.EasouBookCatcherImpl;
import com.melneza.bookcatch.mixed.MixedBookCatcher;
import com.melneza.bookcatch.mixed.impl.MixedBookCatcherImpl;
import com.melneza.bookcatch.sogou.SogouBookCatcher;
import com.melneza.bookcatch.sogou.impl.SogouBookCatcherImpl;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 爬虫工厂
 *
 */
public class BookCatcherFactory {
	private static EasouBookCatcher easouBookCatcher = null;
	private static BaiduBookCatcher baiduBookCatcher = null;
	private static MixedBookCatcher mixedBookCatcher = null;
	private static SogouBookCatcher sogouBookCatcher = null;
	
	/**
	 * The first call from either Easou method fixes the instance that both methods return
	 * afterwards.
	 */
	public static EasouBookCatcher createEasouBookCatcher() {
		if (easouBookCatcher == null) {
			easouBookCatcher = new EasouBookCatcherImpl();
		}
		return easouBookCatcher;
	}
	
	/**
	 * Loads the Easou implementation by name through a new URLClassLoader rooted at this class's
	 * resource directory. Any exception prints its trace and falls back to createEasouBookCatcher.
	 */
	public static EasouBookCatcher createRemoteEasouBookCatcher() {
		if (easouBookCatcher == null) {
			try {
				URL url = new URL("file:///" + BookCatcherFactory.class.getResource("").getPath());
				URLClassLoader ucl = new URLClassLoader(new URL[]{url});
				@SuppressWarnings("unchecked")
				Class<EasouBookCatcher> c = (Class<EasouBookCatcher>) ucl.loadClass("com.melneza.bookcatch.easou.ta.EasouBookCatcherImpl");
				easouBookCatcher = c.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				return createEasouBookCatcher();
			}
		}
		return easouBookCatcher;
	}
	
	public static BaiduBookCatcher createBaiduBookCatcher() {
		if (baiduBookCatcher == null) {
			baiduBookCatcher = new BaiduBookCatcherImpl();
		}
		return baiduBookCatcher;
	}
	
	/**
	 * The userAgent is used only when the instance is first built, and later calls ignore it.
	 * createSogouBookCatcher behaves the same way.
	 */
	public static MixedBookCatcher createMixedBookCatcher(String userAgent) {
		if (mixedBookCatcher == null) {
			mixedBookCatcher = new MixedBookCatcherImpl(userAgent);
		}
		return mixedBookCatcher;
	}
	
	public static SogouBookCatcher createSogouBookCatcher(String userAgent) {
		if (sogouBookCatcher == null) {
			sogouBookCatcher = new SogouBookCatcherImpl(userAgent);
		}
		return sogouBookCatcher;
	}
}
