/*
 * Carries SurveyAnswer rows: an answer's text and rank under the survey question named by
 * surveyQuestionId.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the SurveyAnswer table.
 */
public class SurveyAnswerResponseTO extends AbstractResponseTO<SurveyAnswerResponseTO.SurveyAnswerTO> {

	public static class SurveyAnswerTO extends ObjectTO {
		private int id;
		private int surveyQuestionId;
		private String text;
		private int rank;
		private int revision;

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getRevision() {
			return revision;
		}
	}
}
