/*
 * Shows a TextView's content either whole or folded: the first two lines, with the second cut
 * until the suffix fits after it, then the suffix. setContent and setSuffix must be called before
 * toggle(). toggle() stores the state, animates the parent with the shared transition and picks
 * which text to show. Folding needs the view's width, so before layout it is deferred with post.
 * Without a suffix, the full content is always shown.
 */
package com.cyvabex.im.base.views;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Folds a long text in a TextView to a few lines ending with a clickable suffix ("...more"), and
 * unfolds it again.
 */
public class ExpandableTextHelper {

    /**
     * The number of lines kept when folded. showCollapsed measures and trims the last of them, the
     * line at index 1.
     */
    private static final int COLLAPSED_LINES = 2;

    private final TextView textView;
    private final Transition transition = new AutoTransition();
    private String content = "";
    /**
     * Null until setSuffix is called. While it is null, toggle shows the full content and
     * setSuffixClickSpan does nothing.
     */
    private SpannableStringBuilder suffix;
    private boolean expanded;

    public ExpandableTextHelper(TextView textView) {
        this.textView = textView;
    }

    public void setContent(String content) {
        this.content = content == null ? "" : content;
    }

    public void setSuffix(String suffix) {
        this.suffix = new SpannableStringBuilder(suffix);
    }

    public SpannableStringBuilder getSuffix() {
        return suffix;
    }

    /**
     * Makes suffix[start, end) clickable, drawn in the colour resource.
     */
    public void setSuffixClickSpan(int start, int end, final int colorRes, final View.OnClickListener listener) {
        if (suffix == null) {
            return;
        }
        suffix.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (listener != null) {
                    listener.onClick(widget);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(textView.getContext(), colorRes));
                ds.setUnderlineText(false);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what passes taps to the ClickableSpan. Without it the suffix is
        // drawn in the colour but does not react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The animation used when the text folds or unfolds.
     */
    public Transition getTransition() {
        return transition;
    }

    public void toggle() {
        toggle(!expanded);
    }

    /**
     * expanded is written first so that a fold already queued by post can see a later change and
     * skip itself.
     */
    public void toggle(final boolean expand) {
        expanded = expand;
        if (textView.getParent() instanceof ViewGroup) {
            TransitionManager.beginDelayedTransition((ViewGroup) textView.getParent(), transition);
        }
        if (expand || suffix == null) {
            textView.setText(content);
            return;
        }
        // A width of 0 means the view is not laid out yet, so measuring waits until the posted
        // runnable runs.
        if (textView.getWidth() > 0) {
            showCollapsed();
        } else {
            textView.post(new Runnable() {
                @Override
                public void run() {
                    // If toggle(true) ran in between, the queued fold is dropped so it does not
                    // replace the expanded text.
                    if (!expanded) {
                        showCollapsed();
                    }
                }
            });
        }
    }

    private void showCollapsed() {
        // This is the width left for text inside the padding. StaticLayout wraps at it, so its
        // lines match those the view would draw.
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (width <= 0) {
            textView.setText(content);
            return;
        }
        StaticLayout layout = new StaticLayout(content, textView.getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
        // Content of two lines or fewer fits unfolded, so it is shown whole and without the
        // suffix.
        if (layout.getLineCount() <= COLLAPSED_LINES) {
            textView.setText(content);
            return;
        }
        // end starts as the exclusive end of the second line. Characters are removed one at a time
        // until the kept part of that line, plus its left offset, plus the suffix fits. For
        // example, with width 600 and a suffix of 80, the line shrinks to 520 or less. At worst it
        // stops at the line's start.
        int end = layout.getLineEnd(COLLAPSED_LINES - 1);
        float suffixWidth = textView.getPaint().measureText(suffix.toString());
        float lineStartX = layout.getLineLeft(COLLAPSED_LINES - 1);
        while (end > layout.getLineStart(COLLAPSED_LINES - 1)
                && textView.getPaint().measureText(content, layout.getLineStart(COLLAPSED_LINES - 1), end) + lineStartX + suffixWidth > width) {
            end--;
        }
        // Trailing whitespace, such as the line's break or spaces, is removed so the suffix
        // follows the last visible character.
        SpannableStringBuilder text = new SpannableStringBuilder(content.substring(0, end).replaceAll("\\s+$", ""));
        text.append(suffix);
        textView.setText(text);
    }
}
