package app.media;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Abstract with one static method, so it is called statically, never instantiated.
 */
public abstract class MediaPlayerFactory {
    /** Creates a new MediaPlayer bound to the given context. */
    public static MediaPlayer createPlayer(Context context) {
        // Each call yields a separate player; the caller owns it and should release() it.
        return new MediaPlayer(context);
    }
}
