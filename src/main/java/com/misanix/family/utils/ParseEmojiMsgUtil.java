/*
 * Turns edit-box text into plain text by replacing each ImageSpan with its source string and
 * keeping all other characters as they are.
 */
package com.misanix.family.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

/**
 * 输入框内容转成要发送的文字：表情图片（ImageSpan）换回它的代码，其余文字（含系统小表情）原样保留
 */
public class ParseEmojiMsgUtil {

    public static String convertToMsg(CharSequence cs, Context mContext) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
        ImageSpan[] spans = ssb.getSpans(0, ssb.length(), ImageSpan.class);
        for (int i = spans.length - 1; i >= 0; i--) {
            String source = spans[i].getSource();
            int start = ssb.getSpanStart(spans[i]);
            int end = ssb.getSpanEnd(spans[i]);
            ssb.removeSpan(spans[i]);
            // A span with no source, or with a start of -1 because it is no longer in the text, is
            // only removed, and the characters it covered stay.
            if (source != null && start >= 0) {
                ssb.replace(start, end, source);
            }
        }
        return ssb.toString();
    }
}
