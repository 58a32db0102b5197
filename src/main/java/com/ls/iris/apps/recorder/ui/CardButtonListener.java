/*
 * Callback that a card's host receives when either of the card's two buttons is clicked.
 */
package com.ls.iris.apps.recorder.ui;

public interface CardButtonListener {
	
	void onButton1Clicked(CardFragment cardFragment);

	void onButton2Clicked(CardFragment cardFragment);

}
