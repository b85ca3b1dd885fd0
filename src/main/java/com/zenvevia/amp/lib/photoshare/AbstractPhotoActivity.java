package com.zenvevia.amp.lib.photoshare;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Base of the screens that host a photo fragment.
 */
public abstract class AbstractPhotoActivity extends AmpFragmentActivity {
}
