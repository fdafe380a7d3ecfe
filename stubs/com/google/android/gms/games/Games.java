package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' entry point (no registry reached here serves Play Games). The
 * leaderboards live in this process: submitted scores are kept per leaderboard id and handed to
 * the leaderboard screen's Intent.
 */
public class Games {
  public static final Object API = "games";
  public static final Object SCOPE_GAMES = "games";
  public static final Leaderboards Leaderboards = new Leaderboards();

  public static void signOut(GoogleApiClient client) {
    client.disconnect();
  }

  public static class Leaderboards {
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard-id";
    public static final String EXTRA_SCORES = "scores";

    private final Map<String, ArrayList<Long>> mScores = new HashMap<>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
      mScores.computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(score);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
      return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
          .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
          .putExtra(EXTRA_SCORES, mScores.getOrDefault(leaderboardId, new ArrayList<>()));
    }
  }
}
