/*
 * Maps the three blocking modes to the strings stored in the mode preference and to the label and
 * hint resources shown for each.
 */
package io.selrotra.guard.ui;

import io.selrotra.guard.Common;
import io.selrotra.guard.R;

/**
 * The way the apps are blocked, in terms the user can choose between. Backed by the
 * {@code mode} string preference.
 */
public enum BlockingMode {
    /** Blocks in every app. */
    ALL(Common.VALUE_MODE_AUTO, R.string.mode_all, R.string.mode_all_hint),
    /** Blocks in the apps you choose. */
    SELECTED(Common.VALUE_MODE_BLACKLIST, R.string.mode_selected, R.string.mode_selected_hint),
    /** Blocks in every app except the chosen ones. */
    ALL_EXCEPT_SELECTED(Common.VALUE_MODE_WHITELIST, R.string.mode_all_except_selected, R.string.mode_all_except_selected_hint);

    /** The stored preference value for this mode. */
    public final String prefValue;
    /** Short name shown in selectors. */
    public final int label;
    /** One line describing what the mode does. */
    public final int hint;

    BlockingMode(String prefValue, int label, int hint) {
        this.prefValue = prefValue;
        this.label = label;
        this.hint = hint;
    }

    /**
     * Searches the modes in order; null or unknown values give SELECTED, the same mode the
     * callers' "blacklist" default selects.
     */
    public static BlockingMode fromPref(String value) {
        for (BlockingMode mode : values()) {
            if (mode.prefValue.equals(value)) {
                return mode;
            }
        }
        // unknown or missing values fall back to SELECTED
        return SELECTED;
    }
}
