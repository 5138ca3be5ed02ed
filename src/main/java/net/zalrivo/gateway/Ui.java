/*
 * Loads six typefaces from the app's assets into static fields on the first fonts() call, then
 * applies them by tag across a view tree. It also converts dp values to pixels and formats
 * timestamps as short relative labels for the screens.
 */
package net.zalrivo.gateway;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's type: DM Sans for text and Space Grotesk for display, loaded from
 * assets/fonts. A view picks a face by a string tag naming its weight, and
 * fonts(root) walks the tree so screens are dressed once at the root.
 */
final class Ui {

    private Ui() {}

    /**
     * These are shared by every screen and stay null until load runs.
     */
    private static Typeface regular, medium, semibold, bold, display, display600;

    /**
     * Being synchronized and checking regular first means concurrent first calls create the faces
     * only once.
     */
    private static synchronized void load(Context context) {
        if (regular != null) return;
        regular = Typeface.createFromAsset(context.getAssets(), "fonts/DMSans-Regular.ttf");
        medium = Typeface.createFromAsset(context.getAssets(), "fonts/DMSans-Medium.ttf");
        semibold = Typeface.createFromAsset(context.getAssets(), "fonts/DMSans-SemiBold.ttf");
        bold = Typeface.createFromAsset(context.getAssets(), "fonts/DMSans-Bold.ttf");
        display = Typeface.createFromAsset(context.getAssets(), "fonts/SpaceGrotesk-Bold.ttf");
        display600 = Typeface.createFromAsset(context.getAssets(), "fonts/SpaceGrotesk-SemiBold.ttf");
    }

    /** Face every text view under root. A view tagged
     * regular/w500/w600/bold/display/display600 gets that face; anything else
     * takes DM Sans bold or regular by whether its current face is bold. */
    static void fonts(View root) {
        load(root.getContext());
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            Object tag = view.getTag();
            // A missing or non-String tag becomes the empty string and takes the default branch.
            String weight = tag instanceof String ? (String) tag : "";
            Typeface current = view.getTypeface();
            // Boldness is read before the face is replaced. An untagged view styled bold therefore
            // gets DM Sans Bold, and an untagged plain one gets Regular.
            boolean heavy = current != null && current.isBold();
            switch (weight) {
                case "w500": view.setTypeface(medium); break;
                case "w600": view.setTypeface(semibold); break;
                case "bold": view.setTypeface(bold); break;
                case "display": view.setTypeface(display); break;
                case "display600": view.setTypeface(display600); break;
                case "regular": view.setTypeface(regular); break;
                default: view.setTypeface(heavy ? bold : regular);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Recurses depth-first into every child, so nested layouts are dressed by one call on
            // the root.
            for (int i = 0; i < group.getChildCount(); i++) fonts(group.getChildAt(i));
        }
    }

    static int dp(Context context, float value) {
        // Multiplies by screen density and rounds; for example, 16 dp at density 2.75 gives 44 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** "now" under a minute, "27 min" under an hour, then the clock today or a relative date. */
    static String when(long time) {
        long ago = System.currentTimeMillis() - time;
        // A time in the future also gives "now", since ago is negative.
        if (ago < 60_000) return "now";
        // Integer division truncates, so 27.9 minutes shows "27 min".
        if (ago < 60 * 60_000) return (ago / 60_000) + " min";
        // Older than an hour but still today shows a 24-hour clock, such as "09:05". Earlier days
        // fall through to Android's relative span.
        if (time >= MessageLog.startOfToday()) {
            return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
        }
        return DateUtils.getRelativeTimeSpanString(time).toString();
    }

    /** "A few seconds ago", "A minute ago", "42 minutes ago" and so on. */
    static String ago(long time) {
        // Zero or a negative time means the event never happened.
        if (time <= 0) return "Not yet";
        long s = (System.currentTimeMillis() - time) / 1000;
        if (s < 60) return "A few seconds ago";
        if (s < 120) return "A minute ago";
        // For example, 150 seconds gives "2 minutes ago".
        if (s < 3600) return (s / 60) + " minutes ago";
        if (s < 7200) return "An hour ago";
        // There is no day unit, so two days show as "48 hours ago".
        return (s / 3600) + " hours ago";
    }
}
