/*
 * Extends an emoji-capable edit text so that @ and # mention tokens are coloured and handled as
 * single units. Most text insertions run colorMentionString, which strips foreground spans,
 * recolours every regex match from mPatternMap and rebuilds mRangeArrayList. onSelectionChanged
 * and the wrapped input connection read that list to snap the cursor onto token edges. They also
 * delete a token with two backspaces, the first selecting it and the second removing it,
 * coordinated through mIsSelected and mLastSelectedRange. A nested TextWatcher reports a typed tag
 * character, pending deletions in text containing @, and an emptied field to listeners set by the
 * host.
 */
package com.talletor.ipole.widget

import android.content.Context
import android.graphics.Typeface
import android.support.text.emoji.widget.EmojiEditText
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.TextView

import com.talletor.ipole.R
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.ResultCallback
import com.talletor.ipole.utils.TextHelper
import com.talletor.ipole.widget.mention.MentionInputListener
import com.talletor.ipole.widget.mention.TextRange

import java.util.regex.Pattern

class MyEmojiAppEditText : EmojiEditText {
    /**
     * 使用HashMap，可以实现设置多个MentionString
     */
    private val mPatternMap = HashMap<String, Pattern>()

    /**
     * 每输入一个字符就保存下range，表示可以@的薄记
     */
    private var mRangeArrayList: MutableList<TextRange>? = null
    /**
     * 被选中的string的范围
     */
    private var mLastSelectedRange: TextRange? = null
    /**
     * 是否被选中
     */
    private var mIsSelected: Boolean = false
    /**
     * @字符串的颜色
     */
    private var mMentionTextColor: Int = 0

    /**
     * Colour for matches containing the # tag, set only in initData.
     */
    private var mMentionTextColor2: Int = 0
    /**
     * setText 后将光标移到末尾
     */
    private var mAction: Runnable? = null
    /**
     * mention 输入触发事件监听
     */
    private var mOnMentionInputListener: MentionInputListener? = null

    /**
     * Receives the full pre-change text with code -1 whenever characters are about to be replaced
     * or removed while the text contains @ anywhere.
     */
    private var singleListener: ResultCallback<String>? = null

    val DEFAULT_METION_TAG = "@"
    /**
     * Tag followed by one or more CJK ideographs, word characters or hyphens, so a lone tag does
     * not match.
     */
    val DEFAULT_MENTION_PATTERN = "@[\\u4e00-\\u9fa5\\w\\-]+"

    val DEFAULT_METION_TAG1 = "#"
    val DEFAULT_MENTION_PATTERN1 = "#[\\u4e00-\\u9fa5\\w\\-]+"


    fun atListener(singleListener: ResultCallback<String>) {
        this.singleListener = singleListener
    }

    constructor(context: Context?) : super(context) {
        initData()
    }

    constructor(context: Context?, attrs: AttributeSet) : super(context, attrs) {
        initData()
    }

    constructor(context: Context?, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initData()
    }

    /**
     * Registers both default patterns, so the map starts with @ and #; setPattern goes first
     * because it clears the map. The watcher is attached here once per instance.
     */
    private fun initData() {
        val type: Typeface? = TextHelper.getTypeface()
        if(type!=null) this.setTypeface(type)
        mRangeArrayList = ArrayList(5)
        setPattern(DEFAULT_METION_TAG, DEFAULT_MENTION_PATTERN)
        addPattern(DEFAULT_METION_TAG1, DEFAULT_MENTION_PATTERN1)
        mMentionTextColor = ContextCompat.getColor(context, R.color.c_4D8FCC)// 默认颜色
        mMentionTextColor2 = ContextCompat.getColor(context, R.color.c_FABD3B)// 默认颜色
        addTextChangedListener(MentionTextWatcher())
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val conn: InputConnection = super.onCreateInputConnection(outAttrs)
        // Wrapping routes soft-keyboard backspaces through the token-aware delete handling below.
        return HackInputConnection(conn, true, this)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        super.setText(text, type)
        // Posting delays the cursor move until after the current setText call returns, so the
        // cursor ends up after the last character of the new text.
        if (mAction == null) {
            mAction = Runnable { setSelection(getText()!!.length) }
        }
        post(mAction)
    }

    // @昵称 #标签
    fun setText(words: CharSequence, flag: String) {
        // Inserts tag, words and a trailing space at the selection end; text 'hi ' with the cursor
        // at 3, words 'Tom' and flag '@' becomes 'hi @Tom '. The space is the extra character
        // colorMentionString includes in the coloured range.
        val curPosition = selectionEnd
        val sendSing = flag
        if (getText() != null) {
            var txt = getText()
            txt?.insert(curPosition, "$sendSing$words ")
        }
    }

    override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
        // Only insertions trigger recoloring; deletions leave existing spans and ranges in place.
        // A lone tag is skipped because it cannot match a default pattern yet.
        if (lengthAfter > 0 && start < text.length) {
            val addString = text.subSequence(start, lengthAfter + start).toString()
            if (addString == DEFAULT_METION_TAG || addString == DEFAULT_METION_TAG1) return

            try {
                colorMentionString()
            } catch (ignored: Exception) {
            }
        }
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        try {
            // Short-circuit if we already have a range for the new selStart and selEnd
            if (mLastSelectedRange != null && mLastSelectedRange!!.matchesEitherOrder(selStart, selEnd)) {
                return
            }

            // Reset the selected state when the cursor sits at the end of the closest string
            val rangeOfClosestString = getRangeOfClosestMentionString(selStart, selEnd)
            // Moving the cursor to a token's end re-arms the two-step backspace, so the next
            // delete selects the token again rather than removing it.
            if (rangeOfClosestString != null && rangeOfClosestString.getEnd() == selEnd) {
                mIsSelected = false
            }

            val range = getRangeOfNearbyMentionString(selStart, selEnd)
            if (range == null) {
                return
            }

            // A single cursor touching a token moves to the edge nearestEdge returns; a selection
            // touching a token is widened on each side to cover it. Each setSelection call
            // re-enters this method.
            if (selStart == selEnd) {
                // We have SINGLE cursor.
                setSelection(range.nearestEdge(selStart))
            } else {
                if (selEnd < range.getEnd()) {
                    setSelection(selStart, range.getEnd())
                }
                if (selStart > range.getStart()) {
                    setSelection(range.getStart(), selEnd)
                }
            }
        } catch (ignored: Exception) {
        }

    }

    fun setPattern(tag: String, pattern: String) {
        // Drops every tag, including the default #, before adding this one; call addPattern
        // afterwards for extra tags.
        mPatternMap.clear()
        this.addPattern(tag, pattern)
    }


    fun addPattern(tag: String, pattern: String) {
        mPatternMap.put(tag, Pattern.compile(pattern))
    }


    /**
     * custom mention content color
     *
     * @param Color text color
     */
    fun setMentionTextColor(Color: Int) {
        this.mMentionTextColor = Color
    }

    /**
     * get mention contents
     *
     * @param onlyMentionString if true, this will return the mention string without tag
     */
    fun getMentionList(onlyMentionString: Boolean): List<String> {
        // Walks every pattern, skipping duplicates; substring(1) drops exactly one leading
        // character, which fits one-character tags. For '@a #b @a' the result holds '@a' and '#b'
        // once each, with tag groups in HashMap iteration order.
        val mentions = ArrayList<String>()
        if (TextUtils.isEmpty(getText()!!.toString())) {
            return mentions
        }

        for ((_, pattern) in mPatternMap) {
            val m = pattern.matcher(getText()!!.toString())

            while (m.find()) {
                var originString = m.group()
                if (onlyMentionString) {
                    originString = originString.substring(1)
                }
                if (!mentions.contains(originString)) {
                    mentions.add(originString)
                }
            }
        }

        return mentions
    }

    /**
     * get mention contents
     *
     * @param onlyMentionString if true, this will return the mention string without tag
     */
    fun getMentionList(tag: String, onlyMentionString: Boolean): ArrayList<String> {
        // Same as the method above but limited to the pattern stored under tag; an unknown tag
        // yields an empty list.
        val mentions = ArrayList<String>()
        if (TextUtils.isEmpty(getText().toString())) {
            return mentions
        }

        for ((key, pattern) in mPatternMap) {

            if (key == tag) {
                val m = pattern.matcher(getText().toString())

                while (m.find()) {
                    var originString = m.group()
                    if (onlyMentionString) {
                        originString = originString.substring(1)
                    }
                    if (!mentions.contains(originString)) {
                        mentions.add(originString)
                    }
                }
                break
            }

        }

        return mentions
    }

    fun setOnMentionInputListener(onMentionInputListener: MentionInputListener) {
        mOnMentionInputListener = onMentionInputListener
    }

    /**
     * color mention string
     */
    private fun colorMentionString() {
        // Resetting here means any recoloring insertion cancels a pending token selection.
        mIsSelected = false
        mRangeArrayList?.clear()

        val text = getText()

        if (text == null || TextUtils.isEmpty(text.toString())) {
            return
        }

        // Removes every ForegroundColorSpan in the text, not only those added here, so other
        // foreground colours are lost on each recolor.
        val spansToRemove = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
        for (span in spansToRemove) {
            text.removeSpan(span)
        }
        var currentTextString = text.toString()
        // Color mention string
        for ((_, pattern) in mPatternMap) {
            val m = pattern.matcher(currentTextString)
            var nextIndex = -1
            var end = -1

            while (m.find()) {
                //用于查找多次出现的相同字段。
                val originString = m.group()
                // The start comes from indexOf searching past the previous match of this pattern,
                // and the range takes one character after the match, clamped to the text length.
                // For 'hi @Tom x' the match '@Tom' gives start 3 and end 8, covering '@Tom '; for
                // '@Tom' alone end 5 is clamped to 4.
                val start = currentTextString.indexOf(originString, if (nextIndex == -1) 0 else nextIndex)
                end = start + originString.length + 1
                if (end > currentTextString.length) {
                    end = currentTextString.length
                }
                nextIndex = start + originString.length

                // The colour follows which tag the match contains; a match containing both tags
                // gets both spans.
                if (originString.contains(DEFAULT_METION_TAG)) {
                    text.setSpan(ForegroundColorSpan(mMentionTextColor), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                if (originString.contains(DEFAULT_METION_TAG1)) {
                    text.setSpan(ForegroundColorSpan(mMentionTextColor2), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // Ranges keep the same clamped end as the span, so cursor and delete logic treat
                // the trailing character as part of the token.
                mRangeArrayList?.add(TextRange(start, end))
            }
        }
    }

    /**
     * Used for backspace and the end-of-token reset; the selection must satisfy containsRange for
     * some stored range.
     */
    private fun getRangeOfClosestMentionString(selStart: Int, selEnd: Int): TextRange? {
        return mRangeArrayList?.firstOrNull { it.containsRange(selStart, selEnd) }
    }

    /**
     * Looser than the lookup above: the first range whose overlaps check passes, which drives
     * cursor snapping.
     */
    private fun getRangeOfNearbyMentionString(selStart: Int, selEnd: Int): TextRange? {
        return mRangeArrayList?.firstOrNull { it.overlaps(selStart, selEnd) }
    }

    private inner class MentionTextWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            // count > 0 means existing characters are about to be replaced; the @ check runs on
            // the whole old text, not only the removed part.
            if (count > 0 && charSequence.contains("@")) {
                singleListener?.callBack(-1, charSequence.toString())
            }
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Only a single inserted character is compared with the tag keys, so typing # calls
            // onMentionTrigger('#') while pasting '#x' does not.
            if (count == 1) {
                try {
                    if (!TextUtils.isEmpty(s)) {
                        val inputContent = s.toString()[start]
                        for ((key) in mPatternMap) {
                            if (key == inputContent.toString() && mOnMentionInputListener != null) {
                                mOnMentionInputListener?.onMentionTrigger(key)
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }

        override fun afterTextChanged(s: Editable) {
            // Fires only when the text becomes empty; nothing is reported when it becomes
            // non-empty again.
            if (s.isEmpty()) {
                emptyListener?.accept(true)
            }
        }
    }

    private inner class HackInputConnection(target: InputConnection, mutable: Boolean,
                                            private val editText: MyEmojiAppEditText) : InputConnectionWrapper(target, mutable) {

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Two-step delete: for 'hi @Tom ' with range 3..8 and the cursor at 8, the first
            // backspace selects 3..8 and is consumed; the second, with mIsSelected true, deletes
            // the selection normally.
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DEL) {
                val selectionStart = editText.selectionStart
                val selectionEnd = editText.selectionEnd

                val range = getRangeOfClosestMentionString(selectionStart, selectionEnd)

                if (range == null) {
                    mIsSelected = false
                    return super.sendKeyEvent(event)
                }

                // A cursor at the range start deletes the character before the token, so the event
                // passes straight through.
                if (mIsSelected || selectionStart == range.getStart()) {
                    mIsSelected = false
                    return super.sendKeyEvent(event)
                }
                mIsSelected = true
                // Must be set before setSelection so onSelectionChanged recognises the reversed
                // selection and returns early.
                mLastSelectedRange = range
                setSelection(range.getEnd(), range.getStart())
                return true
            } else {
                return super.sendKeyEvent(event)
            }
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // Soft keyboards can delete one character via deleteSurroundingText(1, 0) instead of
            // key events; turning that into a DEL down/up pair routes it through the handler
            // above. The up event falls through to the wrapped connection, and the result is true
            // only if both sends return true.
            return if (beforeLength == 1 && afterLength == 0) {
                (sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)))
            } else super.deleteSurroundingText(beforeLength, afterLength)

        }
    }

    /**
     * Called with true from the watcher each time the text becomes empty; null means no
     * notification.
     */
    private var emptyListener: KeyWordListener<Boolean>? = null

    fun setEmptyListener(emptyListener: KeyWordListener<Boolean>?) {
        this.emptyListener = emptyListener
    }
}
