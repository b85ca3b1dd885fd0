/*
 * Carries SurveyQuestion rows: a question's text and rank within the survey named by surveyId.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the SurveyQuestion table.
 */
public class SurveyQuestionResponseTO extends AbstractResponseTO<SurveyQuestionResponseTO.SurveyQuestionTO> {

	public static class SurveyQuestionTO extends ObjectTO {
		private int id;
		private int surveyId;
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
