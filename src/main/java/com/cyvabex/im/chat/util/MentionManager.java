/*
 * Tracks mentions, each an "@" name in a fixed color, inside a SimpleEditText and keeps their
 * character ranges in step with edits so each mention acts as one unit. The render and insert
 * methods write mention text into the editor and record each range in spans, shifting later ranges
 * by the inserted length. A selection listener then watches cursor moves and length changes: it
 * widens range selections over mentions, shifts or drops ranges on edits, and pushes a cursor out
 * of a mention. A text watcher starts a mention search when "@" is typed and deletes a whole
 * mention when a character at or next to it is removed. Touch and layout listeners report taps and
 * line growth.
 */
package com.cyvabex.im.chat.util;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.edittext.SimpleEditText;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MentionManager {
    /**
     * Anything that can be mentioned; only its display name is used to build the mention text.
     */
    public interface MentionTarget {
        String getName();
    }

    /**
     * Callbacks to the host; every call site checks for a null listener first.
     */
    public interface MentionListener {
        boolean shouldInterceptSelection();
        void onMentionRemoved(MentionTarget target);

        void onMentionSearch();
        void onScrollRequested(int dy);
        void onBeforeTextChanged(CharSequence s, int start, int count, int after);
        void onTextLengthChanged(int length);
        void onTap();
    }

    // func: facility-function class for mention func
    // usage: binding by EditText and complete the action of caption added in the way of mention-like oper

    class MentionSpan {
        /**
         * Range of the mention text in the editor: start is the first character and end is the
         * index just past the last one; -1 means unset.
         */
        public int start = -1;
        public int end = -1;
        public MentionTarget target;

        public MentionSpan(int start, int end, MentionTarget target) {
            this.start = start;
            this.end = end;
            this.target = target;
        }

        @Override
        public String toString() {
            return "Position{" + target.getName() + ", start=" + start + ", finish=" + end + "}";
        }
    }

    /**
     * Cursor position at the last handled selection change; the edit branches measure shifts from
     * it.
     */
    private int lastSelection;
    /**
     * Length of the last range selection, taken off the shift when typing replaces it; zero
     * otherwise.
     */
    private int selectionLength;
    /**
     * Mentions overlapped by the last range selection, dropped if the next edit replaces that
     * selection.
     */
    private ArrayList<MentionSpan> spansInSelection = new ArrayList<>();
    /**
     * Line count at the previous layout pass, used to detect the editor gaining a line.
     */
    private int lastLineCount = 1;
    /**
     * All mentions currently in the text. The list is not kept in position order, because new
     * mentions are appended wherever they are inserted.
     */
    private ArrayList<MentionSpan> spans = new ArrayList<>();
    private SimpleEditText editText;
    /**
     * Set while this class writes mentions into the text and cleared one second after the last
     * write by resetRunnable. While it is set, a length change only resyncs touchTextLength
     * instead of shifting ranges.
     */
    private boolean suppressWatch = false;
    private TextWatcher textWatcher;
    /**
     * Time and raw screen position of the last ACTION_DOWN, used for tap detection.
     */
    private long touchTime;
    private float touchX;
    private float touchY;
    /**
     * Text length captured on ACTION_DOWN and after each handled change. A different length at
     * selection time means the text changed since then.
     */
    private int touchTextLength;
    /**
     * Maximum movement in pixels, 12dp, for a press to still count as a tap.
     */
    private int touchSlop;
    /**
     * Distance, 50dp, passed to onScrollRequested each time the editor gains a line.
     */
    private int scrollDistance;
    private MentionListener listener;

    public MentionManager(SimpleEditText editText, MentionListener listener) {
        this.editText = editText;
        this.listener = listener;
        // The touch listener set here replaces any touch listener set earlier on the editor.
        initListeners();
    }

    private void initListeners() {
        touchSlop = DisplayUtils.dpToPxDefault(12.0F);
        scrollDistance = DisplayUtils.dpToPxDefault(50.0F);
        editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int currentLineCount = editText.getLineCount();
                // Runs on every layout pass; it asks for a scroll only when the line count rose,
                // not when it fell.
                if (currentLineCount > lastLineCount) {
                    if (listener != null) {
                        listener.onScrollRequested(scrollDistance);
                    }
                }
                lastLineCount = currentLineCount;
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Length at touch down lets a later selection change tell whether the text was
                    // edited in between.
                    touchTextLength = editText.getText().length();
                    touchTime = System.currentTimeMillis();
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    touchDirection = 0;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Drag direction is tracked only once the text exceeds six lines: a downward
                    // drag past dragDistance sets -1 and any other move sets 1. The selection
                    // listener uses it to choose which side of a mention the cursor exits to.
                    int maxLines = 6;
                    if (editText.getLineCount() > maxLines) {
                        if (event.getRawY() - touchY > dragDistance) {
                            touchDirection = -1;
                        } else {
                            touchDirection = 1;
                        }
                    }
                } else if (listener != null &&
                    (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    // A tap is a release or cancel within 400 ms that either stayed within
                    // touchSlop or happened while the text fits within the editor's max lines; a
                    // 500 ms press is never a tap.
                    long duration = System.currentTimeMillis() - touchTime;
                    if (duration > 0 && duration <= 400) {
                        float dX = Math.abs(event.getRawX() - touchX);
                        float dY = Math.abs(event.getRawY() - touchY);
                        if ((dX < touchSlop && dY < touchSlop) ||
                                editText.getLineCount() <= editText.getMaxLines()) {
                            listener.onTap();
                        }
                    }
                }

                // Returning false leaves the event to the editor's own cursor and scroll handling.
                return false;
            }
        });
        editText.setSelectionListener(new SimpleEditText.SelectionListener() {
            @Override
            public boolean onBackPressed() {
                if (listener != null) {
                    // Back is consumed only if the host asks for it.
                    return listener.shouldInterceptSelection();
                }
                return false;
            }

            @Override
            public void onSelectionChanged2(int selStart, int selEnd) {
                if (editText == null) {
                    return;
                }

                // 空内容时，同步清理数据
                if (selStart == 0 && editText.getText().toString().length() == 0) {
                    if (listener != null) {
                        listener.onTextLengthChanged(0);
                    }
                    spans.clear();
                    return;
                }

                // With no mentions there is nothing to adjust, but the length baseline is still
                // refreshed so the first edit after a mention is added is measured from the right
                // length.
                if (spans.size() == 0) {
                    touchTextLength = editText.getText().length();
                    return;
                }

                // A range selection is widened to cover every mention it partly overlaps, and
                // those mentions are remembered for the next edit. For example, a mention at 5..10
                // with selection 7..12 becomes selection 5..12. A range reported while an edit is
                // in progress (length changed) is handled as that edit below.
                if (selEnd > selStart && touchTextLength == editText.getText().length()) {
                    lastSelection = selStart;
                    selectionLength = selEnd - selStart;

                    spansInSelection.clear();
                    int realStart = selStart;
                    int realEnd = selEnd;
                    for (MentionSpan span : spans) {
                        // Overlap test: the mention straddles the selection start, or it begins
                        // inside the selection.
                        if ((span.start < selStart && span.end > selStart) ||
                                (span.start >= selStart && span.start < selEnd)) {
                            if (span.start < realStart) {
                                realStart = span.start;
                            }
                            if (span.end > realEnd) {
                                realEnd = span.end;
                            }
                            spansInSelection.add(span);
                        }
                    }
                    // The selection is reset only when it actually grew.
                    if (realStart < selStart || realEnd > selEnd) {
                        editText.setSelection(realStart, realEnd);
                    }
                    return;
                }

                // A length change since the last touch or handled change is treated as an edit,
                // and the cursor movement gives the shift for mentions after lastSelection.
                if (touchTextLength != editText.getText().length()) {
                    // Ranges for text written by this class were already placed by the writer, so
                    // only the baselines are reset.
                    if (suppressWatch) {
                        selectionLength = 0;
                        spansInSelection.clear();
                        touchTextLength = editText.getText().length();
                        return;
                    }

                    updateSpans();
                    // Forward movement means inserted text. For example, with lastSelection 4 and
                    // "ab" typed, selStart is 6 and a mention at 10..15 moves to 12..17. Typing over
                    // a range selection, or a jump of more than 2 after one, is read as the selected
                    // mentions being replaced, so they are dropped and the selected length is taken
                    // off the shift.
                    if (selStart > lastSelection) {
                        if (!spansInSelection.isEmpty() &&
                                (selStart - lastSelection > 2 || selectionLength > 0)) {
                            for (MentionSpan span : spansInSelection) {
                                // contains and remove compare by identity because MentionSpan does
                                // not override equals; a mention already removed by the watcher is
                                // skipped.
                                if (spans.contains(span)) {
                                    spans.remove(span);
                                    if (listener != null) {
                                        listener.onMentionRemoved(span.target);
                                    }
                                }
                            }
                        }

                        for (MentionSpan span : spans) {
                            // Mentions before the old cursor are unaffected by text added after
                            // it.
                            if (span.start < lastSelection) {
                                continue;
                            }
                            // The shift is the cursor advance minus the replaced length. For
                            // example, with "abcDEFGHij", a selection of 3..8 replaced by typing
                            // "x" gives lastSelection 3, selStart 4 and selectionLength 5, so
                            // later mentions move by 4-3-5 = -4.
                            span.start += selStart - lastSelection - selectionLength;
                            span.end += selStart - lastSelection - selectionLength;
                        }
                        lastSelection = selStart;
                        updateSpans();
                    } else if (selStart < lastSelection) {
                        if (!spansInSelection.isEmpty() &&
                                lastSelection - selStart > 2) {
                            for (MentionSpan span : spansInSelection) {
                                if (spans.contains(span)) {
                                    spans.remove(span);
                                    if (listener != null) {
                                        listener.onMentionRemoved(span.target);
                                    }
                                }
                            }
                        }

                        for (MentionSpan span : spans) {
                            if (span.start < lastSelection) {
                                continue;
                            }
                            span.start -= lastSelection - selStart;
                            span.end -= lastSelection - selStart;
                        }
                        lastSelection = selStart;
                        updateSpans();
                    } else {
                        if (selectionLength > 0) {
                            // Cursor unchanged but length changed means a range selection was
                            // deleted in place. For example, selecting 3..8 and pressing delete
                            // leaves the cursor at 3 and dCount at -5, so a mention at 10..14
                            // moves to 5..9.
                            int dCount = editText.getText().length() - touchTextLength;
                            if (dCount != 0) {
                                // parallel to first judgement
                                if (!spansInSelection.isEmpty()) {
                                    for (MentionSpan span : spansInSelection) {
                                        if (spans.contains(span)) {
                                            spans.remove(span);
                                            if (listener != null) {
                                                listener.onMentionRemoved(span.target);
                                            }
                                        }
                                    }
                                }

                                for (MentionSpan span : spans) {
                                    if (span.start < selStart) {
                                        continue;
                                    }
                                    span.start += dCount;
                                    span.end += dCount;
                                }
                                lastSelection = selStart;
                                updateSpans();
                            }
                        }
                    }
                    // Whichever branch ran, the range selection is consumed and the length
                    // baseline is resynced, so the next change is measured from here.
                    selectionLength = 0;
                    spansInSelection.clear();
                    touchTextLength = editText.getText().length();
                    return;
                }

                try {
                    lastSelection = editText.getSelectionStart();
                    // On a plain cursor move the remembered mentions are kept once after a range
                    // selection collapses to a caret, so the edit that follows can still drop
                    // them.
                    if (selectionLength == 0) {
                        spansInSelection.clear();
                    }
                    selectionLength = 0;
                    // a cursor placed inside a mention is moved out of it
                    if (selStart != 0 &&
                            selStart != editText.getText().length()) {
                        for (int i = 0; i < spans.size(); i++) {
                            MentionSpan span = spans.get(i);
                            if (selStart > span.start && selStart < span.end) {
                                // At the very end of the text the cursor goes to the mention end.
                                // Otherwise it goes one past the end, over the following space, or
                                // one before the start after a downward drag. For example, a
                                // mention at 4..9 with the cursor at 6 moves the cursor to 10, or
                                // to 3 after a downward drag.
                                if (span.end + 1 > editText.getText().length()) {
                                    editText.setSelection(span.end);
                                    lastSelection = span.end;
                                } else {
                                    if (touchDirection == -1) {
                                        editText.setSelection(span.start - 1);
                                        lastSelection = span.start - 1;
                                    } else {
                                        editText.setSelection(span.end + 1);
                                        lastSelection = span.end + 1;
                                    }
                                }
                                // Only the first mention containing the cursor is handled.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        editText.addTextChangedListener(textWatcher = new TextWatcher() {
            // Set only on changes that shrink the text by one character, which are the only
            // changes that read it.
            String lastChar = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (count - after == 1) {
                    // The character at start is the first one about to be removed.
                    lastChar = getCharString(s, start);
                }
                if (listener != null) {
                    listener.onBeforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A net gain of one character starts a mention search if that character is an "@"
                // symbol placed at the start or after a character that is not an ASCII letter or
                // digit. For example, "@" typed after "hi " searches, but after "hi" it does not.
                if (count - before == 1) {
                    // The start == 0 test comes first so that isMentionStart never reads index -1.
                    if (start == 0 || separatorFilter.isMentionStart(s, start, before, count)) {
                        String currentChar = getCharString(s, start);
                        if (ChatMessageUtils.isAtSymbol(currentChar)) {
                            if (listener != null) {
                                listener.onMentionSearch();
                            }
                        }
                    }
                } else if (before - count == 1 && lastChar.equals(" ")) {
                    for (MentionSpan span : spans) {
                        if (start != span.end) {
                            continue;
                        }

                        int index = spans.indexOf(span);
                        Editable text = editText.getText();

                        try {
                            text.delete(span.start, span.end);
                            spans.remove(span);
                            restoreSpan(index, span);
                            if (listener != null) {
                                listener.onMentionRemoved(span.target);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only the first matching mention is removed.
                        break;
                    }
                } else if (before - count == 1) {
                    // Any other one-character deletion next to or inside a mention removes the
                    // whole mention; findSpanIndex treats both ends of a range as inside it.
                    int index = findSpanAtCursor();
                    if (index != -1) {
                        MentionSpan span = spans.get(index);
                        Editable text = editText.getText();

                        try {
                            text.delete(span.start, span.end);
                            MentionSpan spanDeleted = spans.remove(index);
                            restoreSpan(index, span);
                            if (listener != null) {
                                listener.onMentionRemoved(spanDeleted.target);
                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reports the trimmed length, so text of only spaces counts as empty.
                String text = editText.getText().toString();
                text = text.trim();
                int length = text.length();
                if (length > 0) {
                    text.startsWith(" ");
                }
                if (listener != null) {
                    listener.onTextLengthChanged(length);
                }
            }
        });
    }

    public void renderText(String textContent, boolean isMentionAll, List<AtMsg.AtUser> userList) {
        if (editText == null) {
            return;
        }

        spans.clear();
        try {
            SpannableStringBuilder spannable = new SpannableStringBuilder();

            spannable.append(
                    EmojiUtils.replaceEmojis(
                        textContent,
                        editText.getPaint().getFontMetricsInt(),
                        (int) editText.getTextSize(),
                        false
                    )
            );

            if (isMentionAll) {
                String allMembers = AppEnv.getAppContext().getResources().getString(R.string.all_members);
                String atMembers = "@" + allMembers;
                int start = textContent.indexOf(atMembers);
                if (start >= 0) {
                    // Suppression keeps the selection listener from shifting the new ranges when
                    // setText changes the length.
                    suppressWatch = true;
                    scheduleReset();

                    int end = start + atMembers.length();
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(buildMentionSpan(allMembers));
                    spannable = spannable.replace(start, end, builder);

                    // The all-members mention uses user id -1 with the localized all-members name.
                    MentionSpan span = new MentionSpan(
                            start,
                            end,
                            new AtMsg.AtUser(-1L, AppEnv.getAppContext().getResources().getString(R.string.all_members)));
                    spans.add(span);
                }
            } else {
                if (userList != null) {
                    suppressWatch = true;
                    scheduleReset();

                    for (AtMsg.AtUser item : userList) {
                        if (TextUtils.isEmpty(item.userName)) {
                            continue;
                        }

                        String atMember = "@" + item.userName;
                        int start = textContent.indexOf(atMember);
                        int end = start + atMember.length();
                        if (start >= 0) {
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(buildMentionSpan(item.userName));
                            spannable = spannable.replace(start, end, builder);

                            MentionSpan span = new MentionSpan(start, end, item);
                            spans.add(span);
                        }
                    }
                }
            }

            // An empty result leaves the editor text untouched even though spans was already
            // cleared; otherwise the cursor is placed at the end.
            if (spannable != null && spannable.length() > 0) {
                editText.setText(spannable);
                editText.setSelection(spannable.length());
                lastSelection = spannable.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the one-second timer, so suppressWatch stays set until a second after the last
     * call.
     */
    public void scheduleReset() {
        AppEnv.getHandler().removeCallbacks(resetRunnable);
        AppEnv.getHandler().postDelayed(resetRunnable, 1_000);
    }

    public void detachWatcher() {
        editText.removeTextChangedListener(textWatcher);
    }

    public void attachWatcher() {
        if (textWatcher != null) {
            editText.addTextChangedListener(textWatcher);
            // Replays afterTextChanged so the host gets the current length after edits made while
            // the watcher was detached.
            textWatcher.afterTextChanged(editText.getText());
        }
    }

    /**
     * True when the text has one character or when the character before start is not an ASCII
     * letter or digit.
     */
    private MentionBoundaryFilter separatorFilter = new MentionBoundaryFilter() {
        @Override
        public boolean isMentionStart(CharSequence s, int start, int before, int count) {
            if (s.length() > 1) {
                char charAt = s.charAt(start - 1);
                // 数字和英文字不行
                if ((charAt >= 'a' && charAt <= 'z') ||
                        (charAt >= 'A' && charAt <= 'Z') ||
                        (charAt >= '0' && charAt <= '9')) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    };

    /**
     * Returns the character at position, or "" for empty text or a negative position; a position
     * at or past the end throws from subSequence.
     */
    private String getCharString(CharSequence s, int position) {
        if (s.length() > 0 && position >= 0) {
            return s.subSequence(position, position + 1).toString();
        } else {
            return "";
        }
    }

    private void restoreSpan(int index, MentionSpan spanDeleted) {
    }

    /**
     * Moves every mention that starts at or after position by delta. For example,
     * shiftSpansFrom(5, 4) moves 5..9 to 9..13 and leaves 2..4 alone.
     */
    private void shiftSpansFrom(int position, int delta) {
        for (MentionSpan span : spans) {
            if (span.start >= position) {
                span.start += delta;
                span.end += delta;
            }
        }
    }

    /**
     * Index of the mention holding the cursor, or -1 when there is none.
     */
    public int findSpanAtCursor() {
        int start = editText.getSelectionStart();
        return findSpanIndex(start);
    }

    /**
     * Returns the first mention whose range holds position, with both ends inclusive, so the
     * position just after a mention still matches. For example, a mention at 3..7 matches
     * positions 3 through 7.
     */
    public int findSpanIndex(int position) {
        for (int i = 0; i < spans.size(); i++) {
            MentionSpan span = spans.get(i);
            if (position >= span.start && position <= span.end) {
                return i;
            }
        }
        return -1;
    }

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            suppressWatch = false;
        }
    };

    public void updateSpans() {
    }

    /**
     * -1 after a downward drag, 1 after any other move in long text and 0 after a press; it picks
     * the exit side when the cursor lands inside a mention.
     */
    private int touchDirection = 0;
    /**
     * A vertical drag longer than this, 20dp, counts as downward.
     */
    private int dragDistance = DisplayUtils.dpToPxDefault(20.0F);

    public interface MentionBoundaryFilter {
        boolean isMentionStart(CharSequence s, int start, int before, int count);
    }

    public void replaceAtWithMention(MentionTarget target) {
        if (target == null) {
            return;
        }

        // Suppression is set before editing so the selection listener leaves these inserts to this
        // method.
        suppressWatch = true;
        scheduleReset();

        // replace the "@" before the cursor when inserting a mention
        int selectionStart = editText.getSelectionStart();
        Editable text = editText.getText();
        if (text == null) {
            return;
        }

        if (selectionStart >= 1) {
            String currentChar = text.subSequence(selectionStart - 1, selectionStart).toString();
            if (ChatMessageUtils.isAtSymbol(currentChar)) {
                text.replace(selectionStart - 1, selectionStart, "");
                shiftSpansFrom(selectionStart, -1);
                editText.setSelection(selectionStart - 1);
                selectionStart = selectionStart - 1;
            }
        }

        CharSequence span = buildMentionSpan(target.getName());
        text.insert(selectionStart, (CharSequence) span);
        text.insert(selectionStart + span.length(), " ");

        int spanFinish = selectionStart + span.length();

        MentionSpan mentionSpan = new MentionSpan(selectionStart, spanFinish, target);
        // Runs before the new range is added, so only existing mentions move and the new one is
        // not shifted by its own insertion.
        shiftSpansFrom(selectionStart, span.length() + 1);

        if (mentionSpan.end + 1 > text.length()) {
            int position = text.length();
            editText.setSelection(position);
            lastSelection = position;
        } else {
            int position = mentionSpan.end + 1;
            editText.setSelection(position);
            lastSelection = position;
        }

        spans.add(mentionSpan);
    }

    /**
     * Renders emoji in text with the editor's font metrics and size, or returns the text unchanged
     * when there is no editor.
     */
    public CharSequence formatText(String text)
    {
        if (editText != null) {
            SimpleEditText editText = this.editText;
            CharSequence spannedText = EmojiUtils.replaceEmojis(
                text,
                editText.getPaint().getFontMetricsInt(),
                (int) editText.getTextSize(),
                false);
            return spannedText;
        }
        return text;
    }

    public void insertMention(MentionTarget target) {
        suppressWatch = true;
        scheduleReset();
        int selectionStart = editText.getSelectionStart();
        Editable text = editText.getText();

        // At position 0 no leading space is added.
        if (selectionStart >= 1) {
            String string = text.subSequence(selectionStart - 1, selectionStart).toString();
            if (!string.equals(" ")) {
                text.insert(selectionStart, " ");
                shiftSpansFrom(selectionStart, 1);
                editText.setSelection(selectionStart + 1);
                selectionStart++;
            }
        }

        CharSequence span = buildMentionSpan(target.getName());
        text.insert(selectionStart, (CharSequence) span);
        text.insert(selectionStart + span.length(), " ");

        int spanFinish = selectionStart + span.length();

        MentionSpan mentionSpan = new MentionSpan(selectionStart, spanFinish, target);
        shiftSpansFrom(selectionStart, span.length() + 1);

        int position;
        if (mentionSpan.end + 1 > text.length()) {
            position = text.length();
        } else {
            position = mentionSpan.end + 1;
        }
        editText.requestFocus();
        editText.setSelection(position);
        lastSelection = position;

        spans.add(mentionSpan);
    }

    // inserts several mentions one after another at the cursor
    public void insertMentions(List<? extends MentionTarget> targets) {
        suppressWatch = true;
        scheduleReset();
        int selectionStart = editText.getSelectionStart();
        Editable text = editText.getText();

        // replace the "@" before the cursor when inserting mentions
        if (text == null) {
            return;
        }

        if (selectionStart >= 1) {
            String currentChar = text.subSequence(selectionStart - 1, selectionStart).toString();
            if (ChatMessageUtils.isAtSymbol(currentChar)) {
                text.replace(selectionStart - 1, selectionStart, "");
                shiftSpansFrom(selectionStart, -1);
                editText.setSelection(selectionStart - 1);
                selectionStart = selectionStart - 1;
            }
        }

        // Each mention takes its length plus one space. For example, "@Al" at 0 then "@Bo" at 4.
        // The cursor is not set here, and lastSelection takes its final position.
        for (int i = 0; i < targets.size(); i++) {
            MentionTarget target = targets.get(i);
            Editable editTextEl = editText.getText();

            CharSequence span;
            MentionSpan mentionSpan;
            if (i == 0) {
                span = buildMentionSpan(target.getName());
                editTextEl.insert(selectionStart, (CharSequence) span);
                editTextEl.insert(selectionStart + span.length(), " ");
                mentionSpan = new MentionSpan(selectionStart, selectionStart + span.length(), target);
            } else {
                span = buildMentionSpan(target.getName());
                editTextEl.insert(selectionStart, (CharSequence) span);
                editTextEl.insert(selectionStart + span.length(), " ");
                mentionSpan = new MentionSpan(selectionStart, selectionStart + span.length(), target);
            }

            // Existing mentions are shifted by this mention plus its space before it is added.
            // Only then does selectionStart advance, so the next mention goes after the space.
            shiftSpansFrom(selectionStart, span.length() + 1);
            selectionStart += span.length() + 1;
            spans.add(mentionSpan);
        }
        lastSelection = editText.getSelectionStart();
    }

    /**
     * Prefixes "@", renders emoji and colors the whole result with a fixed foreground color; an
     * empty result is returned uncolored. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge
     * from taking the color.
     */
    public CharSequence buildMentionSpan(String target) {
        CharSequence charSequence = formatText("@" + target);
        SpannableString span = new SpannableString(charSequence);
        int textLength = span.length();
        if (textLength == 0) {
            return span;
        }

        span.setSpan(new ForegroundColorSpan(Color.parseColor("#0067a5")), 0, textLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
