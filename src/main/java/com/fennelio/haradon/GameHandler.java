/*
 * Runs on the UI thread and carries out the numbered requests the game posts: show or hide the
 * loading overlay, open, close or refresh the text entry. Opening the entry sets up the EditText
 * from the flags in Game.sKeyboard, records the requested zone and the surface size at that
 * moment, applies the plain or "sans fond" style, then places the entry and installs a size
 * listener that places it again later. The static fields are shared by habiller and placerSaisie.
 * habiller must run before placerSaisie, because placerSaisie reads the original font
 * size and paddings that habiller captures.
 */
package com.fennelio.haradon;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GameHandler extends Handler {
    // Référence de l’activité
    private Game mGame;

    // Réservoir des styles d’origine de la saisie (taille, marges, fond,
    // couleur, gravité). Capturés une fois avant de les modifier pour pouvoir les restaurer.
    private static float sPolice0 = -1f;
    /**
     * Original paddings and gravity, captured once in habiller; placerSaisie starts from these
     * paddings on every call.
     */
    private static int sPadT0, sPadB0, sPadG0, sPadD0, sGravite0;
    private static Drawable sFond0;
    private static ColorStateList sCouleur0;

    /**
     * Read by placerSaisie to drop side and vertical padding while the "sans fond" style is
     * active.
     */
    private static boolean sSansFond = false;

    /**
     * The zone requested by the game, in GL surface pixels, plus the surface size when the request
     * came; placerSaisie scales by the ratio of the content view to sReqSW/sReqSH.
     */
    private static int sReqX, sReqY, sReqW, sReqH, sReqSW, sReqSH; // Paramètres envoyés par le jeu
    private boolean mEcoute = false; // Vrai si le gestionnaire de changement de taille de vue est déjà installé pour cette activité

    // Constructeur de la classe
    public GameHandler(Game pGame) {
        mGame = pGame;
    }

    /** Applique ou retire le style "sans fond" sur la zone de saisie. */
    static void habiller(EditText pTEdit, boolean pSansFond) {
        // sPolice0 starts at -1, so only the first call captures the values. Later calls restore
        // what the first call saw, even if the style was changed in between. Size and padding are
        // not restored here; placerSaisie resets them.
        if(sPolice0 < 0) { // première fois: on mémorise tout pour pouvoir revenir en arrière
            sPolice0 = pTEdit.getTextSize();
            sPadT0 = pTEdit.getPaddingTop();
            sPadB0 = pTEdit.getPaddingBottom();
            sPadG0 = pTEdit.getPaddingLeft();
            sPadD0 = pTEdit.getPaddingRight();
            sFond0 = pTEdit.getBackground();
            sCouleur0 = pTEdit.getTextColors();
            sGravite0 = pTEdit.getGravity();
        }
        sSansFond = pSansFond;
        // mode "sans fond": aucun fond, texte blanc, centré; sinon les réglages d’origine.
        pTEdit.setBackground(pSansFond ? null : sFond0);
        pTEdit.setTextColor(pSansFond ? ColorStateList.valueOf(Color.WHITE) : sCouleur0);
        pTEdit.setGravity(pSansFond ? Gravity.CENTER : sGravite0);
    }

    // Hauteur nécessaire à la saisie pour wrapper son texte dans la largeur donnée.
    private static int mesureHauteur(EditText pSaisie, int pLargeur) {
        // EXACTLY fixes the width and UNSPECIFIED lets the height grow, so the measured height is
        // what wrapping the text needs. A width of at least 1 keeps a zero-width zone from giving
        // a zero spec.
        pSaisie.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, pLargeur), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return pSaisie.getMeasuredHeight();
    }

    /** Positionne et dimensionne la saisie selon la zone demandée par le jeu. */
    static void placerSaisie(Game pGame) {
        View vContent = pGame.findViewById(android.R.id.content);
        EditText vSaisie = pGame.mEditText;
        if(vContent == null || vSaisie == null || pGame.mKeyboardFrame == null) return;
        float vSx = 1f, vSy = 1f;
        // Example: surface 1920x1080 and content view 960x540 give vSx = vSy = 0.5, so a request
        // at x 200 with width 400 becomes vPx 100 and vPw 200. If any size is still 0, the factors
        // stay 1 and raw surface pixels are used.
        if(vContent.getWidth() > 0 && vContent.getHeight() > 0 && sReqSW > 0 && sReqSH > 0) { // Les coordonnées reçues sont exprimées dans la surface GL; on les ramène à la vue.
            vSx = vContent.getWidth() / (float)sReqSW;
            vSy = vContent.getHeight() / (float)sReqSH;
        }
        int vPx = (int)(sReqX * vSx); // coordonnées en pixels écran
        int vPy = (int)(sReqY * vSy);
        int vPw = (int)(sReqW * vSx);
        int vPh = (int)(sReqH * vSy);
        // Setting min and max to the same value fixes the box at the scaled zone, whatever the
        // text.
        vSaisie.setMaxHeight(vPh); // verrouille la taille de la zone
        vSaisie.setMinHeight(vPh);
        vSaisie.setMaxWidth(vPw);
        vSaisie.setMinWidth(vPw);
        // En mode "sans fond", pas de marge verticale.
        int vPadT = sSansFond ? 0 : sPadT0;
        int vPadB = sSansFond ? 0 : sPadB0;
        // Font and padding are reset on each call so that an earlier shrink does not add up with
        // the next one.
        vSaisie.setTextSize(TypedValue.COMPLEX_UNIT_PX, sPolice0); // partir de la police et des marges nominales
        vSaisie.setPadding(sSansFond ? 0 : sPadG0, vPadT, sSansFond ? 0 : sPadD0, vPadB);
        int vHMesure = mesureHauteur(vSaisie, vPw);
        boolean vEstMultiligne = (Game.sKeyboard != null && Game.sKeyboard.mMultiLigne); // En saisie sur une ligne, réduire marges puis police si le texte dépasse la zone. En multiligne, garder les marges nominales.
        if(vPh > 0 && vHMesure > vPh && !vEstMultiligne) {
            // Splits the space left over by the text between top and bottom. Example: vPh 60,
            // measured 80 with paddings 12 and 12 gives text height 56, so vV = (60-56)/2 = 2 and
            // both paddings become 2. Neither padding is ever raised above its nominal value.
            int vV = Math.max(0, (vPh - (vHMesure - vPadT - vPadB)) / 2);
            vSaisie.setPadding(vSaisie.getPaddingLeft(), Math.min(vPadT, vV), vSaisie.getPaddingRight(), Math.min(vPadB, vV));
            vHMesure = mesureHauteur(vSaisie, vPw);
            if(vHMesure > vPh) { // toujours trop haut: on rétrécit la police proportionnellement (au plus de moitié)
                int vVPad = vSaisie.getPaddingTop() + vSaisie.getPaddingBottom();
                float vF = (vPh - vVPad) / (float)Math.max(1, vHMesure - vVPad);
                vSaisie.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(sPolice0 * 0.5f, sPolice0 * vF));
                vHMesure = mesureHauteur(vSaisie, vPw);
            }
            // Example: measured 70 against vPh 60 moves the box up by 5 pixels, so the overflow is
            // shared above and below the zone.
            if(vHMesure > vPh) vPy -= (vHMesure - vPh) / 2; // saisie plus haute que la zone: on remonte la boîte pour la centrer sur la zone GL
        }
        // The frame's left and top padding place the entry; the right and bottom paddings are left
        // at 0.
        pGame.mKeyboardFrame.setPadding(vPx, vPy, 0, 0);
        if(pGame.mChatCounter != null) { // Compteur de chat calé sur la zone de saisie; la marge droite n’est réglée que si ses LayoutParams sont ceux d’un FrameLayout.
            ViewGroup.LayoutParams vLp = pGame.mChatCounter.getLayoutParams();
            if(vLp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams vFlp = (FrameLayout.LayoutParams)vLp;
                // In multiline mode the counter lines up with the zone's right edge. Example:
                // content 960, vPx 100, vPw 200 give a margin of 660. Otherwise the margin is the
                // counter's own text size in pixels.
                vFlp.rightMargin = vEstMultiligne ? Math.max(0, vContent.getWidth() - (vPx + vPw)) : (int)pGame.mChatCounter.getTextSize();
                pGame.mChatCounter.setLayoutParams(vFlp);
            }
            // Décalage vertical selon la hauteur de ligne: sous la zone si celle-ci est trop près du haut, sinon au-dessus.
            int vCh = pGame.mChatCounter.getLineHeight();
            // Example: with a 30 px line height and vPy 20, the counter drops below the box by the
            // larger of the zone height and the measured height. With vPy 100 it rises one line
            // above.
            pGame.mChatCounter.setTranslationY(vPy < vCh ? Math.max(vPh, vHMesure) : -vCh);
            pGame.majCompteurChat(); // met à jour le compteur de chat
        }
        // Trace de diagnostic du positionnement. Filtrer logcat sur "OAC_SAISIE" pour la lire.
        Log.i("OAC_SAISIE", "natif " + sReqX + "," + sReqY + " " + sReqW + "x" + sReqH + " surface(demande) " + sReqSW + "x" + sReqSH + " surface(now) " + Game.sSurfaceW + "x" + Game.sSurfaceH + " vue " + vContent.getWidth() + "x" + vContent.getHeight() + " -> x " + vPx + " haut " + vPy + " " + vPw + "x" + vPh + " mesure " + vHMesure + (sSansFond ? " sans fond" : ""));
    }

    // Installe (une seule fois par activité) l’écoute des changements de taille de vue pour recaler la saisie quand son conteneur change de taille.
    static void ecouterVue(Game pGame) {
        View vContent = pGame.findViewById(android.R.id.content);
        // mEcoute belongs to the activity's handler, so a recreated activity gets its own
        // listener on its own view.
        if(pGame.mHandler.mEcoute || vContent == null) return;
        pGame.mHandler.mEcoute = true;
        vContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View pView, int pL, int pT, int pR, int pB, int pOL, int pOT, int pOR, int pOB) {
                if(pR - pL == pOR - pOL && pB - pT == pOB - pOT) return; // seul un changement de taille recale; les simples déplacements sont ignorés
                // The call is posted, not made here, so placerSaisie runs after the current layout
                // pass and sees the new content size. It does nothing while the entry frame is
                // hidden.
                if(pGame.mKeyboardFrame != null && pGame.mKeyboardFrame.getVisibility() == View.VISIBLE) pGame.mKeyboardFrame.post(new Runnable() { @Override public void run() { placerSaisie(pGame); } });
            }
        });
    }

    @Override
    public void handleMessage(Message pMessage) {
        super.handleMessage(pMessage);
        // Drops the request when there is no message or no activity.
        if(pMessage == null || mGame == null) return;
        switch(pMessage.what) {
        case 0: // start loading
            if(mGame.mLoadingLayout == null) return;
            mGame.mLoadingLayout.setGravity(Game.sGravityValue);
            mGame.mLoadingLayout.setVisibility(View.VISIBLE);
            break;

        case 1: // stop loading
            if(mGame.mLoadingLayout == null) return;
            mGame.mLoadingLayout.setVisibility(View.GONE);
            break;
        case 2: // show keyboard
            // Opening needs the frame, the EditText and keyboard state with text; without them
            // nothing changes.
            if((mGame.mKeyboardFrame == null) || (mGame.mEditText == null) || (Game.sKeyboard == null) || (Game.sKeyboard.mText == null))
                return;
            mGame.mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Password mode wins over multiline, and multiline wins over the single-line variants,
            // so only one input type is applied.
            if(Game.sKeyboard.mSecret) {
                mGame.mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mGame.mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else if(Game.sKeyboard.mMultiLigne) {
                // multiligne: texte libre, majuscule en début de phrase
                mGame.mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                mGame.mEditText.setTransformationMethod(null);
            } else {
                mGame.mEditText.setInputType(Game.sKeyboard.mSansFond ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS) : InputType.TYPE_CLASS_TEXT);
                mGame.mEditText.setTransformationMethod(new SingleLineTransformationMethod());
            }
            // Multiligne: pas de défilement horizontal et jusqu’à 40 lignes; sinon une seule ligne.
            mGame.mEditText.setHorizontallyScrolling(!Game.sKeyboard.mMultiLigne);
            mGame.mEditText.setMaxLines(Game.sKeyboard.mMultiLigne ? 40 : 1);
            // mTextMaxLength is the pMaxLength given to GameRenderer.setKeyboard (250 by default).
            // The filter is set before setText, so it also cuts a longer initial text.
            mGame.mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Game.sKeyboard.mTextMaxLength) });
            mGame.mEditText.setEnabled(true);
            mGame.mEditText.setText(Game.sKeyboard.mText, TextView.BufferType.NORMAL);
            // Mémorise la zone demandée (x, y, taille en pixels natifs) et le style "sans fond".
            sReqX = Game.sKeyboard.mZoneX;
            sReqY = Game.sKeyboard.mZoneY;
            sReqW = Game.sKeyboard.mZoneW;
            sReqH = Game.sKeyboard.mZoneH;
            // The surface size is copied here rather than read later, so a later surface change
            // rescales the zone against the size it was requested in.
            sReqSW = Game.sSurfaceW; // taille de surface au moment de la demande
            sReqSH = Game.sSurfaceH;
            habiller(mGame.mEditText, Game.sKeyboard.mSansFond);
            // habiller has just set the gravity, so the multiline top-start gravity must come
            // after it.
            if(Game.sKeyboard.mMultiLigne) mGame.mEditText.setGravity(Gravity.TOP | Gravity.START);
            // Pose la zone tout de suite, puis à nouveau quand la taille du conteneur change.
            placerSaisie(mGame);
            ecouterVue(mGame);
            mGame.mKeyboardFrame.setVisibility(View.VISIBLE);
            mGame.mKeyboardFrame.requestFocus();
            mGame.mEditText.requestFocus();
            break;
        case 3: // hide keyboard
            // Only the frame is hidden here; the keyboard flags were already updated by
            // Keyboard.hideKeyboard.
            if(mGame.mKeyboardFrame == null) return;
            mGame.mKeyboardFrame.setVisibility(View.GONE);
            break;
        case 4: // reprend le texte du jeu dans la saisie
            // Sent by Keyboard.setText when the game replaces the text.
            if(mGame.mEditText != null && Game.sKeyboard != null && Game.sKeyboard.mText != null) mGame.mEditText.setText(Game.sKeyboard.mText, TextView.BufferType.EDITABLE);
            break;
        }
    }
}
