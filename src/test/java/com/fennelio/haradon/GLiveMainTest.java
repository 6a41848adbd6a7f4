/*
 * Starts GLiveMain under Robolectric and inspects its WebView. By default it loads the main portal
 * page with JavaScript on and sets gIsRunning; links are loaded in the same view, and the back key
 * walks that view's history. The creating_account extra opens the signup page instead.
 */
package com.fennelio.haradon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLiveMainTest {

    private static WebView page(GLiveMain pPortail) {
        // The WebView must be the first child of the content view for this cast to hold.
        return (WebView) ((ViewGroup) pPortail.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void thePortalOpensTheMainOrSignupPageAndBackGoesBackInIt() {
        GLiveMain vPortail = Robolectric.buildActivity(GLiveMain.class).setup().get();
        WebView vPage = page(vPortail);
        assertEquals("https://webportal.example/", shadowOf(vPage).getLastLoadedUrl());
        assertTrue(GLiveMain.gIsRunning);
        assertTrue(vPage.getSettings().getJavaScriptEnabled());

        // The client returns true and loads the link itself, so navigation stays inside the
        // portal's view.
        assertTrue(shadowOf(vPage).getWebViewClient().shouldOverrideUrlLoading(vPage, "https://webportal.example/news"));
        assertEquals("https://webportal.example/news", shadowOf(vPage).getLastLoadedUrl());
        // The shadow does not build history from loads, so two entries are pushed by hand to make
        // a step back possible.
        shadowOf(vPage).pushEntryToHistory("https://webportal.example/"); // the pages load
        shadowOf(vPage).pushEntryToHistory("https://webportal.example/news");
        KeyEvent vRetour = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed and calls goBack once.
        assertTrue(vPortail.onKeyDown(KeyEvent.KEYCODE_BACK, vRetour));
        assertEquals(1, shadowOf(vPage).getGoBackInvocations());
        // With one entry left there is no page to go back to, so goBack is not called a second
        // time.
        vPortail.onKeyDown(KeyEvent.KEYCODE_BACK, vRetour);
        assertEquals(1, shadowOf(vPage).getGoBackInvocations());

        GLiveMain vInscription = Robolectric.buildActivity(GLiveMain.class,
                new Intent().putExtra("creating_account", true)).setup().get();
        assertEquals("https://webportal.example/signup", shadowOf(page(vInscription)).getLastLoadedUrl());
    }
}
