package com.elvalio.app.widgets;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.elvalio.app.app.FDTheme;
import com.google.android.material.snackbar.Snackbar;

/**
 * Utility class to display a snackbar with styling similar to the rest of the app.
 */
public class ThemedSnackbar {

    // -------------------------------------------------------------------------------------------------------
    /**
     * simple way to display an app-wide themed snackbar for a given message.
     * @param viewContainer - View owner of the snackbar
     * @param message - message to be shown
     */
    public static void show(View viewContainer, String message) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder().append(message);
        // The accent color spans the whole message. message must not be null, because its length
        // is read.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(FDTheme.getThemeAccentColor()), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Long duration. Snackbar.make looks up the parent to attach to, starting from
        // viewContainer.
        Snackbar.make(viewContainer, spannableStringBuilder, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Display snackbar with an action
     * @param viewContainer - View owner of the snackbar
     * @param message - the message text
     * @param buttonText - the text of the action button
     * @param onClickListener - the button callback
     */
    public static void showWithAction(View viewContainer, String message, String buttonText, View.OnClickListener onClickListener) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder().append(message);
        // Only the message takes the accent color. The action text is set to white below.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(FDTheme.getThemeAccentColor()), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // With LENGTH_LONG the action button disappears along with the bar when it times out.
        Snackbar.make(viewContainer, spannableStringBuilder, Snackbar.LENGTH_LONG)
            .setAction(buttonText, onClickListener)
                .setActionTextColor(Color.WHITE)
                    .show();
    }
}
