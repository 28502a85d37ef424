/*
 * Loads one raw track into a MediaPlayer set to loop, so after start() it replays until release();
 * callers set the volume for each channel.
 */
package sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.lorreza.spaceship.R;

/**
 * The looping background music.
 */
public class BgMusic {

	private final MediaPlayer mediaPlayer;

	public BgMusic(Context context) {
		mediaPlayer = MediaPlayer.create(context, R.raw.bg_music);
		mediaPlayer.setLooping(true);
	}

	public void start() {
		mediaPlayer.start();
	}

	public void setVolume(float left, float right) {
		mediaPlayer.setVolume(left, right);
	}

	public void release() {
		mediaPlayer.release();
	}
}
