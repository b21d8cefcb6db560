package com.dradevik.mcpeaddons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mcpe.addons.R;
import com.nex3z.flowlayout.FlowLayout;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import utils.AppLogger;

public class McpeUtils {

    public static final String MCPE_PACKAGE = "com.mojang.minecraftpe";

    /**
     * The version name of the installed game, or null when it is not installed.
     */
    public static String getInstalledVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(MCPE_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Compares dotted versions number by number ("1.16.10" > "1.16.2"); a missing part is 0 and a
     * null version is the lowest.
     */
    static int compareVersions(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Long.compare(versionPart(pa, i), versionPart(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static boolean isHigherVersion(String a, String b) {
        return compareVersions(a, b) > 0;
    }

    public static String higherVersion(String a, String b) {
        return compareVersions(a, b) >= 0 ? a : b;
    }

    public static String lowerVersion(String a, String b) {
        return compareVersions(a, b) <= 0 ? a : b;
    }

    /**
     * {min, max} of the listed versions, or null when there are none.
     */
    public static Map getDedicatedRange(List versions) {
        if (versions == null || versions.isEmpty()) {
            return null;
        }
        String min = String.valueOf(versions.get(0)), max = min;
        for (Object v : versions) {
            min = lowerVersion(min, String.valueOf(v));
            max = higherVersion(max, String.valueOf(v));
        }
        HashMap range = new HashMap();
        range.put("min", min);
        range.put("max", max);
        return range;
    }

    public static void markViewed(Context context, Map info) {
        if (info.containsKey("id")) {
            addToPreferenceSet(context, "VIEWED_ADDONS", String.valueOf(info.get("id")));
        }
    }

    /**
     * Adds a value to a string set of the app's preferences.
     */
    static void addToPreferenceSet(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
        Set<String> set = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        set.add(value);
        prefs.edit().putStringSet(key, set).apply();
    }

    /**
     * A count for display: 1234 gives "1.2K" when abbreviated, else "1234".
     */
    public static String formatCount(Integer count, boolean abbreviate) {
        long n = count == null ? 0 : count;
        return abbreviate && n >= 1000 ? scaled(n, 1000, "KMB", "") : String.valueOf(n);
    }

    /**
     * A file size for display: 1048576 bytes give "1.0 MB" in SI units (1000) and binary (1024).
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        return bytes < unit ? bytes + " B" : scaled(bytes, unit, "KMGTPE", " ") + "B";
    }

    /**
     * n over the largest power of unit not above it, with one decimal and that power's letter.
     */
    private static String scaled(long n, int unit, String letters, String space) {
        int exp = 0;
        double value = n;
        while (value >= unit && exp < letters.length()) {
            value /= unit;
            exp++;
        }
        return String.format(Locale.US, "%.1f%s%c", value, space, letters.charAt(exp - 1));
    }

    /**
     * A stable key for a url: the hex MD5 of its text.
     */
    public static String keyForUrl(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(url);
        }
    }

    /**
     * Adds a tag label with the tag's title and colour.
     */
    public static void addTagView(Context context, HashMap tag, FlowLayout layout) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
        TextView text = item.findViewById(R.id.txt_type);
        int color = Color.parseColor("#9b9b9b");
        try {
            color = Color.parseColor(String.valueOf(tag.get("color")));
        } catch (IllegalArgumentException e) {
            AppLogger.error(AppLogger.tag(), "Tag colour " + tag.get("color"));
        }
        text.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        text.setText(String.valueOf(tag.get("title")));
        layout.addView(item);
    }
}
