/*
 * Maps a character name to a bundled portrait filename by testing lowercased prefixes and
 * substrings in a fixed order, then decodes that asset on demand. Names that map to the same file
 * share one cached bitmap. Decode results, failures included, are kept for the life of the
 * instance.
 */
package com.zalsaren.oni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves character names to portrait images bundled under assets/portraits.
 * Unknown characters simply show no portrait. Bitmaps are decoded lazily and
 * cached by filename.
 */
final class CharacterPortraits {

    private final Context context;
    /**
     * Keyed by asset filename, not character name; a null value records an asset that could not be
     * opened or decoded.
     */
    private final Map<String, Bitmap> cache = new HashMap<>();

    CharacterPortraits(Context context) {
        this.context = context;
    }

    /** Map a character name to a bundled asset filename, or null. */
    static String fileFor(String character) {
        // Precondition: character is non-null. Locale.US keeps lowercasing independent of the
        // device locale, so the lowercase literals below match.
        String c = character.toLowerCase(Locale.US);
        if (c.contains("mutantmuro")) return "TXMPMUTANTMUROface.png";
        if (c.startsWith("muro")) return "TXMPMUROtalking.png";
        // Matches any name starting k2, k3 or k4, but k1 only as the whole name.
        if (c.startsWith("konoko") || c.matches("k[234].*") || c.equals("k1")) return "TXMPKONtalking.png";
        if (c.startsWith("super_ninja") || c.contains("mukade")) return "TXMPBOSS2face.png";
        if (c.contains("barabus") || c.contains("barabas")) return "TXMPBOSS1talking.png";
        if (c.startsWith("griffin")) return c.contains("swat") ? "Griffin_2.gif" : "Griffin_1.gif";
        if (c.startsWith("kerr")) return "TXMPKERRtalking.png";
        if (c.startsWith("sh_") || c.contains("shinatama") || c.startsWith("shinzom")) {
            return c.contains("zom") ? "TXMPSHINZOMlistening.png" : "TXMPSHINlistening.png";
        }
        if (c.startsWith("comguy")) return "TXMPCOMGUYtalking.png";
        if (c.startsWith("sniper")) return "Sniper_1.gif";
        if (c.startsWith("thug")) return "Thug.gif";
        if (c.startsWith("striker") || c.startsWith("elite") || c.startsWith("ninja")
                || c.startsWith("tanker") || c.startsWith("red_")) {
            // Example: "elite_med_2" gives rank Elite_Striker, body blue and variant 2, returning
            // "Elite_Striker_blue_2.gif".
            String rank = c.startsWith("elite") ? "Elite_Striker"
                    : c.startsWith("ninja") ? "Ninja"
                    : c.startsWith("tanker") ? "Tanker"
                    : c.startsWith("red_") ? "Fury" : "Striker";
            // "hard" wins over "med" when both appear; neither gives green.
            String body = c.contains("hard") ? "red" : (c.contains("med") ? "blue" : "green");
            String variant = "1";
            // Tanker always uses variant 1.
            if (!rank.equals("Tanker") && c.matches(".*_[123]$")) variant = c.substring(c.length() - 1);
            return rank + "_" + body + "_" + variant + ".gif";
        }
        // Must precede the generic "swat" test, which itself precedes the tctf test, so
        // "tctf_swat_x" yields SWAT_Trooper.gif.
        if (c.startsWith("tctf_swat_blackops") || c.startsWith("swat_blackops")) return "Black_Ops_SWAT_Trooper.gif";
        if (c.contains("swat")) return "SWAT_Trooper.gif";
        if (c.startsWith("tctf")) return "TCTF_Render.jpg";
        if (c.startsWith("copmale") || c.equals("cop_generic")) return "TXMPCOPtalking.png";
        return null; // no portrait available
    }

    /** @return the portrait bitmap for a character, or null if none is mapped/available. */
    Bitmap get(String character) {
        String file = fileFor(character);
        if (file == null) return null;
        // containsKey rather than a null check, so a failed load is cached and not retried on
        // later calls.
        if (!cache.containsKey(file)) {
            Bitmap bitmap = null;
            try (InputStream in = context.getAssets().open("portraits/" + file)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) {
            }
            cache.put(file, bitmap);
        }
        return cache.get(file);
    }
}
