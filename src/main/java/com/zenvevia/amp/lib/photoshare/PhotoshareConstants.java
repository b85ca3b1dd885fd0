package com.zenvevia.amp.lib.photoshare;

import com.zenvevia.amp.lib.R;

/**
 * Request codes, Flickr keys and the Flickr login page of the photo share screens. The login page
 * address is a string resource, so an app can point it elsewhere.
 */
public interface PhotoshareConstants {

	/** Result of the camera */
	int REQUEST_TAKE_PHOTO = 1;
	/** Result of the gallery pick */
	int REQUEST_CHOOSE_PHOTO = 2;
	/** Result of the browser login, with the extras Username and AuthToken */
	int REQUEST_FLICKR_LOGIN = 3;

	/** String resource with the Flickr login page */
	int FLICKR_AUTH_URL_RES = R.string.flickr_auth_url;
	/** Permission asked for at login: uploads need write */
	String FLICKR_PERMS = "write";
}
