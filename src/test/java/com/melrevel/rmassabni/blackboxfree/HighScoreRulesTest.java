/*
 * Calls HighscoresActivity.addScore on the easy list, then decodes what writeHighScores stored in
 * the app's preferences.
 */
package com.melrevel.rmassabni.blackboxfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** addScore: fewest rays first, then shortest time, and no more than 32 scores. */
public class HighScoreRulesTest extends GameTestSupport {

    @Test
    public void addScoreKeepsTheBestInOrderUpToTheCap() {
        SharedPreferences prefs = gamePrefs();
        // Fills the list with 32 scores, from 32 rays down to 1, and every one is accepted.
        for (int rays = 32; rays >= 1; rays--) {
            assertTrue(HighscoresActivity.addScore(true, prefs, rays, 0, 0));
        }
        // A full list rejects both fewer-ray-free worse scores and equal rays with more time. A
        // tie and a lower ray count still get in and push out the worst entries. That is why the
        // expected list ends at 30.
        assertFalse("worse than all of a full list", HighscoresActivity.addScore(true, prefs, 33, 0, 0));
        assertFalse("slower than the worst", HighscoresActivity.addScore(true, prefs, 32, 0, 1));
        assertTrue("a tie", HighscoresActivity.addScore(true, prefs, 2, 0, 0));
        assertTrue("fewer rays beat any time", HighscoresActivity.addScore(true, prefs, 1, 59, 59));
        HighscoresActivity.writeHighScores(prefs);

        List<String> expected = new ArrayList<>(List.of("1:0:0", "1:59:59", "2:0:0", "2:0:0"));
        for (int rays = 3; rays <= 30; rays++) {
            expected.add(rays + ":0:0");
        }
        List<String> stored = new ArrayList<>();
        for (String score : prefs.getString("net.example.blackbox.HIGH_SCORES_EASY", "").split("_")) {
            // Each score is packed as rays*4096 + minutes*64 + seconds. For example, 1:59:59 packs
            // to 4096 + 3776 + 59 = 7931.
            int packed = Integer.parseInt(score);
            stored.add(packed / 4096 + ":" + packed % 4096 / 64 + ":" + packed % 64);
        }
        assertEquals(expected, stored);
        // No hard score was added, so nothing is stored under the hard key.
        assertFalse(prefs.contains("net.example.blackbox.HIGH_SCORES_HARD"));
    }
}
