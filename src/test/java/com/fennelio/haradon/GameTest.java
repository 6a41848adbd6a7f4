/*
 * Drives Game under Robolectric through its renderer, handler and input views. Engine calls are
 * read back as a ";"-separated journal from JournalMoteur.lire, and the GL10 passed to the
 * renderer is a proxy that records method names. The tests cover the entry opened by
 * GameRenderer.setKeyboard in each mode and its scaling, the text returned on done or focus loss,
 * the loading overlay, the surface callbacks, the lifecycle up to destroy, key routing, resource
 * loading and the EGL config choice. Most UI changes are posted to the main looper, so the tests
 * call tourner before they assert.
 */
package com.fennelio.haradon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private ActivityController<Game> mControleur;
    private Game mJeu;
    /**
     * The names of the GL calls, in call order.
     */
    private final List<String> mAppelsGl = new ArrayList<>();
    // the GL thread's GL10, which only records the calls
    private final GL10 mGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (pProxy, pMethode, pArgs) -> {
                mAppelsGl.add(pMethode.getName());
                // Null is returned for every call, which suits void methods; a method returning a
                // primitive would throw on this null.
                return null;
            });

    @Before
    public void setUp() {
        // setup runs create, start and resume, so the views, the keyboard and InAppBilling are
        // ready before each test.
        mControleur = Robolectric.buildActivity(Game.class).setup();
        mJeu = mControleur.get();
    }

    @After
    public void tearDown() {
        // These statics outlive the activity, so a test that changes them must not affect the next
        // one.
        Game.sFixeW = Game.sFixeH = 0;
        Game.sGravityValue = Gravity.CENTER;
    }

    private static void tourner() {
        // Runs the messages that GameHandler and setKeyboard posted, so their view changes are
        // visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View contenu() {
        // The content view's size is what the entry's surface coordinates are scaled to.
        return mJeu.findViewById(android.R.id.content);
    }

    @Test
    public void theEntryOpensOnTheScaledZoneInEachMode() {
        assertSame(GameRenderer.getKeyboard(), Game.sKeyboard);
        // The renderer, the activity and the entry share one Keyboard, the one that onCreate took
        // from the GL view.
        assertSame(Game.sKeyboard, mJeu.mEditText.mKeyboard);
        // Sets the surface size, 1600x960, that setKeyboard coordinates are measured in.
        mJeu.mGLView.mRenderer.onSurfaceChanged(mGl, 1600, 960);
        int[][] vAttendus = { // mode, input type
                {1, InputType.TYPE_CLASS_TEXT},
                {2, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD},
                {3, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS},
                {4, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES}};
        for (int[] vMode : vAttendus) {
            // Arguments as checked below: mode, text, maximum length 20, left 400, top 240,
            // minimum width 800.
            GameRenderer.setKeyboard(vMode[0], "", 20, 400, 240, 800, 480);
            tourner();
            assertEquals(View.VISIBLE, mJeu.mKeyboardFrame.getVisibility());
            assertEquals(vMode[1], mJeu.mEditText.getInputType());
            // Every mode but 4 scrolls horizontally.
            assertEquals(vMode[0] != 4, mJeu.mEditText.isHorizontallyScrollable());
            assertEquals(20, ((InputFilter.LengthFilter) mJeu.mEditText.getFilters()[0]).getMax());
            // Only mode 3 removes the entry's background.
            assertEquals(vMode[0] == 3, mJeu.mEditText.getBackground() == null);
            // Surface x scaled to the content width and truncated: with a 1600 wide content view,
            // 400 * 1600 / 1600f gives 400.
            assertEquals((int) (400 * contenu().getWidth() / 1600f), mJeu.mKeyboardFrame.getPaddingLeft());
            assertEquals((int) (240 * contenu().getHeight() / 960f), mJeu.mKeyboardFrame.getPaddingTop());
            assertEquals((int) (800 * contenu().getWidth() / 1600f), mJeu.mEditText.getMinWidth());
            // The TextWatcher sets the counter to length/maximum as soon as the empty text is set.
            assertEquals("0/20", mJeu.mChatCounter.getText().toString());
            // Mode 0 hides the entry frame again.
            GameRenderer.setKeyboard(0, "", 0, 0, 0, 0, 0);
            tourner();
            assertEquals(View.GONE, mJeu.mKeyboardFrame.getVisibility());
        }
    }

    @Test
    public void theEntryFollowsTheViewSizeAfterTheActivityIsRecreated() {
        GameRenderer.setKeyboard(1, "", 20, 400, 240, 800, 480);
        tourner();
        // recreate builds a new Game with new views, and the surface size is set again for it.
        mJeu = mControleur.recreate().get();
        mJeu.mGLView.mRenderer.onSurfaceChanged(mGl, 1600, 960);
        GameRenderer.setKeyboard(1, "", 20, 400, 240, 800, 480);
        tourner();
        // Narrowing the content view to 240 pixels must move the entry: 400 * 240 / 1600 = 60, so
        // the padding follows layout changes, not only setKeyboard calls.
        contenu().getLayoutParams().width = 240;
        contenu().requestLayout();
        tourner();
        assertEquals(240, contenu().getWidth());
        assertEquals(60, mJeu.mKeyboardFrame.getPaddingLeft());
    }

    @Test
    public void doneHandsTheTextBackToTheEngineAndHidesTheEntry() {
        GameRenderer.setKeyboard(1, "", 20, 0, 0, 200, 100);
        tourner();
        assertEquals(1, GameRenderer.isKeyboardRequired());
        // The text is posted to the entry; the counter then reads 5/20 for "Salut".
        GameRenderer.setKeyboardText("Salut");
        tourner();
        assertEquals("Salut", mJeu.mEditText.getText().toString());
        assertEquals("5/20", mJeu.mChatCounter.getText().toString());
        mJeu.mEditText.setText("Bonjour ");
        // A direct setText updates the counter at once: "Bonjour " is 8 characters.
        assertEquals("8/20", mJeu.mChatCounter.getText().toString());

        // Empties the journal so only the calls made by the done action are read next.
        JournalMoteur.lire();
        mJeu.mEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tourner();
        assertEquals("onKeyboardFinish;", JournalMoteur.lire());
        // The engine gets the text as UTF-8 without its trailing space: "Bonjour " comes back as
        // "Bonjour".
        assertArrayEquals("Bonjour".getBytes(StandardCharsets.UTF_8), GameRenderer.getKeyboardText());
        assertEquals(1, GameRenderer.isReturnkeyboard());
        // Done raises the return flag and clears the request, so the engine sees the entry as
        // finished.
        assertEquals(0, GameRenderer.isKeyboardRequired());
        assertEquals(View.GONE, mJeu.mKeyboardFrame.getVisibility());
    }

    @Test
    public void losingWindowFocusClearsAndHidesTheEntry() {
        GameRenderer.setKeyboard(1, "", 20, 0, 0, 200, 100);
        GameRenderer.setKeyboardText("abc");
        tourner();
        // Losing window focus hides the entry and empties the returned text, yet still raises the
        // return flag.
        mJeu.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        tourner();
        assertEquals(View.GONE, mJeu.mKeyboardFrame.getVisibility());
        assertEquals(0, GameRenderer.getKeyboardText().length);
        assertEquals(1, GameRenderer.isReturnkeyboard());
    }

    @Test
    public void showloadingShowsAndHidesTheOverlay() {
        // Set after the activity exists, so BOTTOM can only come from the overlay being placed
        // when it is shown; the mask drops any horizontal bits.
        Game.sGravityValue = Gravity.BOTTOM;
        Game.showloading(1);
        tourner();
        assertEquals(View.VISIBLE, mJeu.mLoadingLayout.getVisibility());
        assertEquals(Gravity.BOTTOM, mJeu.mLoadingLayout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        Game.showloading(0);
        tourner();
        assertEquals(View.GONE, mJeu.mLoadingLayout.getVisibility());
    }

    @Test
    public void surfaceCallbacksPickTheResolutionStartTheEngineAndWaitForTheKeyguard() {
        GameRenderer vRendu = mJeu.mGLView.mRenderer;
        JournalMoteur.lire();
        vRendu.onSurfaceCreated(mGl, null);
        // onSurfaceCreated starts the renderer, the loader and Game in this order, then
        // nativeStart with 1, the view's width and height, and 0.
        assertEquals("nativeInit;GLResLoader.nativeInit;Game.nativeInit;nativeStart 1 "
                + mJeu.mGLView.getWidth() + " " + mJeu.mGLView.getHeight() + " 0;", JournalMoteur.lire());
        tourner();
        // The same callback also posts the loading overlay.
        assertEquals(View.VISIBLE, mJeu.mLoadingLayout.getVisibility());
        Game.sFixeW = 800;
        Game.sFixeH = 480;
        vRendu.onSurfaceCreated(mGl, null);
        // A fixed resolution replaces the view's size in nativeStart.
        assertTrue(JournalMoteur.lire().endsWith("nativeStart 1 800 480 0;"));

        vRendu.onSurfaceChanged(mGl, 1280, 720);
        // onSurfaceChanged keeps the real surface size in Game and passes it to nativeResize.
        assertEquals(1280, Game.sSurfaceW);
        assertEquals(720, Game.sSurfaceH);
        assertEquals("nativeResize 1280 720;", JournalMoteur.lire());
        shadowOf(Game.sKeyguardManager).setinRestrictedInputMode(true);
        mAppelsGl.clear();
        // While the keyguard restricts input, a frame makes no engine call and no GL call at all.
        vRendu.onDrawFrame(mGl);
        assertEquals("", JournalMoteur.lire());
        assertEquals(List.of(), mAppelsGl);
        shadowOf(Game.sKeyguardManager).setinRestrictedInputMode(false);
        vRendu.onDrawFrame(mGl);
        assertEquals("nativeRender;", JournalMoteur.lire());
        // Once unlocked, a frame clears the screen and then renders through the engine.
        assertEquals(List.of("glClear"), mAppelsGl);
    }

    @Test
    public void theEngineFollowsTheActivityFromBillingToDestroy() {
        // InAppBilling.init in onCreate has already reached the engine.
        assertTrue(JournalMoteur.lire().contains("InAppBilling.nativeInit;"));
        mControleur.pause().resume();
        // Pause and resume reach the engine in the order the activity gets them.
        assertEquals("nativePause;nativeResume;", JournalMoteur.lire());
        mJeu.mGLView.mRenderer.onSurfaceCreated(mGl, null);
        // The loader is ready once the surface exists; destroy must empty it and clear sInstance.
        assertTrue(GLResLoader.getResourceFull(R.raw.data) != null);
        mControleur.pause().stop().destroy();
        assertTrue(JournalMoteur.lire().endsWith("nativeDestroy;"));
        assertNull(GLResLoader.getResourceFull(R.raw.data));
        assertNull(Game.sInstance);
    }

    private void touche(int pCode) {
        // Sends the key straight to onKeyDown, as the activity gets it while the keyboard is
        // shown.
        mJeu.onKeyDown(pCode, new KeyEvent(KeyEvent.ACTION_DOWN, pCode));
    }

    @Test
    public void keysReachTheKeyboardWhileItIsShown() {
        Keyboard vClavier = Game.sKeyboard;
        // Starts from "AB" with at most 4 characters: "c" and "7" are added, "@" adds nothing, and
        // "D" is refused because the value is full.
        vClavier.show("AB", 4);
        touche(KeyEvent.KEYCODE_C);
        touche(KeyEvent.KEYCODE_AT);
        touche(KeyEvent.KEYCODE_7);
        touche(KeyEvent.KEYCODE_D);
        assertEquals("ABc7", vClavier.getValue());
        touche(KeyEvent.KEYCODE_DEL);
        assertEquals("ABc", vClavier.getValue());
        // Four deletes on three characters leave an empty value; the extra one is harmless.
        for (int vI = 0; vI < 4; vI++) touche(KeyEvent.KEYCODE_DEL);
        assertEquals("", vClavier.getValue());
        JournalMoteur.lire();
        touche(KeyEvent.KEYCODE_ENTER);
        touche(KeyEvent.KEYCODE_BACK);
        // Enter and back each end the entry with one onKeyboardFinish.
        assertEquals("onKeyboardFinish;onKeyboardFinish;", JournalMoteur.lire());
        vClavier.hide();
        touche(KeyEvent.KEYCODE_C);
        // Once hidden, keys go to the default handling and the value is left unchanged.
        assertEquals("", vClavier.getValue());
    }

    @Test
    public void resourcesLoadFromAssetsByBareNameAndFromRawResources() {
        // The resource loader is set up by onSurfaceCreated.
        mJeu.mGLView.mRenderer.onSurfaceCreated(mGl, null);
        byte[] vHero = "HERO".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(vHero, GLResLoader.getResourceFull(".//Data/Tex/Hero.PNG"));
        // Both spellings, with a folder prefix, other case and surrounding spaces, reach the same
        // asset bytes.
        assertArrayEquals(vHero, GLResLoader.getResourceFull(" HERO.tex.png "));
        assertNull(GLResLoader.getResourceFull("carte.txt"));
        assertArrayEquals("carte\n".getBytes(StandardCharsets.UTF_8), GLResLoader.loadAssetByPath("data/carte.txt"));
        // A bare name finds only what getResourceFull indexes, while loadAssetByPath needs the
        // real asset path.
        assertNull(GLResLoader.loadAssetByPath("hero.png"));
        // The int overload reads a raw resource whole.
        assertArrayEquals("http://content.haradon.example/\n".getBytes(StandardCharsets.UTF_8), GLResLoader.getResourceFull(R.raw.data));
        // a raw resource whose stream hands out its bytes a few at a time
        GameRenderer.sContext = new ContextWrapper(mJeu) {
            @Override
            public Resources getResources() {
                return new Resources(getAssets(), mJeu.getResources().getDisplayMetrics(), mJeu.getResources().getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int pId) {
                        return new FilterInputStream(super.openRawResource(pId)) {
                            @Override
                            public int read(byte[] pTampon, int pDebut, int pLongueur) throws IOException {
                                return super.read(pTampon, pDebut, Math.min(pLongueur, 8));
                            }
                        };
                    }
                };
            }
        };
        // After init takes the new context, the bytes are the same, so the resource is read until
        // the end of the stream rather than in one read.
        GLResLoader.init();
        assertArrayEquals("http://content.haradon.example/\n".getBytes(StandardCharsets.UTF_8), GLResLoader.getResourceFull(R.raw.data));
    }

    @Test
    public void eglConfigSelectionTakesTheClosestColoursAboveTheDepthAndStencilMinimums() {
        List<Integer> vOrdre = List.of(EglConfigSelector.EGL_RED_SIZE, EglConfigSelector.EGL_GREEN_SIZE,
                EglConfigSelector.EGL_BLUE_SIZE, EglConfigSelector.EGL_ALPHA_SIZE,
                EglConfigSelector.EGL_DEPTH_SIZE, EglConfigSelector.EGL_STENCIL_SIZE);
        // Each fake config is an int array read in the order of vOrdre.
        EglConfigSelector.AttribProvider vAttributs = (pConfig, pAttribut, pDefaut) -> ((int[]) pConfig)[vOrdre.indexOf(pAttribut)];
        int[] vLoin = {8, 8, 8, 8, 24, 8};
        int[] vExact = {5, 6, 5, 0, 16, 8};
        int[] vSansStencil = {5, 6, 5, 0, 24, 0};
        int[] vPeuProfond = {5, 6, 5, 0, 8, 8};
        EglConfigSelector vSelecteur = new EglConfigSelector(5, 6, 5, 0, 16, 8);
        // Wanted: colours 5,6,5,0 with depth at least 16 and stencil at least 8; vSansStencil and
        // vPeuProfond fall below these, and of two exact matches the first one wins.
        assertSame(vExact, vSelecteur.selectBest(new Object[] {vLoin, vSansStencil, vPeuProfond, vExact, vExact.clone()}, vAttributs));
        // With no exact match the config meeting both minimums is taken, even with distant
        // colours.
        assertSame(vLoin, vSelecteur.selectBest(new Object[] {vSansStencil, vLoin, vPeuProfond}, vAttributs));
        // With no config meeting the minimums the result is null.
        assertNull(vSelecteur.selectBest(new Object[] {vSansStencil, vPeuProfond}, vAttributs));
    }
}
