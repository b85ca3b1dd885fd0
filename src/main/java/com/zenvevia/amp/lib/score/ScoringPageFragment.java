package com.zenvevia.amp.lib.score;

import com.zenvevia.amp.lib.web.PageFragment;

/**
 * A PageFragment inside a score card; the navigation keeps the score extras on.
 */
public class ScoringPageFragment extends PageFragment {
}
