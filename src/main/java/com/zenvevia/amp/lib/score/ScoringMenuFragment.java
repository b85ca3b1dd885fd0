package com.zenvevia.amp.lib.score;

import com.zenvevia.amp.lib.menu.MenuFragment;

/**
 * A MenuFragment inside a score card; the navigation keeps the score extras on.
 */
public class ScoringMenuFragment extends MenuFragment {
}
