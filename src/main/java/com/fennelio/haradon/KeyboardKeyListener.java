/*
 * Key listener that declines every key, since returning false leaves each event to the view's
 * normal handling.
 */
package com.fennelio.haradon;

import android.view.KeyEvent;
import android.view.View;

public class KeyboardKeyListener implements View.OnKeyListener {
	private Game mGame;

	public KeyboardKeyListener (Game game) {
		mGame = game;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}
}
