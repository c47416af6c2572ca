/*
 * Builds EditText input filters and a validation check for characters accepted by the XML
 * character test. A per-character filter strips units outside the valid XML ranges, then a regex
 * filter rejects whole insertions that match its pattern. containsInvalidChar applies the same XML
 * test plus two single-character regex checks to a finished string. Patterns in the helper methods
 * are compiled on every call.
 */
package com.talletor.ipole.utils

import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.EditText
import java.util.regex.Pattern

/**
 * 限制不合规的xml文件字符，使输入框只能输入：Unicode字符
 */
class InputFilters {

    /**
     * 创建一个表情过滤器
     */
    private fun createEmojiFilter(): InputFilter {
        return object : InputFilter {
            /**
             * Compiled once per filter instance and reused for every insertion handled by that
             * filter.
             */
            internal val emoji = Pattern.compile(
                    "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                    Pattern.UNICODE_CASE or Pattern.CASE_INSENSITIVE
            )

            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned,
                                dstart: Int, dend: Int): CharSequence? {
                val emoji = emoji.matcher(source)

                // Returning "" drops the entire inserted chunk when any part matches. Returning
                // null keeps the insertion unchanged.
                return if (emoji.find()) {
                    ""
                } else null

            }
        }
    }

    /**
     * 单个字符判断是否是Emoji表情
     */
    private fun isEmoji(c: Char): Boolean {
        val emoji = Pattern.compile(
                "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE or Pattern.CASE_INSENSITIVE)
        val matcher = emoji.matcher(c.toString())

        return matcher.find()
    }

    /**
     * 判断是否是中文字符
     */
    private fun isChinese(c: Char): Boolean {
        val chinese = Pattern.compile("[\\u4e00-\\u9fa5]+")
        val matcher = chinese.matcher(c.toString())

        return matcher.find()
    }

    /**
     * 创建一个字符过滤器 使输入框只能输入：Unicode字符
     */
    private fun createCharFilter(): InputFilter {

        return object : InputFilter {

            /**
             * Handles source[start, end), which is the text being inserted, and returns its
             * replacement.
             */
            override fun filter(source: CharSequence, start: Int, end: Int,
                                dest: Spanned, dstart: Int, dend: Int): CharSequence {

                val buffer = StringBuffer()
                var i = start
                while (i < end) {
                    // Each step examines one UTF-16 unit, not a full code point. Surrogate units
                    // fall outside every accepted range, so a high surrogate fails, and the extra
                    // increment below also skips the low surrogate that follows it. For example,
                    // "a", then a surrogate pair, then "b" yields "ab".
                    val codePoint = source[i]
                    if (isValidXmlChar(codePoint)) {
                        buffer.append(codePoint)
                    } else {
                        // 非法字符连同其后一个字符一起跳过
                        i++
                    }
                    i++
                }

                // Spans are copied only when nothing was removed, because offsets shift once
                // characters are dropped. In that case a plain buffer is returned instead.
                if (source is Spanned && buffer.length == end - start) {
                    val sp = SpannableString(buffer)
                    TextUtils.copySpansFrom(source, start, end, null, sp, 0)
                    return sp
                } else {
                    return buffer
                }
            }
        }
    }

    /**
     * 设置EditText的过滤事件
     */
    fun setInputFilters(editText: EditText) {
        // Android applies filters in array order, so the regex filter receives text the character
        // filter has already stripped.
        val filters = arrayOf(createCharFilter(), createEmojiFilter())
        editText.filters = filters
    }

    /**
     * 判断字符串里是否含有非法字符
     */
    fun containsInvalidChar(source: String): Boolean {
        // An empty string returns false. Otherwise the loop stops at the first unit that fails the
        // XML test or matches the emoji or Chinese pattern.
        val len = source.length
        for (i in 0 until len) {
            val codePoint = source[i]
            if (!isValidXmlChar(codePoint)  // 特殊字符
                    || isEmoji(codePoint) // 表情
                    || isChinese(codePoint) // 中文
            ) {
                return true //含有非法字符
            }
        }
        return false
    }

    private fun isValidXmlChar(c: Char): Boolean {
        // These are ranges of single UTF-16 units. Surrogates from D800 to DFFF and the units FFFE
        // and FFFF fall outside them, and so do control characters other than the listed ones.
        return c == '\u0000' ||
                c == '\u0009' ||
                c == '\u000A' ||
                c == '\u000D' ||
                c in '\u0020'..'\uD7FF' ||
                c in '\uE000'..'\uFFFD' ||
                c.toInt() in 65536..1114111
    }
}
