/*
 * Robolectric tests that open the game through its launcher intent and drive it as a player would,
 * with clicks, taps near the hero, Back presses and main-looper time stepped one display frame at
 * a time. Each test starts with launch(), which sets the shared controller and activity that every
 * helper reads. Checks cover view visibility and position, saved Store values, sounds and music
 * volume read from the activity's private fields by reflection, and the intents the activity
 * starts.
 */
package com.lorreza.spaceship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import alertdialogs.AlertDialogVote;
import storage.Store;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Replaced on each launch(), so helpers work on the newest activity even when a test launches
	 * several times.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	/**
	 * Runs before each test and so before any activity is built.
	 */
	@Before
	public void tellHostAboutMedia() {
		// Host setup: Robolectric's MediaPlayer only plays media it has been told about.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Host setup: display frames come every frame delay of the looper's clock, as on a device,
		// instead of moving the clock on. Each display frame lets one frame of the game run.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Builds the activity through create, start and resume with setup(), then passes one frame so
	 * the game has run once before the test looks.
	 */
	private void launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lorreza.spaceship");
		// Fails if the launcher entry no longer names GameActivity.
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		frames(1);
	}

	/**
	 * Sends a full press, key down then key up, straight to the activity.
	 */
	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Width and height are ints, so the expected offset is integer division; e.g. (1080 - 101) / 2
	 * = 489, and getX() must match it exactly.
	 */
	private void assertDocked(View rocket) {
		assertTrue(rocket.isEnabled());
		assertEquals((view(R.id.container).getWidth() - rocket.getWidth()) / 2, rocket.getX(), 0);
		assertEquals((view(R.id.container).getHeight() - rocket.getHeight()) / 2, rocket.getY(), 0);
	}

	/**
	 * With the choreographer paused, each step of one frame delay on the main looper delivers
	 * exactly one display frame.
	 */
	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		}
	}

	/**
	 * Gives the game 3000 ms of looper time, after which the tests expect the result panel.
	 */
	private void resultDelayPasses() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	/** Enemies are added to gameContainer after its five views from the layout. */
	private View enemy(int i) {
		return ((ViewGroup) view(R.id.gameContainer)).getChildAt(5 + i);
	}

	/**
	 * getWidth() / 2 is integer division, so for odd widths the centre rounds down by half a
	 * pixel; callers compare with a tolerance.
	 */
	private float heroCenterX() {
		return view(R.id.hero).getX() + view(R.id.hero).getWidth() / 2;
	}

	private float heroCenterY() {
		return view(R.id.hero).getY() + view(R.id.hero).getHeight() / 2;
	}

	/**
	 * Sum of the horizontal and vertical gaps from enemy 0's top-left corner to the hero's centre;
	 * tests only compare it before and after frames.
	 */
	private float enemyDistanceToHero() {
		return Math.abs(enemy(0).getX() - heroCenterX()) + Math.abs(enemy(0).getY() - heroCenterY());
	}

	/**
	 * Screen y grows downwards, so (0, -100) is straight above the hero; only ACTION_DOWN is sent.
	 */
	private void tap(float dx, float dy) {
		view(R.id.gameContainer).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, heroCenterX() + dx, heroCenterY() + dy, 0));
	}

	/**
	 * Fires straight up and puts enemy 0 two rocket steps further on its path, so that the rocket
	 * meets it on the third frame.
	 */
	private void shootEnemyAbove() {
		View rocket = view(R.id.rocket);
		float dockedY = rocket.getY();
		tap(0, -100);
		frames(1);
		// One frame moved the rocket one step s = dockedY - getY(); its centre minus 2s is where
		// the centre will be two frames on. E.g. docked at 500, now 480, height 40: s = 20 and y =
		// 480 + 20 - 40 = 460.
		float y = rocket.getY() + rocket.getHeight() / 2f - 2 * (dockedY - rocket.getY());
		// Centres enemy 0 horizontally on the rocket so the straight-up path crosses it.
		enemy(0).setX(rocket.getX() + rocket.getWidth() / 2f - enemy(0).getWidth() / 2f);
		enemy(0).setY(y - enemy(0).getHeight() / 2f);
		frames(2);
	}

	/** Puts enemy 0 on the screen's centre, the point that the hero is hit at. */
	private void enemyReachesHero() {
		// The +1 puts the enemy's centre one pixel right of and below the container's centre.
		enemy(0).setX(view(R.id.container).getWidth() / 2f - enemy(0).getWidth() / 2f + 1);
		enemy(0).setY(view(R.id.container).getHeight() / 2f - enemy(0).getHeight() / 2f + 1);
		frames(1);
	}

	private boolean played(int rawId) {
		// Reads private fields by name, so renaming soundEffects or soundPool breaks this helper.
		SoundPool soundPool = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "soundEffects"), "soundPool");
		return shadowOf(soundPool).wasResourcePlayed(rawId);
	}

	private float musicVolume() {
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "bgMusic"), "mediaPlayer");
		// Only the left channel is read.
		return shadowOf(mediaPlayer).getLeftVolume();
	}

	private void letAStoreOpenMarketLinks() throws Exception {
		// Registers an activity with a VIEW filter for the market scheme; DEFAULT is needed
		// because resolveActivity only matches activities in that category, and without the filter
		// nothing resolves.
		ComponentName store = new ComponentName("com.example.store", "com.example.store.StoreActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
	}

	private int imageOf(int id) {
		// Robolectric records which resource ID a drawable was created from.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launcherIntentOpensTheMainScreen() {
		launch();
		assertTrue(shown(R.id.main));
		assertFalse(shown(R.id.gameContainer));
		assertFalse(shown(R.id.llResult));
	}

	@Test
	public void voteDialogShowsOnEveryLaunchUntilTheVote() throws Exception {
		launch();
		// The vote dialog is looked up by the empty tag.
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
		assertTrue(dialog instanceof AlertDialogVote);
		// Must come before the click, which starts the market only when resolveActivity finds a
		// handler.
		letAStoreOpenMarketLinks();
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(1);
		assertTrue(new Store(activity).isUserVote());
		assertEquals(Uri.parse("market://details?id=com.lorreza.spaceship"), shadowOf(activity).getNextStartedActivity().getData());

		// The second launch reads the vote saved by the click, so no dialog is found.
		launch();
		assertNull(activity.getFragmentManager().findFragmentByTag(""));
	}

	@Test
	public void backgroundAdvancesOnEachLaunchAndWraps() {
		// Three launches step through backgrounds 1, 2 and 3, and the fourth wraps back to 1.
		int[] backgrounds = {R.mipmap.space_bg_01, R.mipmap.space_bg_02, R.mipmap.space_bg_03, R.mipmap.space_bg_01};
		for (int background : backgrounds) {
			launch();
			assertEquals(background, imageOf(R.id.ivBackgroundGame));
		}
		// A stored value out of range, here 7, is expected to show the first background and save
		// 1.
		new Store(activity).setBackground(7);
		launch();
		assertEquals(R.mipmap.space_bg_01, imageOf(R.id.ivBackgroundGame));
		assertEquals(1, new Store(activity).getBackground());
	}

	@Test
	public void soundButtonMutesAndUnmutesTheMusic() {
		launch();
		// 0.2 is the music volume expected while sound is on.
		assertEquals(0.2f, musicVolume(), 0);
		view(R.id.soundOnOff).performClick();
		assertEquals(0f, musicVolume(), 0);
		assertEquals(R.mipmap.ic_sound_off, imageOf(R.id.soundOnOff));
		view(R.id.soundOnOff).performClick();
		assertEquals(0.2f, musicVolume(), 0);
		assertEquals(R.mipmap.ic_sound_on, imageOf(R.id.soundOnOff));
	}

	@Test
	public void startShowsTheHeroAtTheCentreAndEnemiesFlyingIn() {
		launch();
		view(R.id.btn_start).performClick();
		assertTrue(played(R.raw.touch_menu));
		assertTrue(shown(R.id.gameContainer));
		assertFalse(shown(R.id.main));
		assertEquals("0k", text(R.id.tvScore));
		View container = view(R.id.container);
		assertTrue(view(R.id.hero).getWidth() > 0);
		assertEquals(container.getWidth() / 2, heroCenterX(), 1);
		assertEquals(container.getHeight() / 2, heroCenterY(), 1);
		// With right at 0 and View rotation going clockwise, 270 points straight up.
		assertEquals(270, view(R.id.hero).getRotation(), 0);

		float distance = enemyDistanceToHero();
		// A new enemy starts outside the container on at least one side.
		assertTrue(enemy(0).getX() < 0 || enemy(0).getX() > container.getWidth()
				|| enemy(0).getY() < 0 || enemy(0).getY() > container.getHeight());
		frames(10);
		assertTrue(enemyDistanceToHero() < distance);

		// In another app the game waits, and it goes on on return.
		controller.pause().stop();
		distance = enemyDistanceToHero();
		frames(10);
		assertEquals(distance, enemyDistanceToHero(), 0);
		controller.restart().resume();
		frames(10);
		assertTrue(enemyDistanceToHero() < distance);
	}

	@Test
	public void heroTurnsTheShortWayThenFiresAndTheRocketKeepsItsHeadingUntilItDocks() {
		launch();
		view(R.id.btn_start).performClick();
		View hero = view(R.id.hero);
		View rocket = view(R.id.rocket);
		float dockedY = rocket.getY();

		// Straight right is 0: at most 30 degrees a frame, clockwise from 270 through 360.
		tap(100, 0);
		// The short turn from 270 to 0 is +90: three capped steps of 30 through 300 and 330, with
		// 360 read as 0.
		for (float rotation : new float[] {300, 330, 0}) {
			frames(1);
			assertEquals(rotation, hero.getRotation(), 0.01);
			assertTrue(rocket.isEnabled());
		}
		// Firing happens on the frame after the heading is reached, and the rocket stays disabled
		// while in flight.
		frames(1);
		assertFalse(rocket.isEnabled());
		assertTrue(played(R.raw.fire));

		// Up-left is 225: counter-clockwise through 360, while the rocket flies on to the right.
		tap(-100, -100);
		// From 0 to 225 the short turn is -135: steps of 30 give 330, 300, 270 and 240, then a
		// last step of 15 lands on 225 because the step is capped rather than fixed.
		for (float rotation : new float[] {330, 300, 270, 240, 225}) {
			frames(1);
			assertEquals(rotation, hero.getRotation(), 0.01);
			// The rocket left heading right, so turning the hero must not change its y.
			assertEquals(dockedY, rocket.getY(), 0);
		}
		// Five more frames are expected to end the flight and dock the rocket again.
		frames(5);
		assertDocked(rocket);
	}

	@Test
	public void rocketHitExplodesScoresAndRespawnsTheEnemy() {
		launch();
		view(R.id.btn_start).performClick();
		View rocket = view(R.id.rocket);

		shootEnemyAbove();
		// One hit adds 5, shown with a k suffix.
		assertEquals("5k", text(R.id.tvScore));
		assertTrue(played(R.raw.fire));
		assertTrue(played(R.raw.explosion));
		assertDocked(rocket);
		View container = view(R.id.container);
		assertTrue(enemy(0).getX() < 0 || enemy(0).getX() > container.getWidth()
				|| enemy(0).getY() < 0 || enemy(0).getY() > container.getHeight());
	}

	@Test
	public void anotherEnemyJoinsOnceTheStreakMeetsTheThreshold() {
		launch();
		view(R.id.btn_start).performClick();
		// Six enemies fly at first; the next one enabled is the seventh of the pool.
		assertTrue(enemy(5).isEnabled());
		assertFalse(enemy(6).isEnabled());
		// Streak 5 is reached at 25 and passed before the threshold of 100; at 200 it starts
		// again, so 230 enables one and 235, over the raised threshold, the next.
		for (int hits = 1; hits <= 45; hits++) {
			shootEnemyAbove();
		}
		// 45 hits of 5 make 225.
		assertEquals("225k", text(R.id.tvScore));
		assertFalse(enemy(6).isEnabled());
		shootEnemyAbove();
		assertTrue(enemy(6).isEnabled());
		shootEnemyAbove();
		assertTrue(enemy(7).isEnabled());
		shootEnemyAbove();
		// Hit 48 makes 240, and no further enemy is enabled.
		assertFalse(enemy(8).isEnabled());
	}

	@Test
	public void gameOverShowsTheResultAndStoresOnlyABeatenHighScore() {
		launch();
		view(R.id.btn_start).performClick();
		// Scores 5 before enemy 0 reaches the hero and ends the game.
		shootEnemyAbove();
		enemyReachesHero();
		assertFalse(shown(R.id.hero));
		assertFalse(shown(R.id.rocket));
		assertTrue(shown(R.id.tvGameOver));
		assertTrue(played(R.raw.game_over));
		// Hero and rocket hide at once; the result panel only appears after the delay.
		resultDelayPasses();
		assertTrue(shown(R.id.llResult));
		assertEquals("Score 5", text(R.id.tvResult));
		assertEquals("High score 5", text(R.id.tvHighResult));

		view(R.id.btn_play_again).performClick();
		assertTrue(shown(R.id.gameContainer));
		assertEquals("0k", text(R.id.tvScore));
		// This game ends at 0, below the stored 5, so the high score stays 5.
		enemyReachesHero();
		resultDelayPasses();
		assertEquals("Score 0", text(R.id.tvResult));
		assertEquals("High score 5", text(R.id.tvHighResult));

		view(R.id.btn_home).performClick();
		assertTrue(shown(R.id.main));
	}

	@Test
	public void backLeavesPlayAndResultForTheMainScreenThenExits() {
		launch();
		view(R.id.btn_start).performClick();
		// Back during the result delay returns to the main screen; the delayed result must not
		// appear afterwards, and enemy 1 must not move.
		enemyReachesHero();
		pressBack();
		assertTrue(shown(R.id.main));
		float enemyX = enemy(1).getX();
		resultDelayPasses();
		assertTrue(shown(R.id.main));
		assertEquals(enemyX, enemy(1).getX(), 0);

		view(R.id.btn_start).performClick();
		enemyReachesHero();
		resultDelayPasses();
		pressBack();
		assertTrue(shown(R.id.main));

		// Back on the main screen mutes the music and finishes the activity, as the exit button
		// does.
		pressBack();
		assertEquals(0f, musicVolume(), 0);
		assertTrue(activity.isFinishing());

		launch();
		view(R.id.btn_exit).performClick();
		assertEquals(0f, musicVolume(), 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareSendsTheStoreLinkAndMoreOpensTheMarketOnlyWhenSomethingCan() throws Exception {
		launch();
		view(R.id.ivShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text must end with the store details path and this package's ID.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.lorreza.spaceship"));

		view(R.id.ivMore).performClick();
		// While nothing handles market links, More starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		letAStoreOpenMarketLinks();
		view(R.id.ivMore).performClick();
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}
}
