package com.fennelio.haradon;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * All state is static. Loaders return null until init() has run with a non-null context, and again
 * after destroy().
 */
public class GLResLoader {

    // Load native library immediately - with error handling
    static {
        try {
            // If loading fails the class still initialises. Native calls then throw
            // UnsatisfiedLinkError, which init() catches only around nativeInit().
            System.loadLibrary("game");
        } catch (UnsatisfiedLinkError e) {
            // Log the error but don't crash - let Java proceed without native methods
            android.util.Log.e("GLResLoader", "Failed to load native library 'game': " + e.getMessage());
            android.util.Log.e("OAC_GLResLoader", "Failed to load native library", e);
        }
    }

    private static Resources    sResources;
    private static AssetManager sAssetManager;
    private static InputStream  sInputStream;

    /**
     * Init resource manager from GameRenderer.sContext.
     */
    public static void init() {
        android.util.Log.i("OAC_GLResLoader", "Java GLResLoader.init() called");
        try {
            // Call native initialization
            nativeInit();
            android.util.Log.i("OAC_GLResLoader", "Java GLResLoader.nativeInit() completed successfully");
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e("OAC_GLResLoader", "nativeInit() failed - native method not found", e);
        }

        // Use GameRenderer.sContext
        Context context = GameRenderer.sContext;
        // With a null context the fields keep their earlier values, from a previous init() or
        // null.
        if (context != null) {
            sResources = context.getResources();
            sAssetManager = context.getAssets();
            sInputStream = null;
            android.util.Log.i("OAC_GLResLoader", "Java GLResLoader initialized static fields");
        } else {
            android.util.Log.e("OAC_GLResLoader", "GameRenderer.sContext is null!");
        }
    }

    /*
     * Native-side initialization of GLResLoader.
     */
    private static native void nativeInit();

    /**
     * Cleanup instances.
     */
    public static void destroy() {
        sResources    = null;
        sAssetManager = null;
        sInputStream  = null;
    }

    /**
    * Get resource data by resource Id, returned as a full byte array.
    * @param id Resource Id
    * @return A byte buffer containing the resource data, or null if not found
    */
    public static byte[] getResourceFull(final int id) {
        android.util.Log.i("OAC_GLResLoader", "getResourceFull called with resourceId: " + id);
        if (sResources == null) {
            android.util.Log.e("OAC_GLResLoader", "getResourceFull: sResources is null!");
            return null;
        }

        try {
            // The stream is kept in a static field, so it is shared by every caller.
            sInputStream = sResources.openRawResource(id);

            final int len = sInputStream.available();
            android.util.Log.i("OAC_GLResLoader", "Resource size: " + len + " bytes");

            final byte[] buffer = new byte[len];
            new DataInputStream(sInputStream).readFully(buffer, 0, len);
            sInputStream.close();
            sInputStream = null;

            android.util.Log.i("OAC_GLResLoader", "Resource loaded successfully");
            return buffer;
        } catch (final Exception e) {
            // Any exception, including an unknown resource id, is logged and turned into null.
            android.util.Log.e("OAC_GLResLoader", "getResourceFull failed for resourceId " + id, e);
            return null;
        }
    }

    /**
     * Get resource data, path may be only a filename or a full path name.
     * The directory and extension are stripped and the lowercase bare name
     * is loaded from the assets as a full byte array.
     * @param path The filename to load
     * @return A byte buffer containing the resource data, or null if not found
     */
    public static byte[] getResourceFull(String path) {
        // Strip the optional ".//" prefix.
        if (path.startsWith(".//")) {
            path = path.substring(3);
        }
        // A null path throws here, outside the try block. Example: ".//Data/Tex/Hero.PNG" becomes
        // "Data/Tex/Hero.PNG", then "Hero.PNG", then "hero.png", then "hero".
        path = path.trim();
        // Keep only the bare filename, so strip any directory prefix.
        final int slashIdx = path.lastIndexOf('/');
        if (slashIdx >= 0) {
            path = path.substring(slashIdx + 1);
        }
        path = path.toLowerCase();
        // Remove extension
        final int dotIdx = path.indexOf('.');
        // The first dot is used, so "a.b.c" becomes "a". A name starting with a dot, such as
        // ".cfg", is left whole.
        if (dotIdx > 0) {
            path = path.substring(0, dotIdx);
        }

        try {
            if (sAssetManager != null) {
                // The bare name is opened at the assets root, so two files with the same name in
                // different folders map to one asset.
                return loadFromAssets(path);
            }
        } catch (final Exception e) {
            android.util.Log.e("OAC_GLResLoader", "Failed to load asset: " + path, e);
        }
        // Also reached when sAssetManager is null.
        return null;
    }

    /**
     * Read an asset fully into a byte array.
     * @param path Asset path
     * @return A byte buffer containing the asset data
     */
    private static byte[] loadFromAssets(final String path) throws IOException {
        final InputStream inputStream = sAssetManager.open(path);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final byte[] buffer = new byte[8192];
        int bytesRead;
        // Reads until end of stream, so the asset size need not be known in advance.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }

        inputStream.close();
        return baos.toByteArray();
    }

    /**
     * Load asset with full path
     * @param fullPath Full asset path
     * @return Asset data as byte array, or null if not found
     */
    public static byte[] loadAssetByPath(final String fullPath) {
        android.util.Log.i("OAC_GLResLoader", "loadAssetByPath: " + fullPath);
        if (sAssetManager == null) {
            android.util.Log.e("OAC_GLResLoader", "loadAssetByPath: sAssetManager is null!");
            return null;
        }
        try {
            // Unlike getResourceFull(String), the path is used unchanged, directories and
            // extension included.
            return loadFromAssets(fullPath);
        } catch (final IOException e) {
            android.util.Log.e("OAC_GLResLoader", "loadAssetByPath failed for: " + fullPath, e);
            return null;
        }
    }
}
