/*
 * Routes clicks on a card's two buttons to the card's listener. The listener is read at click
 * time, so a click on a detached card, whose listener is null, is dropped.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.common.util.ObjectUtils;

class CardClickListener implements View.OnClickListener {

	final CardFragment card;

	CardClickListener(CardFragment card) {
		this.card = card;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_card_button1:
			if (card.listener != null) {
				card.listener.onButton1Clicked(card);
			}
			break;
		case R.id.fragment_card_button2:
			if (card.listener != null) {
				card.listener.onButton2Clicked(card);
			}
			break;
		// Any other view id shows a not-implemented notice instead of reaching the listener.
		default:
			ObjectUtils.showNotImplemented(card.getActivity());
		}
	}

}
