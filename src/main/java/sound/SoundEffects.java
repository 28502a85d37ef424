/*
 * Loads four short raw clips into one SoundPool when constructed and plays each by the sample ID
 * that load() returned; release() frees the pool and its samples.
 */
package sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lorreza.spaceship.R;

/**
 * The game's short sound effects, loaded once.
 */
public class SoundEffects {

	/**
	 * Up to four streams can sound at once; the last argument is the source quality, which
	 * SoundPool ignores.
	 */
	private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private final int touchMenu;
	private final int fire;
	private final int explosion;
	private final int gameOver;

	public SoundEffects(Context context) {
		// Loading is asynchronous, so a play call made right after construction may stay silent
		// until the sample is ready.
		touchMenu = soundPool.load(context, R.raw.touch_menu, 1);
		fire = soundPool.load(context, R.raw.fire, 1);
		explosion = soundPool.load(context, R.raw.explosion, 1);
		gameOver = soundPool.load(context, R.raw.game_over, 1);
	}

	public void playTouchMenu(float leftVolume, float rightVolume) {
		// Priority 1, loop count 0 (play once) and rate 1 (normal speed); the other play methods
		// pass the same values.
		soundPool.play(touchMenu, leftVolume, rightVolume, 1, 0, 1);
	}

	public void playFire(float leftVolume, float rightVolume) {
		soundPool.play(fire, leftVolume, rightVolume, 1, 0, 1);
	}

	public void playExplosion(float leftVolume, float rightVolume) {
		soundPool.play(explosion, leftVolume, rightVolume, 1, 0, 1);
	}

	public void playGameOver(float leftVolume, float rightVolume) {
		soundPool.play(gameOver, leftVolume, rightVolume, 1, 0, 1);
	}

	public void release() {
		soundPool.release();
	}
}
