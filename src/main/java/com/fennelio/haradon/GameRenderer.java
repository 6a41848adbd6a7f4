/*
 * Bridges the GLSurfaceView render thread to the native engine and holds, in static fields, the
 * keyboard state that native code queries and sets through static methods. Surface creation
 * chooses a resolution and starts the engine in a fixed order. Size changes record the real
 * surface size that GameHandler later uses to scale the entry zone. setKeyboard stores the
 * requested entry settings and asks the UI thread, through message 2, to show the entry. Each
 * frame clears, renders natively and sleeps to stay near 60 frames per second.
 */
package com.fennelio.haradon;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
    private final static String LOG_TAG = "OAC_GameRenderer";

    public static Context sContext; // Contexte de l'application Android
    public static Keyboard sKeyboard; // Keyboard object
    private static boolean sIsContextLost; // Contexte graphique perdu
    private static boolean sHasSurfaceChanged; // Vrai si on vient de recevoir onSurfaceChanged() et aucune image n’a encore été rendue.
    private GameGLSurfaceView mSurfaceView; // Référence to the GameGLSurfaceView

    // Constructeur. Evenement: initialisation du rendu.
    public GameRenderer(Context pContext, GameGLSurfaceView pSurfaceView) {
        sContext = pContext;
        mSurfaceView = pSurfaceView;
        // Each new renderer replaces the static keyboard that the static accessors below read.
        sKeyboard = new Keyboard(sContext, mSurfaceView);
        sIsContextLost = false;
    }

    public static Keyboard getKeyboard() {
        return sKeyboard;
    }

    public static byte[] getKeyboardText() {
        // Returns a single zero byte when there is no keyboard; otherwise the trimmed text in the
        // platform's default charset.
        if(sKeyboard == null) return new byte[] {0};
        return sKeyboard.mText.trim().getBytes();
    }

    public static int isKeyboardRequired() {
        // Ints rather than booleans, for the native side: 1 means true.
        return ((sKeyboard != null) && (sKeyboard.mIsKeyboardRequired)) ? 1 : 0;
    }

    public static int isReturnkeyboard() {
        return ((sKeyboard != null) && (sKeyboard.mIsReturnKeyboard)) ? 1 : 0;
    }

    public static void setKeyboard(int pMode, String pText, int pMaxLength, int pX, int pY, int pW, int pH) {
        if(sKeyboard == null) return;
        if(pMode == 0) {
            sKeyboard.hideKeyboard();
        } else {
            // pMode: 0=fermer, 2=secret(mot de passe), 3=sans fond, 4=multiligne; les autres valeurs ouvrent une saisie standard.
            boolean vSecret = (pMode == 2);
            // The length limit is only taken when the entry goes from not required to required. A
            // repeated call while open keeps the first limit but still updates the zone and mode
            // flags.
            if(!sKeyboard.mIsKeyboardRequired) {
                sKeyboard.mIsKeyboardRequired = true;
                sKeyboard.mIsReturnKeyboard = false;
                sKeyboard.mTextMaxLength = pMaxLength;
            }
            // Coordonnées reçues du jeu, exprimées dans la surface GL; elles sont reprises par le handler (thread UI).
            sKeyboard.mZoneX = pX;
            sKeyboard.mZoneY = pY;
            sKeyboard.mZoneW = pW;
            sKeyboard.mZoneH = pH;
            sKeyboard.mSecret = vSecret;
            // Example: pMode 3 sets only mSansFond; 2 sets only mSecret; 1 sets none, so the
            // entry is single-line and plain.
            sKeyboard.mSansFond = (pMode == 3);
            sKeyboard.mMultiLigne = (pMode == 4);
            // The fields above must be set before this message, because GameHandler reads them
            // when it handles it.
            if(Game.sInstance != null && Game.sInstance.mHandler != null) Game.sInstance.mHandler.sendEmptyMessage(2);
        }
    }

    public static void setKeyboardText(String pText) {
        if(sKeyboard == null) return;
        sKeyboard.setText(pText);
    }

    public static void destroy() {
        // Call native cleanup method
        Log.i("GameRenderer", "destroy() called - triggering native cleanup");
        nativeDestroy();

        // Clear references
        sContext = null;
        sKeyboard = null;
    }
    
    private native static void nativeDestroy();

    // Evenement: contexte graphique initialisé
    @Override
    public void onSurfaceCreated(GL10 pGL, EGLConfig pConfiguration) {
        Game.showloading(1);

        // Obtenir la taille de la vue/surface (sera la résolution rendue)
        int width, height;

        if(mSurfaceView != null) {
            // Utiliser les dimensions de la GLSurfaceView directement
            width = mSurfaceView.getWidth();
            height = mSurfaceView.getHeight();
        } else {
            // Sinon: utilise la taille de l’écran
            Display vDisplay = ((Activity)sContext).getWindowManager().getDefaultDisplay();
            width = vDisplay.getWidth();
            height = vDisplay.getHeight();
        }

        // A fixed resolution overrides both the view size and the display size.
        if(Game.sFixeW > 0) {
            // Résolution fixe: remplacer avec la taille fixe
            width = Game.sFixeW;
            height = Game.sFixeH;
        }

        // Initialiser le moteur natif avant nativeStart
        nativeInit();

        // Initialiser le gestionnaire de ressources GL
        GLResLoader.init();

        Game.nativeInit();

        // Runs after the three initialisations above; 1 is passed as pIsClickToStartRequired.
        nativeStart(1, width, height, Game.sLanguageIndex);
    }

    // Evenement: taille (dimension en pixels) du contexte graphique modifiée
    @Override
    public void onSurfaceChanged(GL10 pGL, int pWidth, int pHeight) {
        if(mSurfaceView == null) return; // Protection null pointer

        // Read by GameHandler when the entry is requested, as the reference for scaling
        // coordinates.
        Game.sSurfaceW = pWidth; // taille de surface réelle (pixels natifs)
        Game.sSurfaceH = pHeight;

        if(pWidth > pHeight) // On force le viewport dans le sens largeur > hauteur
            pGL.glViewport(0, 0, pWidth, pHeight);
        else
            pGL.glViewport(0, 0, pHeight, pWidth);

        // Native code gets the real width and height even when the viewport above swapped them.
        nativeResize(pWidth, pHeight);
        Game.uiTraceEcran(); // Journalise la taille de surface effective
        // Makes onDrawFrame check the keyguard before drawing again.
        sHasSurfaceChanged = true;
    }

    // Evenement: rendu graphique
    @Override
    public void onDrawFrame(GL10 pGL) {
        // After a surface change, render nothing while the keyguard is locked.
        if(sHasSurfaceChanged) {
            // Returning without clearing the flag keeps skipping frames until the keyguard is
            // gone.
            if(Game.sKeyguardManager != null
               && Game.sKeyguardManager.inKeyguardRestrictedInputMode())
                return;
            sHasSurfaceChanged = false; // Écran déverrouillé: le rendu reprend normalement
        }
        long vTpsDebut = System.currentTimeMillis();
        pGL.glClear(GL10.GL_COLOR_BUFFER_BIT);
        nativeRender(); // JNI call

        // Limite le framerate à 60 FPS maximum
        long vTpsFin = System.currentTimeMillis() - vTpsDebut;
        // Example: a 5 ms frame sleeps 11 ms. Frames of 16 ms or more are not delayed, and an
        // interrupted sleep is ignored.
        if(vTpsFin < 16) { // 16ms = ~60 FPS
            try { Thread.sleep(16 - vTpsFin); } catch(Exception e) {}
        }
    }

    // Accès au contrôleur graphique EGL
    public static void swapEGLBuffers() {
        // EGL's current display and surface belong to the calling thread, so this acts on the
        // render thread's surface only when called from it.
        EGL10 vEgl = (EGL10)EGLContext.getEGL();
        vEgl.eglSwapBuffers(vEgl.eglGetCurrentDisplay(), vEgl.eglGetCurrentSurface(EGL10.EGL_READ));
    }

    // Natives
    private native void nativeInit();
    private native static void nativeResize(int pWidth, int pHeight);
    private native static void nativeStart(int pIsClickToStartRequired, int pWidth, int pHeight, int pLanguageId);
    private native static void nativeRender();
    public native static void nativeSetLostContext();
    public native static void onKeyboardFinish();
}
