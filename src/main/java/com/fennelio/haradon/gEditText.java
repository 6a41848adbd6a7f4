package com.fennelio.haradon;

import android.content.Context;
import android.widget.EditText;

/** Zone de saisie du jeu; mKeyboard est le clavier qui reçoit le texte validé. */
public class gEditText extends EditText {
    public Keyboard mKeyboard;

    public gEditText(Context pContext) {
        super(pContext);
    }
}
