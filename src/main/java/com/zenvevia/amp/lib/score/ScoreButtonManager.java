/*
 * Carries score-card state between activities by copying only the intent extras whose keys start
 * with Score.
 */
package com.zenvevia.amp.lib.score;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Carries the score card's values from screen to screen.
 */
public class ScoreButtonManager {
	public static final String SCORE_EXTRA_PREFIX = "Score";

	/**
	 * Copies the extras of the current screen's intent whose names start with "Score" into the
	 * target intent.
	 */
	public static void populateScoreExtras(Intent target, Intent current) {
		Bundle extras = current.getExtras();
		if (extras == null) {
			return;
		}
		// Works on a copy so the extras of the current intent are left as they were.
		Bundle scores = new Bundle(extras);
		// Iterates over a snapshot of the keys because keys are removed from the bundle inside the
		// loop.
		for (String key : new ArrayList<String>(scores.keySet())) {
			// The match is case sensitive: "ScoreTotal" is copied, "scoreTotal" is not.
			if (!key.startsWith(SCORE_EXTRA_PREFIX)) {
				scores.remove(key);
			}
		}
		target.putExtras(scores);
	}
}
