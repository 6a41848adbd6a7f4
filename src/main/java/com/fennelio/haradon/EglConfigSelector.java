/*
 * Chooses, among candidate configs whose depth and stencil sizes reach the requested minimums, the
 * one whose red, green, blue and alpha sizes lie closest to the requested ones. Every attribute is
 * read through an AttribProvider, so the caller decides how a config is queried and what a failed
 * query yields.
 */
package com.fennelio.haradon;

public final class EglConfigSelector {
    /**
     * Values are the standard EGL attribute tokens, passed unchanged to AttribProvider.getAttrib.
     */
    public static final int EGL_ALPHA_SIZE = 0x3021;
    public static final int EGL_BLUE_SIZE  = 0x3022;
    public static final int EGL_GREEN_SIZE = 0x3023;
    public static final int EGL_RED_SIZE   = 0x3024;
    public static final int EGL_DEPTH_SIZE = 0x3025;
    public static final int EGL_STENCIL_SIZE = 0x3026;

    private final int mRedSize;
    private final int mGreenSize;
    private final int mBlueSize;
    private final int mAlphaSize;
    private final int mDepthSize;
    private final int mStencilSize;

    /**
     * Sizes are in bits; depth and stencil act as lower bounds, while the four colour sizes are
     * targets to approach.
     */
    public EglConfigSelector(
            final int red,
            final int green,
            final int blue,
            final int alpha,
            final int depth,
            final int stencil) {
        mRedSize   = red;
        mGreenSize = green;
        mBlueSize  = blue;
        mAlphaSize = alpha;
        mDepthSize = depth;
        mStencilSize = stencil;
    }

    /**
     * Selects the best EGLConfig from the given array.
     *
     * @param configs   array of candidate configs (pure Java objects — no Android EGL types)
     * @param attribProvider callback to query a config attribute
     * @return the best matching config, or null if none suitable
     */
    public Object selectBest(final Object[] configs, final AttribProvider attribProvider) {
        Object closestConfig = null;
        int closestDistance  = Integer.MAX_VALUE;

        for (final Object config : configs) {
            final int d = attribProvider.getAttrib(config, EGL_DEPTH_SIZE,   0);
            final int s = attribProvider.getAttrib(config, EGL_STENCIL_SIZE, 0);

            // Depth and stencil default to 0 when unreadable, so any positive minimum rejects such
            // a config.
            if (d >= mDepthSize && s >= mStencilSize) {
                final int r = attribProvider.getAttrib(config, EGL_RED_SIZE,   0);
                final int g = attribProvider.getAttrib(config, EGL_GREEN_SIZE, 0);
                final int b = attribProvider.getAttrib(config, EGL_BLUE_SIZE,  0);
                final int a = attribProvider.getAttrib(config, EGL_ALPHA_SIZE, 0);
                // Distance is the sum of absolute per-channel gaps: asking 5,6,5,0, a 5,6,5,0
                // config scores 0 and an 8,8,8,8 config scores 3+2+3+8=16.
                final int distance = Math.abs(r - mRedSize)
                        + Math.abs(g - mGreenSize)
                        + Math.abs(b - mBlueSize)
                        + Math.abs(a - mAlphaSize);

                // Strict comparison keeps the earliest config on ties; with no qualifying config,
                // or an empty array, null is returned.
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closestConfig   = config;
                }
            }
        }

        return closestConfig;
    }

    /**
     * Attribute query callback — kept free of Android EGL types.
     */
    public interface AttribProvider {
        int getAttrib(Object config, int attribute, int defaultValue);
    }
}
