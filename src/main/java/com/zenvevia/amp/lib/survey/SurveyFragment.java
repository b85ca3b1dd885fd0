/*
 * Runs a survey one question at a time. The questions and their answers are read from the local
 * database for the survey ID in the fragment arguments, while a server session is opened in the
 * background. Each question's answers fill a single-choice list. Tapping one sends that answer to
 * the data service under the session ID and flips the frame in two quarter turns; the second half
 * loads the next question or a thank-you message. The Back menu item steps questionIndex back and
 * flips the other way, and the transitioning flag drops taps from a click until the second half of
 * its flip has started.
 */
package com.zenvevia.amp.lib.survey;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.Rotate3dAnimation;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class SurveyFragment extends AmpListFragment {
	@Inject
	private HostProvider hostProvider;
	/**
	 * Set on the background thread by startSession and placed in every answer URL by
	 * submitResponse.
	 */
	private Integer sessionId;
	/**
	 * Zero-based position in surveyQuestions of the question on screen. loadQuestion shifts it by
	 * its direction argument, and the Back menu item appears only while it is not 0.
	 */
	private int questionIndex = 0;
	private int surveyId;
	/**
	 * Replaced as a whole by SetupSurveyTask; its order, by Rank, is the order in which questions
	 * are shown.
	 */
	ArrayList<SurveyQuestion> surveyQuestions = new ArrayList<SurveyQuestion>();
	private LinearLayout questionLayout;
	private View mainFrame;
	@Inject
	MenuAdapter adapter;
	//prevent someone from pressing many times while we're transitioning from one item to another.
	private boolean transitioning;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.survey);
		Bundle arguments = this.getArguments();
		// This ID picks the rows in getSurveyQuestions and goes into the session start URL.
		surveyId = arguments.getInt("Id", 0);
		transitioning = false;
		
		questionLayout = (LinearLayout)view.findViewById(R.id.question_layout_1);
		
		mainFrame = view.findViewById(R.id.menu_layout);
		setupBackground(mainFrame);
		
		// The list stays hidden until SetupSurveyTask finishes and shows it.
		setListShown(false);

		SetupSurveyTask task = new SetupSurveyTask();
		task.execute();
		setHasOptionsMenu(true);
		
		//hide the lines separating items in the list
		ListView lv = (ListView)questionLayout.findViewById(android.R.id.list);
		lv.setDividerHeight(0);
		// Single choice lets handleItemClick keep the tapped answer marked while the frame flips.
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return view;
	}
	public void handleItemClick(long id, int position)
	{
		Log.d("SurveyFragment", "clicked question. transitioning?" + transitioning);
		if(!transitioning)
		{
			transitioning = true;
			// position indexes the current question's answers directly, because loadQuestion built
			// the adapter from this same list in the same order.
			SurveyQuestion currQuestion = surveyQuestions.get(questionIndex);
			List<Item> answers = currQuestion.getAnswers();
			SurveyAnswer selectedAnswer = (SurveyAnswer)answers.get(position);

			ListView lv = this.getListView();
			lv.setItemChecked(position,true);
			
			//submit it and move to the next one
			SubmitSurveyTask task = new SubmitSurveyTask();
			task.execute(selectedAnswer.getId());
			
			// The clicked position is passed on as the DisplayNextView direction; a list position
			// is never -1, so SwapViews takes its forward branch.
			applyRotation(position, 0, 90);
		}
		
	}
	/**
	 * Back gets item ID 2, the case onOptionsItemSelected handles.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean hasMenu = false;
		if(questionIndex != 0)
		{
			menu.add(0,2,0, "Back").setIcon(android.R.drawable.ic_media_previous);
			hasMenu = true;
		}
		
	    return hasMenu;
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Removing and re-adding lets Back follow questionIndex each time the menu is prepared,
		// such as after loadQuestion invalidates it; without the removal a second Back item would
		// be added.
		menu.removeItem(2);
		onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
		switch (item.getItemId()) {
        case 2:
        	if(questionIndex > 0)
        	{
        		// On Back, the index steps back before the flip starts; the return flip then shows
        		// that earlier question. From the thank you view it shows the last question again.
        		if(questionLayout.getVisibility() != View.VISIBLE)
        		{
        			getView().findViewById(R.id.thank_you_message).setVisibility(View.GONE);
        			questionLayout.setVisibility(View.VISIBLE);
        			loadQuestion(getView(), 0);
        		}
        		else
        		{
        			loadQuestion(getView(), -1);
        		}
        		// The first half turns toward -90 and passes -1, so SwapViews finishes from +90
        		// and does not load another question.
        		applyRotation(-1, 0, -90);
        	}
			handled = true;
			break;
        default:
			break;
	    }
	    return handled;
	}
	private class SetupSurveyTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... voids)
		{
			surveyQuestions = getSurveyQuestions(surveyId);
			startSession();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no view or activity, loadQuestion would have no views to fill, so nothing is
			// drawn.
			if (getView() == null || getActivity() == null) {
				return;
			}
			setListShown(true);
			// Passing 0 keeps questionIndex as it is. A survey with no questions shows none.
			if (!surveyQuestions.isEmpty()) {
				loadQuestion(getView(), 0);
			}
		}
	}
	
	protected void startSession()
	{
		String url = hostProvider.getDataServiceUrl() + "Survey.svc/surveys/submit/" + surveyId + "/start";
		HttpAmpService httpService = new HttpAmpService(url);
		// The reply is read as an integer and kept as the session ID that each later answer URL
		// carries.
		sessionId = httpService.getInteger();
		Log.d("SurveyFragment", "have session Id:" + sessionId);
	}
	private class SubmitSurveyTask extends AsyncTask<Integer, Void, Void>
	{
		protected Void doInBackground(Integer... args)
		{
			int answerId = args[0];
			submitResponse(answerId);
			
			return null;
		}
	}
	
	protected void submitResponse(int answerId)
	{
		String url = hostProvider.getDataServiceUrl() + "Survey.svc/surveys/submit/session/" + this.sessionId + "/" + answerId;
		HttpAmpService httpService = new HttpAmpService(url);
		// Each answer is a single GET to a URL naming the session and the answer ID; the return
		// value is not used.
		httpService.get();
	}
	private final class DisplayNextView implements Animation.AnimationListener {
        private final int mDirection;

        private DisplayNextView(int direction) {
            mDirection = direction;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        	// Posting to the frame's queue starts the second half after this callback returns
        	// rather than inside it.
        	mainFrame.post(new SwapViews(mDirection));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }
	 private void applyRotation(int position, float start, float end) {
	        // Find the center of the container
		    float centerX = (float)questionLayout.getWidth() / 2.0f;
	        float centerY = (float)questionLayout.getHeight() / 2.0f;
	
	        // Create a new 3D rotation with the supplied parameter
	        // The animation listener is used to trigger the next animation
	        Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
	        rotation.setDuration(500);
	        // fillAfter holds the frame at the end angle until SwapViews starts the second half,
	        // so the old content does not snap back in between.
	        rotation.setFillAfter(true);
	        rotation.setInterpolator(new AccelerateInterpolator());
	        rotation.setAnimationListener(new DisplayNextView(position));
	
	        mainFrame.startAnimation(rotation);
	    }
	 private final class SwapViews implements Runnable {
	        private final int mDirection;

	        public SwapViews(int direction) {
	            mDirection = direction;
	        }

	        public void run() {
	            final float centerX = (float)questionLayout.getWidth() / 2.0f;
	            final float centerY = (float)questionLayout.getHeight() / 2.0f;
	            Rotate3dAnimation rotation;
	
	            // Each half continues the same turn. Forward goes 0 to 90, then -90 to 0; Back
	            // goes 0 to -90, then 90 to 0. The new content therefore comes in from the side
	            // opposite to where the old content left.
	            if (this.mDirection == -1) {
	                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
	            } else {
	                rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
	            }
	            
	            rotation.setDuration(500);
	            rotation.setFillAfter(true);
	            rotation.setInterpolator(new DecelerateInterpolator());
	            //keep the index from changing while we are animating in, so we know whether to
	            //show the next question or the final thank you message
	            rotation.setAnimationListener(new Animation.AnimationListener() {
	            	int index = questionIndex;
		            public void onAnimationStart(Animation animation)
		            {
		            	// Back has already loaded the earlier question
		            	if (mDirection == -1) {
		            		return;
		            	}
		            	// With 3 questions, index 1 passes 1 < 2 and loads question 3. Index 2
		            	// fails the test and shows the thank-you message, leaving questionIndex at
		            	// 2 for Back.
		            	if(this.index < surveyQuestions.size() - 1)
		            	{
		            		loadQuestion(getView(), 1);
		            	}
		            	else
		            	{
		            		//animating into final "thank you" view.
		            		TextView finishMessage = (TextView)getView().findViewById(R.id.thank_you_message);
		                	finishMessage.setVisibility(View.VISIBLE);
		                	Log.d("SurveyFragment", "setting question layout to gone");
		                	// INVISIBLE keeps the layout's size, so later flips still pivot on its
		                	// centre; the Back handler treats any state other than VISIBLE as the
		                	// thank-you view showing.
		                	questionLayout.setVisibility(View.INVISIBLE);
		            	}
		            }
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
					}
	
	            });
	            mainFrame.startAnimation(rotation);
	            // Cleared once the second half is running, so taps are accepted again while the
	            // new question turns in.
	            transitioning = false;
	        }
	    }
	/**
	 * Both this listener and onListItemClick route taps to handleItemClick, whose transitioning
	 * check drops any tap made before the flip's second half starts.
	 */
	public void setupOnItemClickListener()
	{
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SurveyFragment.this.handleItemClick(id, position);
			}
		});
	}
	public void onListItemClick(ListView parent, View view, int position, long id)
	{
		this.handleItemClick(id, position);
	}
	
	public void loadQuestion(View container, int direction)
	{
		System.out.println("loadQuestion: " + direction);
		// direction is a delta: -1 for Back, 0 to reload the current question, 1 for the next. The
		// result must be a valid index, or the get below throws.
		questionIndex += direction;
		SurveyQuestion question = surveyQuestions.get(questionIndex);
		
		// One-based for display: index 2 of 3 questions reads "Question 3 of 3".
		String progressLabelText = "Question " + (questionIndex+1) + " of " + surveyQuestions.size();
		String questionText = question.getText();
		
		List<Item> answers = question.getAnswers();
		// The single injected adapter is re-initialised with this question's answers each time,
		// then set on the list again below.
		adapter.init(getActivity(), getRootItem(), answers, MenuAdapter.MenuType.SURVEY, R.layout.simple_list_item_single_choice);
		
		TextView progressLabel = (TextView)container.findViewById(R.id.progress_label_1);
		progressLabel.setText(progressLabelText);
		
		TextView questionTitle = (TextView)container.findViewById(R.id.title_1);
		questionTitle.setText(questionText);
		
		//set the adapter on the list inside the question layout
		ListView listView = (ListView)questionLayout.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		// This makes the menu be prepared again, so Back appears or disappears to match the new
		// index.
		getActivity().invalidateOptionsMenu();
	}
	
	private ArrayList<SurveyQuestion> getSurveyQuestions(int rootId)
	{
		ArrayList<SurveyQuestion> questions;
		DatabaseService database = Factory.getMainDatabase();
		try
		{			
			// The lock is held across the question query and every per-question answer query; the
			// finally block releases it even when a query throws.
			database.lock();
			String questionQuery = "SELECT _id, Text from SurveyQuestion WHERE SurveyId=" + rootId + " ORDER BY Rank";
			Cursor questionCursor = database.rawQuery(questionQuery);

	        questions = new ArrayList<SurveyQuestion>();

	        while (questionCursor.moveToNext()) {
	        	SurveyQuestion question = new SurveyQuestion();
	        	
	        	int questionId = questionCursor.getInt(questionCursor.getColumnIndex("_id"));
	        	question.setId(questionId);
	        	String questionText = questionCursor.getString(questionCursor.getColumnIndex("Text"));
	        	question.setText(questionText);
	        	List<Item> answers = new ArrayList<Item>();
	        	// One answer query runs per question, each ordered by Rank, so list positions
	        	// match the answer order that handleItemClick relies on.
	        	String answerQuery = "SELECT _id, Text from SurveyAnswer WHERE SurveyQuestionId=" + questionId + " ORDER BY Rank";
	        	Cursor answerCursor = database.rawQuery(answerQuery);
	        	while(answerCursor.moveToNext())
	        	{
		        	SurveyAnswer answer = new SurveyAnswer();
	        		answer.setId(answerCursor.getInt(answerCursor.getColumnIndex("_id")));
	        		String answerText = answerCursor.getString(answerCursor.getColumnIndex("Text"));
	        		answer.setName(answerText);
	        		answer.setItemType("SurveyAnswer");
	        		answers.add(answer);
	        	}
	        	answerCursor.close();
	        	question.setAnswers(answers);
	        	
	        	questions.add(question);
	        }
	        questionCursor.close();
	    }
	    finally
		{
	        database.unlock();
	    }
		return questions;
	}
}
