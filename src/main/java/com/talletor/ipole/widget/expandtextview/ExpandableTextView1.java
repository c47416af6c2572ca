package com.talletor.ipole.widget.expandtextview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talletor.ipole.listener.KeyWordListener;
import com.talletor.ipole.utils.TextHelper;

/**
 * A text view for list rows that shows at most MAX_LINES_ON_SHRINK lines until it is tapped, and the
 * whole text after. The state is set from outside on every bind (updateForRecyclerView), so a list
 * can keep each row's state; taps on "@name" and "#tag" words go to backListener instead.
 */
public class ExpandableTextView1 extends TextView {
    public static final int STATE_SHRINK = 0;
    public static final int STATE_EXPAND = 1;
    private static final int MAX_LINES_ON_SHRINK = 3;

    public interface OnExpandListener {
        void onExpand(ExpandableTextView1 view);

        void onShrink(ExpandableTextView1 view);
    }

    private OnExpandListener expandListener;
    private KeyWordListener<String> backListener;
    private int expandState = STATE_SHRINK;
    /** Set by a word tap, so the click on the view that follows it does not toggle the state. */
    private boolean spanClicked;

    public ExpandableTextView1(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableTextView1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
        setEllipsize(TextUtils.TruncateAt.END);
        setOnClickListener(v -> {
            if (spanClicked) {
                spanClicked = false;
                return;
            }
            expandState = expandState == STATE_EXPAND ? STATE_SHRINK : STATE_EXPAND;
            applyState();
            if (expandListener == null) return;
            if (expandState == STATE_EXPAND) {
                expandListener.onExpand(this);
            } else {
                expandListener.onShrink(this);
            }
        });
        applyState();
    }

    private void applyState() {
        setMaxLines(expandState == STATE_EXPAND ? Integer.MAX_VALUE : MAX_LINES_ON_SHRINK);
    }

    /**
     * Shows text in the given state. futureTextViewWidth is the width the view will have once laid
     * out (0 when unknown); the line limit is applied by the view itself, so it is not needed here.
     */
    public void updateForRecyclerView(CharSequence text, int futureTextViewWidth, int expandState) {
        this.expandState = expandState;
        applyState();
        android.text.SpannableString spannable = TextHelper.INSTANCE.mentionSpans(getContext(), text, word -> {
            spanClicked = true;
            if (backListener != null) backListener.accept(word);
        });
        // A text that starts with the author's name (see userName) shows that name in bold.
        if (!TextUtils.isEmpty(userName) && text.toString().startsWith(userName)) {
            spannable.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, userName.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spannable);
    }

    /** The author name the text of a post starts with, set before updateForRecyclerView. */
    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getExpandState() {
        return expandState;
    }

    public void setExpandListener(OnExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    public KeyWordListener<String> getBackListener() {
        return backListener;
    }

    public void setBackListener(KeyWordListener<String> backListener) {
        this.backListener = backListener;
    }
}
