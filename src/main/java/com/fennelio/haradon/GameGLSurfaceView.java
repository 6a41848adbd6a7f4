/*
 * Sets up an OpenGL ES 2 surface for GameRenderer: the constructor installs a context factory and
 * a config chooser before the renderer, records the surface size in static fields and hides the
 * renderer's keyboard on focus loss. ConfigChooser asks EGL how many configs match three attribute
 * lists, prefers a 24-bit depth list, then a coverage-sampling list, then a base list, and hands
 * the matches to EglConfigSelector, whose attribute queries run through eglGetConfigAttrib.
 */
package com.fennelio.haradon;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GameGLSurfaceView extends GLSurfaceView {

    private static final String LOG_TAG = "OAC_GLSurfaceView";

    /**
     * Stay -1 until the first onSizeChanged; being static, they hold the most recent size reported
     * by any instance.
     */
    public static int sDeviceWidth  = -1;
    public static int sDeviceHeight = -1;

    GameRenderer mRenderer;

    public GameGLSurfaceView(final Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // GLSurfaceView rejects setEGLContextClientVersion, the factory and the chooser once
        // setRenderer has run, so those calls must stay before it.
        mRenderer = new GameRenderer(context, this);
        setEGLContextClientVersion(2);
        setEGLContextFactory(new ContextFactory());
        // Requests RGB 565 with no alpha, at least 16 depth bits and 8 stencil bits; the chooser
        // raises the depth to 24 when the display offers it.
        setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 8));
        setRenderer(mRenderer);
        // Asks to keep the EGL context across onPause so GL objects can survive a pause, though a
        // device may still lose it.
        setPreserveEGLContextOnPause(true);
    }

    public final Keyboard getKeyboard() {
        if (mRenderer != null) {
            // The keyboard is a static on GameRenderer; mRenderer only gates whether it is
            // returned.
            return GameRenderer.getKeyboard();
        }
        return null;
    }

    @Override
    protected void onSizeChanged(final int w, final int h,
                                 final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sDeviceWidth = w;
        sDeviceHeight = h;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Clear and hide the keyboard when the window loses focus.
        if (!hasFocus && getKeyboard() != null) {
            final Keyboard keyboard = getKeyboard();
            keyboard.mText = "";
            keyboard.hideKeyboard();
        }
    }

    public native void nativePause();
    public native void nativeResume();

    // ===========================================================
    // Reusable EGL context factory
    // ===========================================================
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        /**
         * Because a custom factory replaces the default one, it must request ES 2 itself through
         * this EGL token; setEGLContextClientVersion alone does not reach this eglCreateContext
         * call.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(final EGL10 egl, final EGLDisplay display,
                                        final EGLConfig config) {
            // Attribute pairs end with EGL_NONE; EGL_NO_CONTEXT means nothing is shared with
            // another context.
            final int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        @Override
        public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    // ===========================================================
    // Reusable EGLConfig chooser
    // ===========================================================
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        private static final int EGL_OPENGL_ES2_BIT = 4;
        private static int sDefaultSize = 4;
        /**
         * eglChooseConfig treats sizes as minimums, so each list accepts at least 4 bits per
         * colour channel and an ES 2 renderable type.
         */
        private static int[] sBaseConfig = {
                EGL10.EGL_RED_SIZE, sDefaultSize,
                EGL10.EGL_GREEN_SIZE, sDefaultSize,
                EGL10.EGL_BLUE_SIZE, sDefaultSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        /**
         * Vendor coverage-sampling attributes; when the display reports no match for them,
         * sCoverageConfig is not used.
         */
        private static final int EGL_COVERAGE_BUFFERS_NV     = 0x30E0;
        private static final int EGL_COVERAGE_SAMPLES_NV     = 0x30E1;

        private static int[] sCoverageConfig = {
                EGL10.EGL_RED_SIZE, sDefaultSize,
                EGL10.EGL_GREEN_SIZE, sDefaultSize,
                EGL10.EGL_BLUE_SIZE, sDefaultSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_COVERAGE_BUFFERS_NV, 1,
                EGL_COVERAGE_SAMPLES_NV, 2,
                EGL10.EGL_NONE
        };

        private static int [] sDepthConfig = {
                EGL10.EGL_RED_SIZE, sDefaultSize,
                EGL10.EGL_GREEN_SIZE, sDefaultSize,
                EGL10.EGL_BLUE_SIZE, sDefaultSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_DEPTH_SIZE, 24,
                EGL10.EGL_NONE
        };

        /**
         * Single-slot output buffer reused by every findConfigAttrib call.
         */
        private int[] mValue = new int[1];
        private int mRedSize;
        private int mGreenSize;
        private int mBlueSize;
        private int mAlphaSize;
        private int mDepthSize;
        private int mStencilSize;

        public ConfigChooser(
                final int r, final int g, final int b, final int a,
                final int depth, final int stencil) {
            mRedSize     = r;
            mGreenSize   = g;
            mBlueSize    = b;
            mAlphaSize   = a;
            mDepthSize   = depth;
            mStencilSize = stencil;
        }

        @Override
        public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
            // Each later probe that finds matches replaces the list, so the depth list wins over
            // the coverage list when both match, and sBaseConfig is used only when neither does.
            int[] my_config = sBaseConfig;

            int configSize[] = new int[1];

            // A null config array with size 0 only counts matches into configSize.
            egl.eglChooseConfig(display, sCoverageConfig, null, 0, configSize);
            if(configSize[0] > 0) {
                my_config = sCoverageConfig;
            }

            int depthConfigSize[] = new int[1];
            egl.eglChooseConfig(display, sDepthConfig, null, 0, depthConfigSize);
            if (depthConfigSize[0] > 0) {
                my_config = sDepthConfig;
                // Raising the minimum makes EglConfigSelector keep only 24-bit depth configs;
                // stencil still needs 8 bits, which sDepthConfig does not request, so
                // findBestConfig returns null when no match has it.
                mDepthSize = 24;
            }

            final int[] num_config = new int[1];
            // Count first, then allocate exactly that many slots and fetch them in a second call.
            egl.eglChooseConfig(display, my_config, null, 0, num_config);

            final int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            } else {
                final EGLConfig[] configs = new EGLConfig[numConfigs];
                egl.eglChooseConfig(display, my_config, configs, numConfigs, num_config);
                return findBestConfig(egl, display, configs);
            }
        }

        private EGLConfig findBestConfig(final EGL10 egl, final EGLDisplay display, final EGLConfig[] configs) {
            final EglConfigSelector selector = new EglConfigSelector(
                    mRedSize, mGreenSize, mBlueSize, mAlphaSize, mDepthSize, mStencilSize);

            // Each selector query is forwarded to findConfigAttrib with this display.
            return (EGLConfig) selector.selectBest(configs, new EglConfigSelector.AttribProvider() {
                @Override
                public int getAttrib(final Object config, final int attribute, final int defaultValue) {
                    return findConfigAttrib(egl, display, (EGLConfig) config, attribute, defaultValue);
                }
            });
        }

        private int findConfigAttrib(final EGL10 egl,
                                     final EGLDisplay display,
                                     final EGLConfig config,
                                     final int attribute, final int defaultValue) {
            // A failed query returns defaultValue, which is 0 for every call coming from
            // EglConfigSelector.
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }
    }
}
