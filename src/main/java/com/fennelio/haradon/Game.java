package com.fennelio.haradon;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennelio.haradon.iab.InAppBilling;

/**
 * Activité du jeu : la vue GL et son rendu natif, la couche de chargement et la zone de saisie
 * que le moteur ouvre par GameRenderer.setKeyboard.
 */
public class Game extends Activity {
    private static final String LOG_TAG = "OAC_Game";

    // GameInstaller appelle setDataPath avant toute autre classe du moteur
    static {
        System.loadLibrary("game");
    }

    public static Game sInstance; // Activité en cours
    public static Keyboard sKeyboard; // Le clavier du rendu (GameRenderer.sKeyboard)
    public static KeyguardManager sKeyguardManager;
    public static int sSurfaceW, sSurfaceH; // Taille réelle de la surface GL
    public static int sFixeW = 0, sFixeH = 0; // Résolution fixe (0: aucune)
    public static int sLanguageIndex = 0;
    public static int sGravityValue = Gravity.CENTER; // Placement de la couche de chargement

    public GameHandler mHandler;
    public GameGLSurfaceView mGLView;
    public LinearLayout mLoadingLayout;
    public FrameLayout mKeyboardFrame; // Contient la saisie et le compteur, placés par GameHandler
    public gEditText mEditText;
    public TextView mChatCounter;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        sInstance = this;
        sKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // La vue crée le rendu, qui crée le clavier
        mGLView = new GameGLSurfaceView(this);
        sKeyboard = mGLView.getKeyboard();
        mHandler = new GameHandler(this);

        mLoadingLayout = new LinearLayout(this);
        mLoadingLayout.setGravity(sGravityValue);
        mLoadingLayout.addView(new ProgressBar(this));
        mLoadingLayout.setVisibility(View.GONE);

        mKeyboardFrame = new FrameLayout(this);
        mKeyboardFrame.setVisibility(View.GONE);
        mEditText = new gEditText(this);
        mEditText.mKeyboard = sKeyboard;
        mKeyboardFrame.addView(mEditText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mChatCounter = new TextView(this);
        mKeyboardFrame.addView(mChatCounter, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        FrameLayout vRacine = new FrameLayout(this);
        vRacine.addView(mGLView);
        vRacine.addView(mLoadingLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vRacine.addView(mKeyboardFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(vRacine);

        mEditText.setOnEditorActionListener(new KeyboardEditorListener(this));
        mEditText.setOnFocusChangeListener(new KeyboardFocusListener(this));
        mEditText.setOnKeyListener(new KeyboardKeyListener(this));
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence pTexte, int pDebut, int pAvant, int pApres) {}
            @Override public void onTextChanged(CharSequence pTexte, int pDebut, int pAvant, int pApres) {}
            @Override public void afterTextChanged(Editable pTexte) { majCompteurChat(); }
        });

        InAppBilling.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
        mGLView.nativePause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
        mGLView.nativeResume();
    }

    @Override
    protected void onDestroy() {
        GameRenderer.destroy();
        GLResLoader.destroy();
        sInstance = null;
        sKeyboard = null;
        super.onDestroy();
    }

    // Saisie touche par touche (Keyboard.show) : les touches vont au clavier tant qu'il est visible
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
        if (sKeyboard != null && sKeyboard.isVisible()) {
            sKeyboard.onKey(pEvent.getUnicodeChar(), pKeyCode);
            return true;
        }
        return super.onKeyDown(pKeyCode, pEvent);
    }

    // 1: affiche la couche de chargement (message 0), 0: la cache (message 1)
    public static void showloading(int pValue) {
        if (sInstance != null && sInstance.mHandler != null) {
            sInstance.mHandler.sendEmptyMessage(pValue == 1 ? 0 : 1);
        }
    }

    public static void uiTraceEcran() {
        Log.i(LOG_TAG, "surface " + sSurfaceW + "x" + sSurfaceH
                + " vue " + GameGLSurfaceView.sDeviceWidth + "x" + GameGLSurfaceView.sDeviceHeight);
    }

    // Compteur de chat : caractères saisis / maximum
    public void majCompteurChat() {
        if (mChatCounter == null || mEditText == null || sKeyboard == null) return;
        mChatCounter.setText(mEditText.length() + "/" + sKeyboard.mTextMaxLength);
    }

    public static native void nativeInit();
    public static native void setDataPath(String pPath);
}
