/*
 * Keyboard state shared by the native game, through GameRenderer's static methods, and the UI
 * thread, through messages 3 and 4 to the activity's handler. It holds two separate texts. mText
 * is exchanged with the game and shown in the EditText. mValue is built key by key in onKey,
 * limited to VALID_KEYS and to mMaxLength characters. The required and return flags tell the
 * native side when an entry is open and when it has ended.
 */
package com.fennelio.haradon;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public class Keyboard{
    private GameGLSurfaceView mView;
    private Context mContext;
    public String mValue;
    public boolean mIsVisible;

    public static final String VALID_KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 1234567890.#$&*_-+/\\|";
    /**
     * Every character in VALID_KEYS is ASCII, so byte index i matches character index i, which
     * onKey relies on.
     */
    public static byte[] VALID_KEYS_VALUES = VALID_KEYS.getBytes();

    public int mPosX;
    public int mPosY;
    public int mWidth;
    public int mHeight;

    public String mText = "";
    public boolean mIsKeyboardRequired = false;
    public boolean mIsReturnKeyboard = false;
    public boolean mSecret = false; // mot de passe (masquage)
    public boolean mSansFond = false; // saisie sans fond/contour (mode 3)
    public boolean mMultiLigne = false; // saisie multiligne
    public int mTextMaxLength = 250;
    public int mZoneX = 0; // x (px natifs)
    public int mZoneY = 0; // y (px natifs)
    public int mZoneW = 100; // largeur (px natifs)
    public int mZoneH = 50; // hauteur (px natifs)
    public boolean mReturnPressed = false;
    public boolean mCancelled = false;
    public int mMaxLength = 250;

    public Keyboard(Context pContext, GameGLSurfaceView pView){
        mContext = pContext;
        mView = pView;
        mValue = "";
        mIsVisible = false;
    }

    /**
     * Resets the return and cancel flags for the new entry and asks for the soft keyboard on the
     * GL view.
     */
    public void show(String pDefaultValue, int pMaxLength){
        mValue = pDefaultValue != null ? pDefaultValue : "";
        mMaxLength = pMaxLength;
        mIsVisible = true;
        mReturnPressed = false;
        mCancelled = false;

        // Afficher le clavier virtuel Android
        InputMethodManager vImm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(vImm != null) vImm.showSoftInput(mView, InputMethodManager.SHOW_FORCED);
    }

    public void hide(){
        // Only acts when visible, so repeated calls do not ask to hide the soft keyboard again.
        if(mIsVisible) {
            mIsVisible = false;

            // Cacher le clavier virtuel Android
            InputMethodManager vImm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(vImm != null) vImm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        }
    }

    public void hideKeyboard( ){
        mIsKeyboardRequired = false;
        // mIsReturnKeyboard is what isReturnkeyboard reports to native code; message 3 hides the
        // entry frame.
        mIsReturnKeyboard = true;
        if(Game.sInstance != null && Game.sInstance.mHandler != null) Game.sInstance.mHandler.sendEmptyMessage(3);
    }

    public void onInputComplete(int actionId, int keyCode) {
        mIsReturnKeyboard = true;
        // Native code is told the entry finished before the flags change and the frame is hidden.
        GameRenderer.onKeyboardFinish();
        hideKeyboard();
    }

    public void setText(String pValue) {
        mText = pValue;
        // Message 4 copies mText into the EditText on the UI thread.
        if(Game.sInstance != null && Game.sInstance.mHandler != null) Game.sInstance.mHandler.sendEmptyMessage(4);
    }

    public void onKey(int pKey, int pKeyCode){
        // Enter and Back only notify native code; mValue is left unchanged.
        if(pKeyCode == KeyEvent.KEYCODE_ENTER || pKeyCode == KeyEvent.KEYCODE_BACK) GameRenderer.onKeyboardFinish();
        else if(pKeyCode == KeyEvent.KEYCODE_DEL) { // Supprimer
            // Deleting from an empty value does nothing.
            if(mValue.length() > 0) {
                mValue = mValue.substring(0, mValue.length() - 1);
            }
        } else if(mValue.length() < mMaxLength) { // Vérifier les caractères valides
            for(int vI = 0; vI < VALID_KEYS_VALUES.length; vI++) {
                if(VALID_KEYS_VALUES[vI] == pKey) {
                    mValue += VALID_KEYS.charAt(vI);
                    break;
                }
            }
        }
    }

    public boolean isVisible(){ return mIsVisible; }

    public void setValue(String pValue){ mValue = pValue; }

    public String getValue(){ return mValue; }

    public void setMaxLength(int pMaxLength){ mMaxLength = pMaxLength; }

    public void reset(){ mValue = ""; }
}
