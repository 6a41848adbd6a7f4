/*
 * On the soft keyboard's Done action, hands the view's text to the game's keyboard object and then
 * reports an Enter key to it.
 */
package com.fennelio.haradon;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class KeyboardEditorListener implements TextView.OnEditorActionListener {
	private Game mGame;
	
	public KeyboardEditorListener (Game game) {
		mGame = game;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (mGame == null) return false;
			if (mGame.mEditText == null) return false;
			gEditText edit = mGame.mEditText;
			if (edit.mKeyboard == null) return false;
			edit.mKeyboard.setText(view.getText().toString());
			edit.mKeyboard.onInputComplete(0, KeyEvent.KEYCODE_ENTER);
		}
		// False is returned in every case, so the view still applies its default handling of the
		// action.
		return false;
	}

}
