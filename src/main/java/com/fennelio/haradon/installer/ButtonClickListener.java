/*
 * Forwards clicks to the GameInstaller by view id; an Exception thrown by handleButtonClick is
 * printed and does not propagate out of onClick.
 */
package com.fennelio.haradon.installer;

import android.view.View;

public class ButtonClickListener implements View.OnClickListener {

    private GameInstaller installer;

    public ButtonClickListener(GameInstaller installer)
    {
        this.installer = installer;
    }
    @Override
    public void onClick(View v) {
        if (installer != null) {
            try {
                installer.handleButtonClick(v.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
