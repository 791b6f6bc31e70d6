/*
 * Stores and compares patterns only as a hash, so the cell list itself is not written to
 * preferences; saving a new pattern replaces the old one.
 */
package com.velradex.dont.touch.my.phone.activities;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.List;

/** Keeps the SHA-1 of the pattern (its cell indices 0..8 in drawing order) in a private preferences file. */
public class PatternStorage {

    private static final String PREFS_NAME = "pattern_lock";
    private static final String KEY_PATTERN = "pattern_sha1";

    private final SharedPreferences prefs;

    public PatternStorage(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void savePattern(List<LockPatternView.Cell> pattern) {
        prefs.edit().putString(KEY_PATTERN, hash(pattern)).apply();
    }

    public boolean checkPattern(List<LockPatternView.Cell> pattern) {
        String saved = prefs.getString(KEY_PATTERN, null);
        // False when nothing has been saved yet or when pattern is null.
        return saved != null && pattern != null && saved.equals(hash(pattern));
    }

    private static String hash(List<LockPatternView.Cell> pattern) {
        StringBuilder indices = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            // Each cell becomes one digit 0..8, so (0,0),(1,0),(2,0),(2,1) gives "0367"; the order
            // matters.
            indices.append(cell.getRow() * 3 + cell.getColumn());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(indices.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, giving 40 characters for SHA-1's 20 bytes.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Java platforms must provide SHA-1 and UTF-8, so this only wraps checked exceptions
            // that should not occur.
            throw new IllegalStateException(e);
        }
    }
}
