// Stand-in for the support-emoji library (android.support.text.emoji), which no registry serves: the config naming a downloadable emoji font, which is never fetched.
package android.support.text.emoji;

import android.content.Context;
import android.support.v4.provider.FontRequest;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
    }
}
