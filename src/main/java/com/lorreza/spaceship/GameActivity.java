/*
 * Runs a single-screen Android shooter in which a ship in the screen centre turns toward each
 * touch, fires one rocket at a time, and is attacked by enemies that fly inward from beyond the
 * screen edge. The main menu, the game area and the result panel are sibling views, and showScreen
 * switches between them by recording the visible id in currentScreen, which the touch handler,
 * back handling and onResume all read. A Handler reposts the gameLoop runnable every millisecond
 * to move the ship, rocket and enemies and to test hits. On a hit to the hero, resultRunnable is
 * queued three seconds later to stop the loop, save the best score and show the result panel.
 */
package com.lorreza.spaceship;

import alertdialogs.AlertDialogVote;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ads.manager.AdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import sound.BgMusic;
import sound.SoundEffects;
import storage.Store;

public class GameActivity extends AppCompatActivity {

	/**
	 * Shared source for enemy speeds, which fall between 0.3 and 0.9 units before scaling.
	 */
	private static final Random random = new Random();
	private Activity activity;
	private FrameLayout container;
	private FrameLayout gameContainer;

	private LinearLayout resultLayout;
	private TextView resultText;
	private TextView highResultText;
	private TextView scoreText;
	private TextView startButton;
	private TextView playAgainButton;
	private TextView gameOverText;
	private TextView titleText;
	private Button homeButton;
	private Button exitButton;

	private ImageView backgroundImage;
	private Store store;
	private BgMusic bgMusic;
	private SoundEffects soundEffects;
	private AdManager adManager;

	// game area
	private View heroView;
	private View rocketView;
	private View explodeView;
	private AnimationDrawable explosionAnimation;

	/**
	 * Rocket step per loop tick, in pixels; set only while the rocket is docked, so a rocket in
	 * flight keeps its heading.
	 */
	private float velocityX;
	private float velocityY;
	/**
	 * Target heading in degrees, kept in [0, 360); gameLoop turns the ship's actual rotation
	 * toward it.
	 */
	private float heroAngle;
	private int screenWidth;
	private int screenHeight;
	private int score;
	/**
	 * Rocket hits since the last reset; a new enemy is enabled only on a hit where this equals
	 * exactly 5.
	 */
	private int streak;
	/**
	 * Minimum score before another enemy may be enabled; it rises by 100 each time one is.
	 */
	private int nextThreshold = 100;
	/**
	 * Number of enabled enemies, matching the six (indexes 0 to 5) left enabled when the pool is
	 * built.
	 */
	private int enabledEnemyCount = 6;
	/**
	 * Set by a touch; once the ship has finished turning, gameLoop launches the docked rocket.
	 */
	private boolean firing;
	/**
	 * One of R.id.main, R.id.gameContainer or R.id.llResult, the three ids that showScreen hides
	 * and shows.
	 */
	private int currentScreen = R.id.main;
	private boolean soundOn = true;

	/**
	 * Enemy pool with two parallel velocity lists sharing its indexes; an enemy view's enabled
	 * flag marks it active, and gameLoop skips disabled ones.
	 */
	private List<View> enemies = new ArrayList<>();
	private List<Float> enemyVelocitiesX = new ArrayList<>();
	private List<Float> enemyVelocitiesY = new ArrayList<>();

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		initViews();
		setupAds(savedInstanceState);
		setupShareIcon();
		setupMoreIcon();
	}

	private void initViews() {
		setContentView(R.layout.game_layout);
		// Runs before the store field is assigned below, so this method builds its own Store.
		showVoteDialogIfNeeded();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		container = findViewById(R.id.container);
		gameContainer = findViewById(R.id.gameContainer);

		resultText = findViewById(R.id.tvResult);
		highResultText = findViewById(R.id.tvHighResult);
		scoreText = findViewById(R.id.tvScore);
		startButton = findViewById(R.id.btn_start);
		playAgainButton = findViewById(R.id.btn_play_again);
		gameOverText = findViewById(R.id.tvGameOver);
		homeButton = findViewById(R.id.btn_home);
		exitButton = findViewById(R.id.btn_exit);
		resultLayout = findViewById(R.id.llResult);
		titleText = findViewById(R.id.tvTitle);
		backgroundImage = findViewById(R.id.ivBackgroundGame);

		// Re-hides the system bars whenever they reappear, for example after a swipe from the
		// edge.
		container.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideSystemUi();
            }
        });

		store = new Store(this);
		bgMusic = new BgMusic(this);
		soundEffects = new SoundEffects(this);

		heroView = findViewById(R.id.hero);
		rocketView = findViewById(R.id.rocket);
		explodeView = findViewById(R.id.explode);
		// The explosion view must be an ImageView whose drawable is an AnimationDrawable, or this
		// cast throws.
		explosionAnimation = (AnimationDrawable) ((ImageView) explodeView).getDrawable();

		final Typeface typeface = Typeface.createFromAsset(getAssets(), "font.ttf");

		resultText.setTypeface(typeface);
		highResultText.setTypeface(typeface);
		scoreText.setTypeface(typeface);
		titleText.setTypeface(typeface);
		gameOverText.setTypeface(typeface);
		startButton.setTypeface(typeface);
		playAgainButton.setTypeface(typeface);
		exitButton.setTypeface(typeface);
		playAgainButton.setTypeface(typeface);
		homeButton.setTypeface(typeface);
		explodeView.bringToFront();
		scoreText.bringToFront();
		gameOverText.bringToFront();

		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				soundEffects.playTouchMenu(1, 1);
				showScreen(R.id.main);
			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				soundEffects.playTouchMenu(1, 1);
				startGame();
			}
		});

		playAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				soundEffects.playTouchMenu(1, 1);
				startGame();
			}
		});

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				soundEffects.playTouchMenu(1, 1);
				muteAndExit();
			}
		});

		final ImageView soundButton = findViewById(R.id.soundOnOff);

		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// soundOn is also read in onResume, which restores the 0.2 volume only when sound
				// is on.
				if (soundOn) {
					bgMusic.setVolume(0, 0);
					soundButton.setImageResource(R.mipmap.ic_sound_off);
					soundOn = false;
				} else {
					bgMusic.setVolume(0.2f, 0.2f);
					soundButton.setImageResource(R.mipmap.ic_sound_on);
					soundOn = true;
				}
			}
		});

		gameContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only touch-downs on the game screen aim the ship; returning false leaves the
				// event unconsumed.
				if (currentScreen != R.id.gameContainer || event.getAction() != MotionEvent.ACTION_DOWN) {
					return false;
				}

				// Distance from the touch to the hero's centre, used to turn the offset into a
				// unit direction.
				final float touchDistance = (float) Math.sqrt(Math.pow(event.getX() - heroView.getX() - heroView.getWidth() / 2, 2)
						+ Math.pow(event.getY() - heroView.getY() - heroView.getHeight() / 2, 2));
				float cosX = (event.getX() - heroView.getX() - heroView.getWidth() / 2) / touchDistance;
				final float cosY = (event.getY() - heroView.getY() - heroView.getHeight() / 2) / touchDistance;
				// Clamping keeps float rounding from pushing cosX just past ±1, where Math.acos
				// returns NaN.
				cosX = cosX < -1 ? -1 : cosX;
				cosX = cosX > 1 ? 1 : cosX;

				// Screen y grows downward, so a touch below centre gives a positive angle and one
				// above gives a negative angle. A touch straight above gives -90, stored as 270,
				// the heading centerShips sets at start.
				if (event.getY() > heroView.getY() + heroView.getHeight() / 2) {
					heroAngle = (float) (Math.acos(cosX) * 180 / Math.PI);
				} else {
					heroAngle = (float) (-Math.acos(cosX) * 180 / Math.PI);
				}
				if (heroAngle < 0) {
					heroAngle = 360 + heroAngle;
				}
				// Keeps the heading inside [0, 360) so gameLoop's comparisons with the normalised
				// rotation match.
				if (heroAngle == 360) {
					heroAngle = 0;
				}

				// While the rocket is in flight its velocity is left alone; only the docked rocket
				// takes the new aim.
				if (rocketView.isEnabled()) {
					// Rocket speed is 30 design units per tick; on a 1920-pixel long side that is
					// 1920*30/540 ≈ 106.7 px.
					velocityX = scaleToScreen(30) * cosX;
					velocityY = scaleToScreen(30) * cosY;
				}

				firing = true;
				return false;
			}
		});

		applySizes();
		updateBackground();

		//view enemies
		for (int i = 0; i < 30; i++) {
			ImageView ivEnemy = new ImageView(this);
			ivEnemy.setBackgroundResource(R.mipmap.ic_enemy_01);
			ivEnemy.setLayoutParams(new ActionBar.LayoutParams((int) scaleToScreen(26), (int) scaleToScreen(22)));
			gameContainer.addView(ivEnemy);
			enemies.add(ivEnemy);
			enemyVelocitiesX.add(0f);
			enemyVelocitiesY.add(0f);
			if (i > 5) {
				ivEnemy.setEnabled(false);
			}
		}
	}

	private void setupAds(Bundle savedInstanceState) {
		// Creates the ad manager and shows its splash at once; its back handling is used by
		// muteAndExit.
		adManager = new AdManager(activity, "YOUR_APP_ID", savedInstanceState, R.layout.ads_splash_layout);
		adManager.showSplash();
		findViewById(R.id.linearLayoutGoToMarket).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adManager.showAd();
			}
		});
	}

	private void setupShareIcon() {
		final ImageView shareIcon = findViewById(R.id.ivShare);
		shareIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// Shares the store page for this app's own package name as plain text through a
				// chooser.
				sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
				startActivity(Intent.createChooser(sendIntent, "Send to .."));
			}
		});
	}

	private void setupMoreIcon() {
		final ImageView moreIcon = findViewById(R.id.ivMore);
		moreIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://search?q=pub:Example Games");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Starts the market search only if some installed app can handle it; with no
				// handler, startActivity would throw ActivityNotFoundException.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		});
	}

	private void showVoteDialogIfNeeded() {
		if (!new Store(this).isUserVote()) {
			new AlertDialogVote().show(getFragmentManager(), "");
		}
	}

	/**
	 * Shows the stored background (1 to 3, anything else falls back to 1) and saves the next one,
	 * so each launch cycles 1, 2, 3, 1. For example, stored 3 shows bg_03 and saves 1.
	 */
	private void updateBackground() {
		int background = store.getBackground();
		switch (background) {
			case 1:
				backgroundImage.setImageResource(R.mipmap.space_bg_01);
				break;
			case 2:
				backgroundImage.setImageResource(R.mipmap.space_bg_02);
				break;
			case 3:
				backgroundImage.setImageResource(R.mipmap.space_bg_03);
				break;
			default:
				backgroundImage.setImageResource(R.mipmap.space_bg_01);
				break;
		}
		store.setBackground(++background > 3 ? 1 : background);
	}

	/**
	 * Sizes views in design units through scaleToScreen so the layout scales with the display's
	 * longer side.
	 */
	private void applySizes() {
		heroView.getLayoutParams().width = (int) scaleToScreen(26);
		heroView.getLayoutParams().height = (int) scaleToScreen(30);
		explodeView.getLayoutParams().width = (int) scaleToScreen(80);
		explodeView.getLayoutParams().height = (int) scaleToScreen(80);
		rocketView.getLayoutParams().width = (int) scaleToScreen(10);
		rocketView.getLayoutParams().height = (int) scaleToScreen(5);
		gameOverText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(56));
		startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(42));
		exitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(26));
		homeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(32));
		playAgainButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(42));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(56));
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(30));
		resultText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(48));
		highResultText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(32));
		// Music starts here, during initViews, so it is already playing on the main menu.
		bgMusic.start();
	}

	private void startGame() {
		score = 0;
		streak = 0;
		showScreen(R.id.gameContainer);
		velocityX = 0;
		velocityY = 0;
		gameOverText.setVisibility(View.GONE);
		firing = false;
		scoreText.setText(score + "k");
		// Moves any earlier explosion far off screen so it is not visible when the new round
		// starts.
		explodeView.setX(-scaleToScreen(1000));
		explodeView.setY(-scaleToScreen(1000));
		rocketView.setEnabled(true);
		heroView.setVisibility(View.VISIBLE);
		rocketView.setVisibility(View.VISIBLE);

		// Sizes are read at game start instead of in onCreate, because views report 0 until they
		// have been laid out.
		screenWidth = container.getWidth();
		screenHeight = container.getHeight();

		centerShips(screenWidth, screenHeight);

		// Every pool slot is placed and aimed, including disabled ones, so any that are enabled
		// later already have a path.
		for (int i = 0; i < enemies.size(); i++) {
			spawnEnemy(i);
		}

		// Runs the first tick right away; each tick then queues the next one.
		gameLoop.run();
	}

	/**
	 * Rotation 270 points the ship up; copying it into heroAngle keeps gameLoop from turning the
	 * ship at start.
	 */
	private void centerShips(final int screenWidth, final int screenHeight) {
		heroView.setX((screenWidth - heroView.getWidth()) / 2);
		heroView.setY((screenHeight - heroView.getHeight()) / 2);
		heroView.setRotation(270);
		heroAngle = heroView.getRotation();

		rocketView.setX((screenWidth - rocketView.getWidth()) / 2);
		rocketView.setY((screenHeight - rocketView.getHeight()) / 2);
		rocketView.setRotation(heroView.getRotation());
	}

	/**
	 * Places enemy i at a random angle, at a distance of one to 1.3 times half the screen diagonal
	 * plus two hero widths, so it starts off screen. Its velocity points back toward the centre,
	 * scaled by a random speed.
	 */
	private void spawnEnemy(final int i) {
		int startingAngle = (int) (Math.random() * 360);
		final float hypotenuse = (float) (Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2)) / 2 + heroView.getWidth() * 2);
		final float distanceFromCenter = (float) (0.3f * hypotenuse * Math.random() + hypotenuse);

		enemies.get(i).setX((float) (Math.cos(startingAngle * Math.PI / 180) * distanceFromCenter + screenWidth / 2));
		enemies.get(i).setY((float) (Math.sin(startingAngle * Math.PI / 180) * distanceFromCenter + screenHeight / 2));
		// Dividing the offset to the centre by the spawn distance gives a direction cosine.
		// Because the offset is measured from the enemy's centre, it is close to, but not exactly,
		// a unit vector.
		float cosX = (screenWidth / 2 - enemies.get(i).getX() - enemies.get(i).getWidth() / 2) / distanceFromCenter;
		float cosY = (screenHeight / 2 - enemies.get(i).getY() - enemies.get(i).getHeight() / 2) / distanceFromCenter;
		cosX = cosX < -1 ? -1 : cosX;
		cosX = cosX > 1 ? 1 : cosX;
		final float enemySpeed = 0.3f + random.nextFloat() * (0.9f - 0.3f);
		// Adding 180 degrees to the spawn angle turns the sprite to face the centre it moves
		// toward.
		enemies.get(i).setRotation(startingAngle + 180);
		enemyVelocitiesX.set(i, cosX * scaleToScreen(enemySpeed));
		enemyVelocitiesY.set(i, cosY * scaleToScreen(enemySpeed));
	}

	/**
	 * Each tick turns the ship toward heroAngle, moves or docks the rocket, moves the active
	 * enemies and resolves hits, then queues itself 1 ms later through the shared handler.
	 */
	Runnable gameLoop = new Runnable() {
		@Override
		public void run() {
			// rotate hero
			if (heroAngle > heroView.getRotation()) {
				// Turns by up to 30 degrees in whichever direction is shorter. For example,
				// rotation 350 with target 10 is a 340-degree gap the short way round, so it steps
				// to min(380, 370) = 370, which the wrap below turns into 10.
				if (Math.abs(heroAngle - heroView.getRotation()) < 180) {
					heroView.setRotation(Math.min(heroView.getRotation() + 30, heroAngle));
				} else {
					heroView.setRotation(Math.max(heroView.getRotation() - 30, heroAngle - 360));
				}
			} else if (heroAngle < heroView.getRotation()) {
				if (Math.abs(heroAngle - heroView.getRotation()) < 180) {
					heroView.setRotation(Math.max(heroView.getRotation() - 30, heroAngle));
				} else {
					heroView.setRotation(Math.min(heroView.getRotation() + 30, heroAngle + 360));
				}
			} else if (firing) {
				if (rocketView.isEnabled()) {
					rocketView.setEnabled(false);
					soundEffects.playFire(0.1f, 0.1f);
				}
			}

			// Wraps the rotation back into [0, 360) after a step across 0 or 360, to match
			// heroAngle's range.
			if (heroView.getRotation() >= 360) {
				heroView.setRotation(heroView.getRotation() - 360);
			}
			if (heroView.getRotation() < 0) {
				heroView.setRotation(heroView.getRotation() + 360);
			}

			// update rocket
			if (rocketView.isEnabled()) {
				rocketView.setRotation(heroView.getRotation());
			} else {
				rocketView.setX(rocketView.getX() + velocityX);
				rocketView.setY(rocketView.getY() + velocityY);
			}

			// Once the rocket is more than 10 units past any edge, it is docked again at the
			// centre and firing is cleared.
			if (rocketView.getX() < -scaleToScreen(10) ||
					rocketView.getY() < -scaleToScreen(10) ||
					rocketView.getX() > screenWidth + scaleToScreen(10) ||
					rocketView.getY() > screenHeight + scaleToScreen(10)) {

				rocketView.setX((screenWidth - rocketView.getWidth()) / 2);
				rocketView.setY((screenHeight - rocketView.getHeight()) / 2);
				rocketView.setRotation(heroView.getRotation());
				rocketView.setEnabled(true);
				firing = false;
			}

			// update enemies
			for (int i = 0; i < enemies.size(); i++) {
				if (!enemies.get(i).isEnabled()) {
					continue;
				}
				enemies.get(i).setX(enemies.get(i).getX() + enemyVelocitiesX.get(i));
				enemies.get(i).setY(enemies.get(i).getY() + enemyVelocitiesY.get(i));
				// check for collisions with hero ship
				if (heroView.getVisibility() == View.VISIBLE) {

					final RectF hitboxEnemy = new RectF(
							enemies.get(i).getX() + enemies.get(i).getWidth() / 2 - scaleToScreen(15),
							enemies.get(i).getY() + enemies.get(i).getHeight() / 2 - scaleToScreen(15),
							enemies.get(i).getX() + enemies.get(i).getWidth() / 2 + scaleToScreen(15),
							enemies.get(i).getY() + enemies.get(i).getHeight() / 2 + scaleToScreen(15));

					// The hero's box has zero size at the screen centre. RectF.intersect then
					// returns true only when that point lies strictly inside the enemy's 30-unit
					// box.
					final RectF hitboxHero = new RectF(screenWidth / 2 - scaleToScreen(0),
							screenHeight / 2 - scaleToScreen(0),
							screenWidth / 2 + scaleToScreen(0),
							screenHeight / 2 + scaleToScreen(0));

					// intersect() shrinks the enemy hitbox to the overlap when they touch
					if (!hitboxEnemy.intersect(hitboxHero)) {
						// there is no intersection
					} else {
						// hero ship destroyed
						heroView.setVisibility(View.GONE);
						rocketView.setVisibility(View.GONE);
						explodeView.setX(heroView.getX() - (explodeView.getWidth() - heroView.getWidth()) / 2);
						explodeView.setY(heroView.getY() - (explodeView.getHeight() - heroView.getHeight()) / 2);
						// Stopping first makes start replay the explosion from its first frame
						// even if it is still running.
						explosionAnimation.stop();
						explosionAnimation.start();
						soundEffects.playExplosion(0.3f, 0.3f);
						soundEffects.playGameOver(0.2f, 0.2f);
						gameOverText.setVisibility(View.VISIBLE);
						// The loop keeps running during the explosion; resultRunnable stops it
						// three seconds later.
						handler.postDelayed(resultRunnable, 3000);
					}

					// check for collision with the rocket
					final RectF hitboxRocket = new RectF(
							rocketView.getX() + rocketView.getWidth() / 2,
							rocketView.getY() + rocketView.getHeight() / 2,
							rocketView.getX() + rocketView.getWidth() / 2,
							rocketView.getY() + rocketView.getHeight() / 2);
					if (!hitboxEnemy.intersect(hitboxRocket)) {
						// there is no intersection
					} else {
						// enemy ship destroyed
						explodeView.setX(enemies.get(i).getX() - (explodeView.getWidth() - enemies.get(i).getWidth()) / 2);
						explodeView.setY(enemies.get(i).getY() - (explodeView.getHeight() - enemies.get(i).getHeight()) / 2);
						explosionAnimation.stop();
						explosionAnimation.start();
						soundEffects.playExplosion(0.3f, 0.3f);
						// enemy ship re-spawn
						spawnEnemy(i);

						// rocket re-spawn
						rocketView.setX((screenWidth - rocketView.getWidth()) / 2);
						rocketView.setY((screenHeight - rocketView.getHeight()) / 2);
						rocketView.setRotation(heroView.getRotation());
						rocketView.setEnabled(true);

						// Each hit adds 5; the display adds a "k" suffix.
						score += 5;
						scoreText.setText(score + "k");
						if (enabledEnemyCount < 30) {
							// check whether the score is a multiple of 200
							int rest = score;
							boolean complete = false;
							while (rest >= 0) {
								if (complete) {
									break;
								}
								if (rest == 0) {
									complete = true;
								} else {
									rest -= 200;
								}
							}
							if (complete) {
								streak = 0;
								for (int j = 0; j < enemies.size(); j++) {
									enemies.get(enabledEnemyCount).setEnabled(false);
								}
							} else {
								// spawn new enemy
								if (score >= nextThreshold && streak == 5) {
									nextThreshold += 100;
									enemies.get(enabledEnemyCount).setEnabled(true);
									enabledEnemyCount += 1;
								} else {
									streak += 1;
								}
							}
						}

						firing = false;
					}
				}
			}
			handler.postDelayed(gameLoop, 1);
		}
	};

	/**
	 * Runs three seconds after the hero is hit. It shows an ad and the result panel, stops the
	 * loop, and keeps the larger of this score and the stored best.
	 */
	Runnable resultRunnable = new Runnable() {
		@Override
		public void run() {
			adManager.showAd();
			showScreen(R.id.llResult);
			handler.removeCallbacks(gameLoop);
			if (score > store.getScore()) {
				store.setScore(score);
			}
			final String resultDisplay = getString(R.string.score) + " " + score;
			final String highResultDisplay = getString(R.string.high_score) + " " + store.getScore();
			resultText.setText(resultDisplay);
			highResultText.setText(highResultDisplay);
		}
	};

	@Override
	public void onBackPressed() {
		// Leaving a game removes both the loop and any queued result, so a pending game over
		// cannot show the result panel on the menu.
		switch (currentScreen) {
			case R.id.gameContainer:
				showScreen(R.id.main);
				handler.removeCallbacks(gameLoop);
				handler.removeCallbacks(resultRunnable);
				break;
			case R.id.main:
				muteAndExit();
				break;
			case R.id.llResult:
				showScreen(R.id.main);
				break;
		}
	}

	/**
	 * Mutes the music first, then hands the back action to the ad manager.
	 */
	private void muteAndExit() {
		bgMusic.setVolume(0, 0);
		adManager.onBackPressed();
	}

	/**
	 * Hides all three screens, then shows the chosen one; currentScreen must be set first because
	 * later reads depend on it.
	 */
	private void showScreen(int screenId) {
		currentScreen = screenId;
		findViewById(R.id.main).setVisibility(View.GONE);
		gameContainer.setVisibility(View.GONE);
		resultLayout.setVisibility(View.GONE);
		findViewById(currentScreen).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(gameLoop);
		handler.removeCallbacks(resultRunnable);
		bgMusic.release();
		soundEffects.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops ticks while the activity is in the background; onResume restarts them only if a
		// game was showing.
		handler.removeCallbacks(gameLoop);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing() && soundOn) {
			bgMusic.setVolume(0.2f, 0.2f);
		}
		if (currentScreen == R.id.gameContainer) {
			handler.post(gameLoop);
		}
	}

	/**
	 * Converts design units, based on a 540-pixel long side, into pixels for this display's longer
	 * side. For example, 1080 pixels gives a factor of 2.
	 */
	private float scaleToScreen(float originalSize) {
		return Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * originalSize / 540f;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the hidden bars each time the window regains focus, for example after a dialog
		// closes.
		if (hasFocus) {
			hideSystemUi();
		}
	}
}
