package com.talletor.ipole.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import com.talletor.ipole.R;
import com.talletor.ipole.listener.KeyWordListener;
import com.talletor.ipole.utils.TextHelper;
import com.talletor.ipole.widget.mention.ClickSpan;

/**
 * An EmojiAppTextView whose "@name" and "#tag" words are tappable. A tap on one passes the word,
 * tag character included, to backListener; a tap anywhere else passes "". When the text starts with
 * userName, a tap on that name passes the bare name to backListener0.
 */
public class MyEmojiAppTextView extends EmojiAppTextView {
    private KeyWordListener<String> backListener;
    private KeyWordListener<String> backListener0;
    private String userName;
    /** Set by a span tap, so the click on the view that follows it is not taken as a plain tap. */
    private boolean spanClicked;

    public MyEmojiAppTextView(Context context) {
        super(context);
        init();
    }

    public MyEmojiAppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyEmojiAppTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
        setOnClickListener(v -> {
            if (spanClicked) {
                spanClicked = false;
            } else if (backListener != null) {
                backListener.accept("");
            }
        });
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = TextHelper.INSTANCE.mentionSpans(getContext(), text, word -> {
            spanClicked = true;
            if (backListener != null) backListener.accept(word);
        });
        if (!TextUtils.isEmpty(userName) && text.toString().startsWith(userName)) {
            String name = userName;
            ClickSpan nameSpan = new ClickSpan(getContext(), name, ContextCompat.getColor(getContext(), R.color.c_333333), clicked -> {
                spanClicked = true;
                if (backListener0 != null) backListener0.accept(clicked);
            });
            spannable.setSpan(nameSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        super.setText(spannable, type);
    }

    public KeyWordListener<String> getBackListener() {
        return backListener;
    }

    public void setBackListener(KeyWordListener<String> backListener) {
        this.backListener = backListener;
    }

    public void setBackListener0(KeyWordListener<String> backListener0) {
        this.backListener0 = backListener0;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
