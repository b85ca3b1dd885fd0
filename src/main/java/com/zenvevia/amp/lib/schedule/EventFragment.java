package com.zenvevia.amp.lib.schedule;

/**
 * The event page under the name the navigation gives to EventActivity's fragment.
 */
public class EventFragment extends com.zenvevia.amp.lib.EventFragment {
}
