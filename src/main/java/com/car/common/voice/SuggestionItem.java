package com.car.common.voice;

/**
 * One entry of a numbered choice list shown by the voice dialog.
 */
public class SuggestionItem {
	public String text;

	@Override
	public String toString() {
		return text;
	}
}
