/*
 * Reusable card screen with a title, a message, an items area and up to two buttons, configured
 * entirely through its argument bundle. The lifecycle drives it in a fixed order: onAttach
 * captures the host activity as the button listener, onViewCreated looks up the child views, and
 * onActivityCreated fills them from the arguments and hides any button whose key is absent. Clicks
 * go through CardClickListener back to that listener until onDetach clears it. Subclasses add
 * content to the items layout.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ls.iris.apps.recorder.light.R;

public class CardFragment extends BaseRecordFragment {

	/**
	 * Null button labels are left out of the bundle, so onActivityCreated hides those buttons. The
	 * context parameter is not read here.
	 */
	public static final CardFragment newInstance(
			Context context, CharSequence title,
			CharSequence message, 
			CharSequence button1, CharSequence button2) {
		CardFragment fragment = new CardFragment();
		Bundle args = new Bundle();
		args.putCharSequence("param_title", title);
		args.putCharSequence("param_message", message);
		if (button1 != null) {
			args.putCharSequence("param_button1", button1);
		}
		if (button2 != null) {
			args.putCharSequence("param_button2", button2);
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Assigned from the host activity in onAttach and nulled in onDetach; CardClickListener checks
	 * it for null before calling.
	 */
	CardButtonListener listener;

	private TextView titleView;
	private TextView messageView;
	private LinearLayout itemsLayout;
	private Button button1;
	private Button button2;

	/**
	 * Null until onViewCreated has run, so callers must wait for the view to exist.
	 */
	public LinearLayout getItemsLayout() {
		return itemsLayout;
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The view fields used below were set in onViewCreated, which the fragment lifecycle runs
		// before onActivityCreated.
		Bundle args = getArguments();

		titleView.setText(args.getCharSequence("param_title"));
		messageView.setText(args.getCharSequence("param_message"));
		// A missing key hides the button with GONE and gives it no click listener, so it takes no
		// space in the layout.
		if (args.containsKey("param_button1")) {
			button1.setText(args.getCharSequence("param_button1"));
			button1.setOnClickListener(new CardClickListener(this));
		} else {
			button1.setVisibility(View.GONE);
		}
		if (args.containsKey("param_button2")) {
			button2.setText(args.getCharSequence("param_button2"));
			button2.setOnClickListener(new CardClickListener(this));
		} else {
			button2.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host activity implements
		// CardButtonListener.
		listener = (CardButtonListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_card, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView = (TextView) view.findViewById(R.id.fragment_card_title);
		// The typeface is loaded from the app assets each time the view is created.
		titleView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf"));
		messageView = (TextView) view.findViewById(R.id.fragment_card_message);
		itemsLayout = (LinearLayout) view.findViewById(R.id.fragment_card_llayout_items);
		button1 = (Button) view.findViewById(R.id.fragment_card_button1);
		button2 = (Button) view.findViewById(R.id.fragment_card_button2);
	}

}
