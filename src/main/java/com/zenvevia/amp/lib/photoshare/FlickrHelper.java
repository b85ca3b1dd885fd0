package com.zenvevia.amp.lib.photoshare;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.SortedMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper functions for Flickr API.
 */
public class FlickrHelper {

	public static final String TAG = "FlickrHelper";

	// Setting keys that may override the values in the resources
	public static final String ADS_FLICKR_API_KEY = "flickrapikey";
	public static final String ADS_FLICKR_API_SECRET = "flickrapisecret";
	private static final String ADS_FLICKR_CALLBACK_URL = "flickrcallbackurl";

	private static final String MD5_ALGORITHM = "MD5";
	private static final String UTF8_ENCODING = "UTF-8";

	private FlickrHelper() {
		
	}

	/**
	 * Builds the base signed URL for Flickr.
	 * 
	 * @param urlBase
	 * @param urlArgList
	 * @param sharedSecret
	 * @return
	 */
	public static String buildSignedURL(String urlBase, SortedMap<String, String> urlArgList, String sharedSecret) {
		StringBuilder sb = new StringBuilder(urlBase);
		int counter = 0;
		// SortedMap keeps keys in ascending order, which both the query string and the signature
		// depend on; values are appended without URL encoding.
		for (String key : urlArgList.keySet()) {
			if (counter == 0) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			counter++;
			sb.append(key).append("=").append(urlArgList.get(key));
		}
		// With an empty map no "?" is written, so the result would start "&api_sig=" directly
		// after the base.
		sb.append("&api_sig=").append(buildApiSig(urlArgList, sharedSecret));
		return sb.toString();
	}

	/**
	 * Builds the API signature for the URL to work with Flickr.
	 * 
	 * @param urlArgList
	 * @param sharedSecret
	 * @return
	 */
	public static String buildApiSig(SortedMap<String, String> urlArgList, String sharedSecret) {
		// The signature string is the secret followed by each key and value joined with no
		// separators, e.g. secret "s", {a=1, b=2} gives "sa1b2" before hashing.
		StringBuilder sb = new StringBuilder(sharedSecret);
		for (String key : urlArgList.keySet()) {
			sb.append(key).append(urlArgList.get(key));
		}
		return md5Encode(sb.toString());
	}

	/**
	 * Encoded a String using the MD5 algorithm. This is used for Flickr
	 * authentication.
	 * 
	 * @param str
	 * @return
	 */
	private static String md5Encode(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance(MD5_ALGORITHM);
			byte[] md5Bytes = md.digest(str.getBytes(UTF8_ENCODING));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5Bytes) {
				// Integer.toHexString sign-extends negative bytes, e.g. -1 gives "ffffffff", so
				// only the last two chars are kept.
				sb.append(getLastTwoChars(Integer.toHexString(b)));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(nsae);
		} catch (UnsupportedEncodingException use) {
			throw new RuntimeException(use);
		}
	}

	/**
	 * Returns the last two characters of the hex with a leading zero to
	 * maintain the byte structure.
	 * 
	 * @param str
	 * @return
	 */
	private static String getLastTwoChars(String str) {
		String substr;

		// A one-char hex such as "a" for byte 10 is padded to "0a" so every byte yields exactly
		// two digits.
		if (str.length() == 1) {
			substr = "0" + str;
		} else {
			substr = str.substring(str.length() - 2);
		}

		return substr;
	}


	/**
	 * Parse the JSONObject using the Flickr response object.
	 * 
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 * @throws FlickrException
	 */
	public static JSONObject getJSONObject(String jsonStr) throws JSONException, FlickrException {
		JSONTokener tok = new JSONTokener(jsonStr);
		JSONObject result = (JSONObject) tok.nextValue();
		// Any "stat" other than "ok" is turned into a FlickrException carrying the response's code
		// and message.
		if (!result.getString("stat").equals("ok")) {
			throw new FlickrException(result.getInt("code"), result.getString("message"));
		}
		return result;
	}

	/**
	 * Checks the XML response for a "fail" status. If the response failed,
	 * throw a FlickrException.
	 * 
	 * @param xml
	 * @return
	 * @throws FlickrException
	 */
	public static boolean checkXmlResponse(String xml) throws FlickrException {
		if (xml.contains("stat=\"fail\"")) {
			int index = xml.indexOf("rsp");
			index = xml.indexOf("code", index);
			// Skips past code=" (6 chars) to the first digit; the number ends at the next double
			// quote.
			index += 6;
			int errorCode = Integer.parseInt(xml.substring(index, xml.indexOf('\"', index)));
			index = xml.indexOf("msg", index);
			// Skips past msg=" (5 chars); this parsing assumes code appears before msg in the rsp
			// element.
			index += 5;
			String msg = xml.substring(index, xml.indexOf('\"', index));
			throw new FlickrException(errorCode, msg);
		}
		return true;
	}

	/**
	 * Looks up the Flickr API Key from a resources file. Use this value or the
	 * server setting if provided.
	 * 
	 * @return
	 */
	public static String getFlickrApiKey() {
		String val = LibraryApplication.context.getString(R.string.flickr_api_key);

		// A server setting under the same key overrides the resource value, which is only the
		// default.
		return SettingsManager.getStringSetting(null, ADS_FLICKR_API_KEY, val);
	}

	/**
	 * Looks up the Flickr API Secret from a resources file. Use this value or
	 * the server setting if provided.
	 * 
	 * @return
	 */
	public static String getFlickrApiSecret() {
		String val = LibraryApplication.context.getString(R.string.flickr_api_secret);
		return SettingsManager.getStringSetting(null, ADS_FLICKR_API_SECRET, val);
	}

	/**
	 * Looks up the Flickr Callback URL from a resources file. Use this value or
	 * the server setting if provided.
	 * 
	 * @return
	 */
	public static String getFlickrCallbackUrl() {
		String val = LibraryApplication.context.getString(R.string.flickr_scheme_callback);
		return SettingsManager.getStringSetting(null, ADS_FLICKR_CALLBACK_URL, val);
	}
}
