package com.talletor.ipole.widget.mention;

/**
 * Told by MyEmojiAppEditText when a mention tag ("@" or "#") has just been typed on its own.
 */
public interface MentionInputListener {
    void onMentionTrigger(String key);
}
