/*
 * Plain holder for a question's id, text and answer list, all filled through setters.
 */
package com.zenvevia.amp.lib.survey;

import com.zenvevia.amp.lib.item.Item;

import java.util.List;

/**
 * A survey question with its answers in rank order.
 */
public class SurveyQuestion {
	private int id;
	private String text;
	/**
	 * Typed as Item so any Item subtype fits; the list is kept as passed, not copied, and is null
	 * until set.
	 */
	private List<Item> answers;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<Item> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Item> answers) {
		this.answers = answers;
	}
}
