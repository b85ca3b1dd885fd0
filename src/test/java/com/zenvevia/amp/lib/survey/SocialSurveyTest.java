/*
 * Seeds survey item 6 with two questions, each with two ranked answers, and drives SurveyActivity:
 * answering, stepping back through the options menu, and reading which answers ContentServer
 * received. Each question change plays a flip, so every step runs the helper finishFlip twice,
 * moving the main looper's clock 600 ms each time, before checking the screen. The expected server
 * record [2, 1, 3] follows from the steps: position 1 on the first question sends answer 2, and
 * after Back, position 0 sends answer 1, then position 0 on the second question sends answer 3.
 * The earlier answer stays in the record alongside its replacement.
 */
package com.zenvevia.amp.lib.survey;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.SocialContent;
import com.zenvevia.amp.standin.ContentServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;

import roboguice.RoboGuice;

/** A survey shows one question at a time, sends each answer to the server, and can step back. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialSurveyTest {
	/**
	 * Content server started in setUp and stopped in tearDown; survey answers sent by the app are
	 * read back from it.
	 */
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		server = CoreContent.startServer();
		// the survey of the content file, as synced
		CoreContent.item(6, "Your opinion", "survey", "<p>" + "Your opinion" + "</p>", 0, 1);
		// Questions point to the survey by SurveyId 6 and answers to their question by
		// SurveyQuestionId; Rank orders each list, so position 0 is the rank 1 entry.
		SocialContent.row("SurveyQuestion", "_id", "1", "SurveyId", "6", "Text", "How did you like the festival?", "Rank", "1");
		SocialContent.row("SurveyQuestion", "_id", "2", "SurveyId", "6", "Text", "Will you come again?", "Rank", "2");
		SocialContent.row("SurveyAnswer", "_id", "1", "SurveyQuestionId", "1", "Text", "Very much", "Rank", "1");
		SocialContent.row("SurveyAnswer", "_id", "2", "SurveyQuestionId", "1", "Text", "Not much", "Rank", "2");
		SocialContent.row("SurveyAnswer", "_id", "3", "SurveyQuestionId", "2", "Text", "Yes", "Rank", "1");
		SocialContent.row("SurveyAnswer", "_id", "4", "SurveyQuestionId", "2", "Text", "No", "Rank", "2");
	}

	@After
	public void tearDown() {
		server.stop();
		RoboGuice.util.reset();
	}

	// lets the flip run to its end
	private static void finishFlip(View frame) {
		// Moves the main looper's clock 600 ms so the flip's delayed steps run; the frame argument
		// is not read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
	}

	/** Opens the survey as the program does and waits for its first question. */
	private static SurveyActivity openAtTheFirstQuestion() throws Exception {
		// The intent must route item 6 to SurveyActivity; the label reading "Question 1 of 2"
		// shows the questions have loaded.
		Intent intent = Factory.getNavigationManager().getIntentForItem(6);
		assertEquals(SurveyActivity.class.getName(), intent.getComponent().getClassName());
		final SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
		final TextView progress = (TextView) activity.findViewById(R.id.progress_label_1);
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return "Question 1 of 2".equals(progress.getText().toString());
			}
		}));
		return activity;
	}

	/** Chooses the menu's Back entry and lets the flip end. */
	private static void back(SurveyActivity activity) {
		// Runs the create and prepare callbacks on a RoboMenu as the framework would, then selects
		// the item with id 2, the Back entry.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem back = menu.findItem(2);
		assertNotNull(back);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, back);
		finishFlip(activity.findViewById(R.id.menu_layout));
		finishFlip(activity.findViewById(R.id.menu_layout));
	}

	private static void answer(SurveyFragment survey, int position) throws Exception {
		// The position is passed as both arguments; it picks the answer by rank order, 0 being the
		// first.
		survey.handleItemClick(position, position);
		View frame = survey.getView().findViewById(R.id.menu_layout);
		finishFlip(frame);
		finishFlip(frame);
	}

	@Test
	public void surveyIsAnsweredQuestionByQuestion() throws Exception {
		SurveyActivity activity = openAtTheFirstQuestion();
		SurveyFragment survey = (SurveyFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		TextView progress = (TextView) activity.findViewById(R.id.progress_label_1);
		assertEquals("How did you like the festival?", ((TextView) activity.findViewById(R.id.title_1)).getText().toString());

		answer(survey, 1);
		// One answer moves the survey on to the second question.
		assertEquals("Question 2 of 2", progress.getText().toString());

		// Back returns to the first question
		back(activity);
		assertEquals("Question 1 of 2", progress.getText().toString());

		// After Back, both questions are answered with their first answer, so the thank you
		// message shows.
		answer(survey, 0);
		answer(survey, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.thank_you_message).getVisibility());
		// Answers reach the server in the background, so the test polls until three have arrived.
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				List<Integer> sent = server.getSurveyAnswers(1);
				return sent != null && sent.size() == 3;
			}
		}));
		assertEquals(Arrays.asList(2, 1, 3), server.getSurveyAnswers(1));
	}

	@Test
	public void aSurveyWithoutQuestionsOpensWithNone() throws Exception {
		// Item 9660 has no question rows; after queued tasks and the main looper settle, the
		// activity must still be open.
		CoreContent.item(9660, "No questions yet", "survey", "<p>" + "No questions yet" + "</p>", 0, 2);
		SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class,
				Factory.getNavigationManager().getIntentForItem(9660)).setup().get();
		CoreContent.awaitQueuedTasks();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backFromTheThankYouMessageShowsTheLastQuestion() throws Exception {
		SurveyActivity activity = openAtTheFirstQuestion();
		SurveyFragment survey = (SurveyFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		TextView progress = (TextView) activity.findViewById(R.id.progress_label_1);
		answer(survey, 0);
		answer(survey, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.thank_you_message).getVisibility());

		// Back from the thank you message shows the second question again and hides the message.
		back(activity);
		assertEquals("Question 2 of 2", progress.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.question_layout_1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.thank_you_message).getVisibility());
	}
}
