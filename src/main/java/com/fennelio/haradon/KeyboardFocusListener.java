/*
 * Shows the soft keyboard for a view as soon as it gains focus, using the input method service
 * obtained from the game's static instance; losing focus does nothing.
 */
package com.fennelio.haradon;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardFocusListener implements View.OnFocusChangeListener {
	private Game mGame;
	
	public KeyboardFocusListener (Game game) {
		mGame = game;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			// the field gained focus so we show the keyboard
			InputMethodManager imm = (InputMethodManager)Game.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.showSoftInput(view, 0);
		}
	}

}
