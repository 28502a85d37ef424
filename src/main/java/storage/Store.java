/*
 * Wraps one private SharedPreferences file with typed getters and setters for three keys: the vote
 * flag, a background number and a score. Each setter writes with apply(), which returns before the
 * disk write finishes.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's saved settings. Values last across launches.
 */
public class Store {

	private static final String USER_VOTE = "userVote";
	private static final String BACKGROUND = "background";
	private static final String SCORE = "score";

	private final SharedPreferences preferences;

	public Store(Context context) {
		preferences = context.getSharedPreferences("store", Context.MODE_PRIVATE);
	}

	public boolean isUserVote() {
		// Reads false until a vote has been saved.
		return preferences.getBoolean(USER_VOTE, false);
	}

	public void setUserVote(boolean userVote) {
		preferences.edit().putBoolean(USER_VOTE, userVote).apply();
	}

	public int getBackground() {
		// Reads 1 while no background has been saved.
		return preferences.getInt(BACKGROUND, 1);
	}

	public void setBackground(int background) {
		preferences.edit().putInt(BACKGROUND, background).apply();
	}

	/**
	 * The high score.
	 */
	public int getScore() {
		return preferences.getInt(SCORE, 0);
	}

	public void setScore(int score) {
		preferences.edit().putInt(SCORE, score).apply();
	}
}
