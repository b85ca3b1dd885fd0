/*
 * An Item subtype used as a survey answer, adding only a fixed serialVersionUID.
 */
package com.zenvevia.amp.lib.survey;

import com.zenvevia.amp.lib.item.Item;

/**
 * One answer of a survey question; the name is the answer text.
 */
public class SurveyAnswer extends Item {
	private static final long serialVersionUID = 1L;
}
