package eu.davidea.flexibleadapter.c;

import android.support.annotation.Nullable;
import android.util.Log;

public class b_2 {

	public static String a;

	/**
	 * Minimum level that gets logged. At 10, every threshold check below (2 to 6) fails, so
	 * nothing is written.
	 */
	private static int b = 10;

	private static boolean c = false, d = false;

	public static void a(@Nullable String tag) {
		b_2.a = tag;
	}

	public static void a(String message, Object... args) {
		if (a())
			Log.v(f(), g(message, args));
	}

	public static boolean a() {
		return b <= 2;
	}

	private static String b(String message) {
		if (c) {
			// Index 3 skips b(), g() and the public log method, reaching the caller of that
			// method.
			StackTraceElement element = new Throwable().getStackTrace()[3];
			if (d) {
				return String.format("[%s:%s] %s", element.getMethodName(), element.getLineNumber(), message);
			}
			message = String.format("[%s] %s", element.getMethodName(), message);
		}
		return message;
	}

	public static void b(String message, Object... args) {
		if (b())
			Log.d(f(), g(message, args));
	}

	public static boolean b() {
		return b <= 3;
	}

	public static void c(String message, Object... args) {
		if (c())
			Log.i(f(), g(message, args));
	}

	public static boolean c() {
		return b <= 4;
	}

	public static void d(String message, Object... args) {
		if (d())
			Log.w(f(), g(message, args));
	}

	public static boolean d() {
		return b <= 5;
	}

	public static void e(String message, Object... args) {
		if (e())
			Log.e(f(), g(message, args));
	}

	public static boolean e() {
		return b <= 6;
	}

	private static String f() {
		if (a != null) return a;
		// Index 2 skips f() and the log method, reaching the caller's source file; Foo.java
		// becomes Foo.
		String tag = new Throwable().getStackTrace()[2].getFileName();
		if (tag == null) return "SourceFile";
		return tag.split("[.]")[0];
	}

	/**
	 * Logs at assert level but uses the same threshold as e().
	 */
	public static void f(String message, Object... args) {
		if (e())
			Log.wtf(f(), g(message, args));
	}

	static String g(String message, Object... args) {
		// With an empty args array the message is used as is, so a literal % needs no escaping. A
		// null array still goes through String.format.
		return b(args == null || args.length != 0 ? String.format(message, args) : message);
	}

	public static void a(Throwable throwable, String message, Object... args) {
		if (e())
			Log.wtf(f(), g(message, args), throwable);
	}
}
