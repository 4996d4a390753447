/*
 * Builds the parts of the reminder overlay and keeps the overlay root in a shared static field.
 * Each button built here captures an action, group, step and dose time. On click, send passes
 * these to MedReminderHelper.actionIntent and fires the PendingIntent it returns. A cancelled
 * intent is ignored, so the click then does nothing.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The reminder overlay on screen and the parts its card is built from.
 */
public final class OverlayHelper {
    // The overlay root currently added to the window manager, or null when none is shown
    public static FrameLayout overlayView;

    /**
     * Converts dp to pixels by the screen density, rounded to the nearest pixel; for example, 12
     * dp at density 2.75 gives 33 pixels.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A button styled like the overlay's Close button: filled gives a solid background with white
     * text, otherwise a light background with coloured text and stroke. A click sends action for
     * the group, step and dose to MedAlarmReceiver.
     */
    public static Button actionButton(final Context context, int color, final int gid, final int step,
            final long doseTime, String label, boolean filled, final String action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Clearing the state list animator removes the default press elevation animation.
        button.setStateListAnimator(null);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(context, 12));
        if (filled) {
            bg.setColor(color);
            button.setTextColor(Color.WHITE);
        } else {
            // The light fill is used only for the outlined style; the given colour then goes to
            // the stroke and the text.
            bg.setColor(Color.parseColor("#F1FBF7"));
            bg.setStroke(dp(context, 1), color);
            button.setTextColor(color);
        }
        button.setBackground(bg);
        // Sets both the TextView and the View minimum height, so neither floor is below 48 dp.
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        // The lambda captures the final parameters, so every click resends the same action, group,
        // step and dose time.
        button.setOnClickListener(v -> send(context, action, gid, step, doseTime));
        return button;
    }

    /**
     * Package-private so MedActionListener can send directly. A CanceledException from a cancelled
     * PendingIntent is swallowed.
     */
    static void send(Context context, String action, int gid, int step, long doseTime) {
        try {
            MedReminderHelper.actionIntent(context, action, gid, step, doseTime).send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }
}
