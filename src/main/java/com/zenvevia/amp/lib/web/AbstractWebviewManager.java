/*
 * Rewrites an HTML fragment for display in a WebView. It parses the fragment with jsoup and puts
 * in a head and leading body node supplied by the subclass. Embedded video objects become a
 * thumbnail link or a play button. Each image and inline background image goes to the subclass for
 * caching or download. The result is optionally saved through saveFile before downloads start,
 * then kept in mHtmlContent and returned; static helpers build cached-image file names from an MD5
 * digest of the image URL.
 */
package com.zenvevia.amp.lib.web;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public abstract class AbstractWebviewManager
{
	/**
	 * Replaced on each call to loadHtmlAndSaveLocally, so callbacks from subclasses reach the
	 * delegate of the latest load.
	 */
	public WebviewManagerDelegate delegate;
	public String mHtmlContent;
	private String TAG = "AbstractWebviewManager";
	private int mItemId;

	public interface WebviewManagerDelegate
	{
		void reloadWebview(String html);
		void onStartImageDownload();
		void onCompleteImageDownload();
	}

	// MUST override this
	public abstract boolean saveFile(int itemId, String html);
	public abstract Element getHtmlHead();
	public abstract Node getBodyBeginning(String description);
	public abstract void handleCachedImageOrNewImageDownload(Element el, boolean isCSSName);
	public abstract void startImageDownloads();

	public AbstractWebviewManager(int itemId)
	{
		mItemId = itemId;
	}

	public String loadHtmlAndSaveLocally(WebviewManagerDelegate act, String html, boolean isHtml, String description)
	{
		delegate = act;

		// escape percent signs not followed by a digit or '*'
		String formattedHtmlToLoad = html.replaceAll("%(?![0-9*])", "&#37;");
		// With the escape above, "50% off" becomes "50&#37; off", while "%20" and "%*" are left as
		// they are.
		Document jDoc = Jsoup.parseBodyFragment(formattedHtmlToLoad);
		// overwrite the head
		Element htmlHead = getHtmlHead();
		// A null head keeps the one jsoup creates for the parsed fragment.
		if (htmlHead != null){
			jDoc.head().replaceWith(htmlHead);
		}

		Element body = jDoc.body();
		// modify the body style so webview renders properly
		body.attr("style",getBodyStyle());

		Node firstEl = getBodyBeginning(description);
		if( firstEl != null )
		{
			// Added before the element scan, so images inside this node are also passed to the
			// subclass.
			body.prependChild(firstEl);
		}

		// getAllElements gathers the list before the loop, so replacing object or embed elements
		// does not disturb the iteration.
		Iterator<Element> it =  jDoc.getAllElements().iterator();

		while(it.hasNext()){
			Element el = it.next();
			if (!el.tag().equals(Tag.valueOf("body"))){
				// youTube video
				if(el.tag().equals(Tag.valueOf("object"))){
					handleYouTubeObject(el);
				}
				// youTube video
				else if(el.tag().equals(Tag.valueOf("embed"))){
					handleYouTubeEmbed(el);
				}
				// image
				else if(el.tag().equals(Tag.valueOf("img"))){
					handleCachedImageOrNewImageDownload(el,false);
				}
			}
		}

		// find all style with background images... must be formatted in single line
		Elements els = jDoc.getElementsByAttributeValueContaining("style","background-image:url");
		for( Element el : els )
		{
			handleCachedImageOrNewImageDownload(el,true);
		}

		//TODO: find other image types
		Elements els2 = jDoc.getElementsByAttributeValueContaining("style","background:url");
		for( Element el : els2 )
		{
			handleCachedImageOrNewImageDownload(el,true);

		}

		// Saved before image downloads start, so the file holds the HTML as rewritten up to this
		// point.
		if (isHtml){
			saveFile(mItemId,jDoc.outerHtml());
		}


		startImageDownloads();

		mHtmlContent = jDoc.outerHtml();
		return mHtmlContent;
	}

	private String getBodyStyle(){
		return "margin-top:0px;margin-left:0px;margin-bottom:0px;margin-right:0px;";
	}

	/**
	 * getYouTubeString always returns an element, so the first nested embed decides the
	 * replacement; with no nested embed the object stays as it is.
	 */
	private void handleYouTubeObject(Element el){
		Elements netEls = el.getElementsByTag("embed"); 
		Element newHtml = null;
		for(Element netEl : netEls){
			String link = netEl.attr("src");
			if( link == null )
			{
				continue;
			}
			newHtml = getYouTubeString(link);
			if (newHtml != null){
				break;
			}
		}
		if (newHtml != null){
			el.replaceWith(newHtml);
		}
	}
	private void handleYouTubeEmbed(Element el){
		String link = el.attr("src");
		if( link == null )
		{
			return;
		}
		Element newHtml = getYouTubeString(link);
		if (newHtml != null){
			el.replaceWith(newHtml);
		}
	}
	/**
	 * Only addresses containing the plain-http video host get a thumbnail link; every other
	 * address, https ones included, becomes a play button that calls window.amp.playMedia.
	 */
	private Element getYouTubeString(String original){
		String mediaLink;
		String mediaAddress = original;
		Element mediaBody;

		if(mediaAddress.contains("http://www.youtube.com/")){
			String[] addressPieces = mediaAddress.split("/");
			String mediaId = addressPieces[addressPieces.length-1];
			String[] idPieces = mediaId.split("&");
			mediaId = idPieces[0];
			String thumbnailAddress = "http://img.youtube.com/vi/"+mediaId+"/0.jpg";
			mediaLink = "<a>[YouTube video - Tap to view]</a><br><a><img width=\"300\"></a>";
			mediaBody = Jsoup.parseBodyFragment(mediaLink).body();
			// attr on the collection sets href on both anchors, so the text and the thumbnail both
			// link to the original address.
			mediaBody.getElementsByTag("a").attr("href", mediaAddress);
			mediaBody.getElementsByTag("img").attr("src", thumbnailAddress);
		}
		else{
			mediaLink = "<button style='padding: 5px;background-color: White;width: 150px;text-align: center;'>" +
					"<img src=\"http://cdn.media.example/5/audio.png\"></a>" +
					"<div style='color: Black;'>Play</div>" +
					"</button>";
			mediaBody = Jsoup.parseBodyFragment(mediaLink).body();
			// The address sits inside a single-quoted script string within an HTML attribute,
			// hence the escaping.
			mediaBody.getElementsByTag("button").attr("onclick", "window.amp.playMedia('"+escapeJsString(mediaAddress)+"');return false;");
		}
		return mediaBody;

	}

	private static String escapeJsString(String value){
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029){
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++){
					sb.append('0');
				}
				sb.append(hex);
			}
			else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Builds "i", then the base-36 MD5 of the URL text after the host, then the extension, all in
	 * lower case.
	 */
	public static String getMD5ImagePath(String imageString)
	{
		// drop the protocol part of the url
		String[] split = imageString.split("//");
		String subUrlStringToUse = imageString;
		if (split.length < 2)
		{
			subUrlStringToUse = imageString;
		}
		else
		{
			subUrlStringToUse = split[1];
		}

		int startSubUrlPos = subUrlStringToUse.indexOf("/")+1;
		int endSubUrlPos = subUrlStringToUse.lastIndexOf(".");

		// if there is no more slash, use imageString to md5 ro ""
		if (startSubUrlPos >= subUrlStringToUse.length())
		{
			// Also covers a URL with no slash, where indexOf gives -1 and the start is already 0.
			startSubUrlPos = 0;
		}
		// if there is no more dot, use imageString to md5 ro ""
		if (endSubUrlPos == -1 || endSubUrlPos <= startSubUrlPos)
		{
			// A dot only in the host, or no dot at all, moves the end to the string's length,
			// which yields an empty extension.
			endSubUrlPos = subUrlStringToUse.length();
		}

		// get the substring, MD5 that
		String subUrlToMd5 = subUrlStringToUse.substring(startSubUrlPos);
		// The hashed text runs from the start to the end of the string, query included; in the
		// example above it is "img/pic.png?x=1".
		Log.d("ImageFinder","subUrl to md5:" + subUrlToMd5);
		String extension = "";

		// the extension runs from the last dot up to any query string
		int questionMarkPos = subUrlStringToUse.lastIndexOf("?");

		// end extension
		if( endSubUrlPos > -1 && questionMarkPos > endSubUrlPos && questionMarkPos <= subUrlStringToUse.length() ){

			// In the example the extension is substring(16, 20), ".png", leaving out the query.
			extension = subUrlStringToUse.substring(endSubUrlPos,questionMarkPos);
		}
		else if( endSubUrlPos > -1 )
		{
			// With no later "?", the extension runs to the end; "a/b.jpg" gives ".jpg".
			extension = subUrlStringToUse.substring(endSubUrlPos);

		}

		String md5Data = "i" + getMd5Digest(subUrlToMd5) + extension;	
		// Base-36 digits from BigInteger are already lower case, so this changes only the
		// prefix-free parts such as an upper-case ".PNG" extension.
		md5Data = md5Data.toLowerCase();
		return md5Data;
	}

	/**
	  * Returns the MD5 digest of the input as a base 36 string.
	  */
	private static String getMd5Digest(String input)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			// getBytes uses the platform default charset; signum 1 makes the digest non-negative,
			// and leading zeros vanish in the base-36 text, so its length varies.
			byte[] messageDigest = md.digest( input.getBytes() );
			BigInteger number = new BigInteger( 1, messageDigest );
			String hashtext = number.toString( 36 );
			return hashtext;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException( e );
		}
	}
}
