// Stand-in for the support-emoji library (android.support.text.emoji), which no registry serves: loads no emoji font, so text is shown as it is.
package android.support.text.emoji;

import java.util.ArrayList;
import java.util.List;

/** init() is done at once (there is nothing to load) and tells each registered InitCallback so. */
public class EmojiCompat {
    private static volatile EmojiCompat instance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        EmojiCompat compat = new EmojiCompat(config);
        instance = compat;
        for (InitCallback callback : new ArrayList<>(config.callbacks)) callback.onInitialized();
        return compat;
    }

    /** The instance made by init; before init there is none. */
    public static EmojiCompat get() {
        if (instance == null) throw new IllegalStateException("EmojiCompat is not initialized. Please call EmojiCompat.init() first");
        return instance;
    }

    /** Emoji are not replaced by images: the text comes back as it is. */
    public CharSequence process(CharSequence text) {
        return text;
    }

    public abstract static class Config {
        final List<InitCallback> callbacks = new ArrayList<>();

        protected Config() {
        }

        /** Nothing is replaced here, so this has no effect. */
        public Config setReplaceAll(boolean replaceAll) {
            return this;
        }

        public Config registerInitCallback(InitCallback callback) {
            if (callback == null) throw new NullPointerException("initCallback cannot be null");
            callbacks.add(callback);
            return this;
        }
    }

    public abstract static class InitCallback {
        public void onInitialized() {
        }

        public void onFailed(Throwable throwable) {
        }
    }
}
