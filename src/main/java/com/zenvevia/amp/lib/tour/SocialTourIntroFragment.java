package com.zenvevia.amp.lib.tour;

/**
 * The entry screen of a social tour: its stops with the next event and the distance.
 */
public class SocialTourIntroFragment extends SocialTourMenuFragment {
}
