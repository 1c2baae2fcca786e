/*
 * Builds a share chooser limited to installed apps whose package names match the requested
 * targets. It queries every activity that accepts a plain-text send and keeps those that match a
 * target. It sorts them by label and gives each its own explicit intent carrying that target's
 * MIME type. When nothing matches, it returns a chooser over the generic intent instead.
 */
package fr.lanrero.lanrero.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ShareIntentBuilder {

	public enum ShareTarget {
		MAIL,
		GMAIL,
		INBOX,
		SMS_MMS,
		HANGOUT,
		FACEBOOK,
		FACEBOOK_MESSENGER,
		TWITTER,
		GOOGLE_PLUS,
		PINTEREST,
		TUMBLR,
		SNAPCHAT,
		WHATSAPP;

		/**
		 * These are case-sensitive substring tests on the package name. One package can match
		 * several targets, and any unrelated package containing the same word also matches.
		 */
		private boolean matchesPackage(String p) {
			boolean b = false;
			switch (this) {
				case MAIL:
					b = p.contains("mail");
					break;
				case GMAIL:
					b = p.contains("google") && p.contains("gm");
					break;
				case INBOX:
					b = p.contains("google") && p.contains("inbox");
					break;
				case SMS_MMS:
					b = p.contains("mms") || p.contains("sms") || p.contains("messaging");
					break;
				case HANGOUT:
					b = p.contains("google") && p.contains("talk");
					break;
				case FACEBOOK:
					b = p.contains("facebook.katana");
					break;
				case FACEBOOK_MESSENGER:
					b = p.contains("facebook.orca");
					break;
				case TWITTER:
					b = p.contains("twitter");
					break;
				case GOOGLE_PLUS:
					b = p.contains("google") && p.contains("plus");
					break;
				case PINTEREST:
					b = p.contains("pinterest");
					break;
				case TUMBLR:
					b = p.contains("tumblr");
					break;
				case SNAPCHAT:
					b = p.contains("snapchat");
					break;
				case WHATSAPP:
					b = p.contains("whatsapp");
					break;
			}
			return b;
		}

		/**
		 * Only the type differs per target; the subject, text and stream extras are the same for
		 * every target.
		 */
		private String getMimeType() {
			String mimeType = "text/plain";
			switch (this) {
				case MAIL:
				case GMAIL:
				case INBOX:
				case HANGOUT:
				case FACEBOOK_MESSENGER:
				case TWITTER:
				case GOOGLE_PLUS:
				case PINTEREST:
					mimeType = "text/plain";
					break;
				case SMS_MMS:
				case FACEBOOK:
				case TUMBLR:
				case SNAPCHAT:
				case WHATSAPP:
					mimeType = "image/jpeg";
					break;
			}
			return mimeType;
		}
	}

	public Intent buildShareIntent(Context context, String chooserTitle, ShareTarget[] shareTargets, String subject, String text, Uri imageUri) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// The query uses text/plain, so only apps that accept plain text are found, even for
		// targets whose final intent is switched to image/jpeg.
		shareIntent.setType("text/plain");

		if (chooserTitle == null) {
			chooserTitle = "";
		}
		// When no targets are given, every target is allowed.
		if (shareTargets == null || shareTargets.length == 0) {
			shareTargets = ShareTarget.values();
		}
		if (text == null) {
			text = "";
		}

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		if (imageUri != null) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		}

		List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
		if (!resolveInfo.isEmpty()) {
			List<HashMap<String, String>> targetActivities = new ArrayList<HashMap<String, String>>();
			for (ResolveInfo info : resolveInfo) {
				if (info.activityInfo == null) {
					continue;
				}

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("packageName", info.activityInfo.packageName);
				map.put("className", info.activityInfo.name);
				map.put("simpleName", String.valueOf(info.activityInfo.loadLabel(context.getPackageManager())));

				// The same map is added once per matching target, and its shareType ends as the
				// last match's type. Example: with the default order, a package named
				// com.example.mailsms matches MAIL and then SMS_MMS. It appears twice, both
				// entries with image/jpeg.
				for (ShareTarget shareTarget : shareTargets) {
					if (shareTarget.matchesPackage(info.activityInfo.packageName)) {
						map.put("shareType", shareTarget.getMimeType());
						targetActivities.add(map);
					}
				}
			}
			if (!targetActivities.isEmpty()) {
				Collections.sort(targetActivities, new Comparator<HashMap<String, String>>() {
					public int compare(HashMap<String, String> o1,
									   HashMap<String, String> o2) {
						// Labels compare case-sensitively, so labels starting with an upper-case
						// letter sort before lower-case ones.
						return o1.get("simpleName").compareTo(o2.get("simpleName"));
					}
				});

				List<Intent> chooserIntents = new ArrayList<Intent>();
				for (HashMap<String, String> map : targetActivities) {
					// Each intent is cloned so it keeps the shared extras while getting its own
					// type and explicit component.
					Intent chooserIntent = (Intent) shareIntent.clone();
					chooserIntent.setType(map.get("shareType"));
					chooserIntent.setPackage(map.get("packageName"));
					chooserIntent.setClassName(map.get("packageName"), map.get("className"));
					chooserIntents.add(chooserIntent);
				}

				// The last entry, the highest label, becomes the chooser's main intent. The rest
				// are shown as extra initial choices.
				Intent chooserIntent = Intent.createChooser(chooserIntents.remove(chooserIntents.size() - 1), chooserTitle);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntents.toArray(new Parcelable[0]));
				return chooserIntent;
			}
		}
		// Fallback when no activity was found or none matched a target.
		return Intent.createChooser(shareIntent, chooserTitle);
	}
}
