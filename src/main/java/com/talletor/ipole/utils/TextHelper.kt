/*
 * Builds styled, clickable CharSequences for keyword hits, "@" mentions and "#" tags, supplies an
 * asset font before Android O, and rates a string's mix of characters and length as level 1, 2 or
 * 3. Each highlight method copies the text into a SpannableString and attaches click spans, plus
 * bold StyleSpans in some cases, at ranges found by indexOf or by regex matching. getTypeface
 * caches its font in a field shared by all callers. checkCharType reports its level only through
 * the listener and returns nothing.
 */
package com.talletor.ipole.utils

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import com.talletor.ipole.R
import com.talletor.ipole.global.MyApplication
import com.talletor.ipole.listener.KeyWordListener
import com.talletor.ipole.listener.TextClickable
import com.talletor.ipole.listener.TextClickableULine
import com.talletor.ipole.widget.mention.ClickSpan
import java.util.regex.Pattern

object TextHelper {
    fun highlight(context: Context, keyWords: String, text: String, listener: KeyWordListener<String>, color: Int = R.color.c_4D8FCC): CharSequence {
        if (keyWords.isEmpty()) {
            return text
        }
        // Only the first occurrence is linked. indexOf is case-sensitive, and a keyword that is
        // not found returns the plain text unchanged.
        val start = text.indexOf(keyWords)
        if (start < 0) {
            return text
        }
        val end = start + keyWords.length
        val span = TextClickable(context, keyWords, color, listener)
        val spannable: Spannable = SpannableString(text)
        spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    fun highlightKeywords(context: Context, text: String, keyword: MutableList<String>, listener: KeyWordListener<String>): CharSequence {
        val message: Spannable = SpannableString(text)
        for (i in keyword.indices) {
            val kw = keyword[i]
            if (!kw.isNullOrEmpty()) {
                // Each keyword is matched literally, so '.', '(' and similar characters in a name
                // match only themselves.
                val pattern = Pattern.compile(Pattern.quote(kw))
                // Spans never change the characters, so matching over the spannable finds the same
                // ranges as matching over text. Keywords that overlap each add their own span.
                val matcher = pattern.matcher(message)
                while (matcher.find()) {
                    val start = matcher.start()
                    val end = matcher.end()

                    //超链接形式的可点击文字
                    val clickableSpan = TextClickableULine(context.applicationContext, kw, R.color.c_white, listener)
                    message.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return message
    }

    fun highlightKeywords(context: Context, text: String, keyword: MutableList<String>,
                          color: Int, listener: KeyWordListener<String>): CharSequence {
        val message: Spannable = SpannableString(text)
        for (i in keyword.indices) {
            val kw = keyword[i]
            if (!kw.isNullOrEmpty()) {
                //获取关键字,进行高亮显示
                val p = Pattern.compile(Pattern.quote(kw))
                val m = p.matcher(message)
                while (m.find()) {
                    val start = m.start()
                    val end = m.end()

                    //普通的可点击文字
                    val clickableSpan = TextClickable(context.applicationContext, kw, color, listener)
                    message.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    //文字显示粗体
                    val styleSpan = StyleSpan(Typeface.BOLD)
                    message.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return message
    }

    private val MENTION = Pattern.compile("[@#][\\u4e00-\\u9fa5\\w\\-]+")

    /**
     * Makes every "@name" and "#tag" in text clickable, coloured as MyEmojiAppEditText colours
     * them. A tap passes the whole word, tag character included, for example "@bob".
     */
    fun mentionSpans(context: Context, text: CharSequence, listener: KeyWordListener<String>): SpannableString {
        val spannable = SpannableString(text)
        val m = MENTION.matcher(text)
        while (m.find()) {
            val word = m.group()
            // ClickSpan receives a resolved colour value, whereas TextClickable above receives a
            // colour resource id.
            val color = ContextCompat.getColor(context, if (word.startsWith("@")) R.color.c_4D8FCC else R.color.c_FABD3B)
            spannable.setSpan(ClickSpan(context, word, color, listener), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /**
     * This cache is shared by every caller. It stays null until a load succeeds.
     */
    private var typeface: Typeface? = null


    fun getTypeface(): Typeface? {
        try {
            if (typeface == null) {
                // From Android O on, nothing is loaded and every call returns null. On older
                // versions a failed load is only logged, so the next call tries again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    typeface = android.graphics.Typeface.createFromAsset(
                            MyApplication.appContext.getAssets(), "fonts/acemoji.ttf")
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }

        return typeface
    }

    fun checkCharType(str: String, singleListener: KeyWordListener<Int>) {
        // The first matching branch wins, so the order sets the result. "abc123XY" misses every
        // earlier branch and reaches 6 to 8 mixed characters, giving 2. "Ab3" gives 1. The
        // all-digit and single-case checks have no length limit, so 30 digits still give 1. An
        // empty string, or a letters-and-digits string longer than 20 characters, triggers no
        // callback.
        if (str.matches(Regex("^[0-9]+$"))) {
            singleListener.accept(1)//纯数字
        } else if (str.matches(Regex("^[a-z]+$"))) {
            singleListener.accept(1)//小写字母
        } else if (str.matches(Regex("^[A-Z]+$"))) {
            singleListener.accept(1)//大写字母
        } else if (str.matches(Regex("^[A-Z0-9]{1,5}"))) {
            singleListener.accept(2)//数字+大写字母，1-5位
        } else if (str.matches(Regex("^[A-Z0-9]{6,20}"))) {
            singleListener.accept(2)//数字+大写字母，6-20位
        } else if (str.matches(Regex("^[a-z0-9]{1,5}"))) {
            singleListener.accept(2)//数字+小写字母，1-5位
        } else if (str.matches(Regex("^[a-z0-9]{6,20}"))) {
            singleListener.accept(2)//数字+小写字母，6-20位
        } else if (str.matches(Regex("^[A-Za-z]{1,5}"))) {
            singleListener.accept(1)//只有字母，1-5位
        } else if (str.matches(Regex("^[A-Za-z]{6,20}"))) {
            singleListener.accept(2)//只有字母，6-20位
        } else if (str.matches(Regex("^[A-Za-z0-9]{1,5}"))) {
            singleListener.accept(1)//数字+字母，1-5位
        } else if (str.matches(Regex("^[A-Za-z0-9]{6,8}"))) {
            singleListener.accept(2)//数字+字母，6-8位
        } else if (str.matches(Regex("^[A-Za-z0-9]{9,20}"))) {
            singleListener.accept(3)//数字+字母，9-20位
        } else if (str.matches(Regex("[A-Za-z0-9_`~!@#$%^&*()+=|{}\':;\',\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]{1,5}"))) {
            singleListener.accept(2)// 数字、字母、特殊字符组合,1-5位
        } else if (str.matches(Regex("[A-Za-z0-9_`~!@#$%^&*()+=|{}\':;\',\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]{6,20}"))) {
            singleListener.accept(3)// 数字、字母、特殊字符组合,6-20位
        }
    }
}
