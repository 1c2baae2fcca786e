/*
 * Static wrapper over android.util.Log. Each public level method checks the threshold, formats the
 * message, can prefix the calling method's name, and writes under either customTag or the caller's
 * file name. getTag and addMethodName reach the caller through fixed stack depths, so these
 * methods must be called directly from app code and not through another helper.
 */
package eu.davidea.flexibleadapter.utils;

import android.support.annotation.Nullable;

public class Log {

	/**
	 * When not null, this tag replaces the caller's file name for every message; useTag(null)
	 * brings the file-name tag back.
	 */
	public static String customTag;

	/**
	 * Minimum level that gets logged. At 10, every threshold check below (VERBOSE to ERROR) fails,
	 * so nothing is written.
	 */
	private static int level = 10;

	/**
	 * Read only by addMethodName; the line number is added only when withMethodName is also true.
	 */
	private static boolean withMethodName = false, withLineNumber = false;

	public static void useTag(@Nullable String tag) {
		Log.customTag = tag;
	}

	public static void v(String message, Object... args) {
		if (isVerboseEnabled())
			android.util.Log.v(getTag(), formatMessage(message, args));
	}

	/**
	 * Android's priority constants rise from VERBOSE to ERROR, so a lower level enables more
	 * methods; with level set to DEBUG, isVerboseEnabled is false and the other checks are true.
	 */
	public static boolean isVerboseEnabled() {
		return level <= android.util.Log.VERBOSE;
	}

	private static String addMethodName(String message) {
		if (withMethodName) {
			// Index 3 skips addMethodName(), formatMessage() and the public log method, reaching
			// the caller of that method.
			StackTraceElement element = new Throwable().getStackTrace()[3];
			if (withLineNumber) {
				// Gives, for example, "[onClick:42] Saved" instead of "[onClick] Saved".
				return String.format("[%s:%s] %s", element.getMethodName(), element.getLineNumber(), message);
			}
			message = String.format("[%s] %s", element.getMethodName(), message);
		}
		return message;
	}

	public static void d(String message, Object... args) {
		if (isDebugEnabled())
			android.util.Log.d(getTag(), formatMessage(message, args));
	}

	public static boolean isDebugEnabled() {
		return level <= android.util.Log.DEBUG;
	}

	public static void i(String message, Object... args) {
		if (isInfoEnabled())
			android.util.Log.i(getTag(), formatMessage(message, args));
	}

	public static boolean isInfoEnabled() {
		return level <= android.util.Log.INFO;
	}

	public static void w(String message, Object... args) {
		if (isWarnEnabled())
			android.util.Log.w(getTag(), formatMessage(message, args));
	}

	public static boolean isWarnEnabled() {
		return level <= android.util.Log.WARN;
	}

	public static void e(String message, Object... args) {
		if (isErrorEnabled())
			android.util.Log.e(getTag(), formatMessage(message, args));
	}

	public static boolean isErrorEnabled() {
		return level <= android.util.Log.ERROR;
	}

	private static String getTag() {
		if (customTag != null) return customTag;
		// Index 2 skips getTag() and the log method, reaching the caller's source file; Foo.java
		// becomes Foo.
		String tag = new Throwable().getStackTrace()[2].getFileName();
		// A stack frame can lack file information, and then this fixed tag is used.
		if (tag == null) return "SourceFile";
		return tag.split("[.]")[0];
	}

	/**
	 * Both wtf variants use the error threshold.
	 */
	public static void wtf(String message, Object... args) {
		if (isErrorEnabled())
			android.util.Log.wtf(getTag(), formatMessage(message, args));
	}

	static String formatMessage(String message, Object... args) {
		// Formatting runs before the method prefix is added, so a percent sign in a method name is
		// never parsed; an empty args array skips String.format and leaves a literal percent sign
		// in the message alone, while a null array still goes through it.
		return addMethodName(args == null || args.length != 0 ? String.format(message, args) : message);
	}

	public static void wtf(Throwable throwable, String message, Object... args) {
		if (isErrorEnabled())
			android.util.Log.wtf(getTag(), formatMessage(message, args), throwable);
	}
}
