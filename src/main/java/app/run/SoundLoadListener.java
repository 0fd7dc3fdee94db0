package app.run;

import android.media.SoundPool;

/** Mode 1 plays a sound as soon as it is loaded; mode 0 only loads it ahead. */
public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final int mode;

    public SoundLoadListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int sampleId, int status) {
        if (mode == 1 && status == 0) {
            RunFragment.soundStreamId = pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }
}
