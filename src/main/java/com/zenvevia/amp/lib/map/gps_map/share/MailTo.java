/*
 * Wraps android.net.MailTo: parse trims anything before the first "mailto:", and the getters pass
 * through to the platform parser.
 */
package com.zenvevia.amp.lib.map.gps_map.share;

/**
 * Reads the parts of a mailto: link. The link may come with text in front of "mailto:" (for
 * example a page URL the web view prefixed), which is cut off before parsing.
 */
public class MailTo {
	private static final String MAILTO = "mailto:";
	private final android.net.MailTo mailTo;

	private MailTo(android.net.MailTo mailTo) {
		this.mailTo = mailTo;
	}

	public static MailTo parse(String url) {
		int start = url.indexOf(MAILTO);
		// An index of 0 means the text already starts with the scheme, and -1 leaves the text
		// unchanged for the platform parser, which rejects it with a ParseException. For example,
		// "xyzmailto:..." gives 3 and keeps "mailto:...".
		if (start > 0) {
			url = url.substring(start);
		}
		return new MailTo(android.net.MailTo.parse(url));
	}

	public String getTo() {
		return mailTo.getTo();
	}

	public String getSubject() {
		return mailTo.getSubject();
	}

	public String getCc() {
		return mailTo.getCc();
	}

	public String getBody() {
		return mailTo.getBody();
	}
}
