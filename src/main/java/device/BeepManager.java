package device;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * The scanner's sound settings: unless the phone is silent or vibrating, the volume keys adjust
 * the music stream while the scanner shows. The scanner plays no sound itself, so nothing is
 * prepared and close has nothing to release.
 */
public final class BeepManager {

    private final Activity activity;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public void updatePrefs() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void close() {
    }
}
