package com.zenvevia.amp.lib.sn;

/**
 * The social accounts screen of the post-moderation profile.
 */
public class ProfilePostModFragment extends PbnProfileFragment {
}
