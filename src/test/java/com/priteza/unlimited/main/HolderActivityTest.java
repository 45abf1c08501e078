/*
 * Checks how HolderActivity is reached and what it hosts: a brush-session broadcast handled
 * through MainActivity, the static startActivity helper with a fragment class and arguments, and
 * startWebViewActivity in its in-app and external forms. Each test captures the intent that was
 * started, and open() builds a HolderActivity from it and idles so fragment transactions and page
 * loads have happened before checks.
 */
package com.priteza.unlimited.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.tools.brushsession.BrushSessionFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HolderActivityTest extends AppTestBase {

    /**
     * The started intent's flags are masked with this value, so extra flags the helper adds do not
     * fail the check.
     */
    private static final int APP_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

    private static HolderActivity open(Intent intent) {
        // Fails at once if the captured intent targets another activity, before trying to build
        // it.
        assertEquals(HolderActivity.class.getName(), intent.getComponent().getClassName());
        HolderActivity holder = Robolectric.buildActivity(HolderActivity.class, intent).setup().get();
        idle();
        return holder;
    }

    @Test
    public void brushSessionBroadcastOpensTheHolderHostingTheBrushSession() {
        // The started intent is read from MainActivity's shadow, so the broadcast must reach a
        // running MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("openBrushSession").setPackage(app.getPackageName()));
        idle();

        HolderActivity holder = open(shadowOf(main).getNextStartedActivity());
        assertTrue(holder.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof BrushSessionFragment);
    }

    @Test
    public void theHostedFragmentGetsItsArgumentsAndAStartFromOutsideAnActivityGetsANewTask() {
        Bundle args = new Bundle();
        args.putString("TAG", "waves");
        // Started from the application context, not an activity, which is why the intent must
        // carry FLAG_ACTIVITY_NEW_TASK.
        HolderActivity.startActivity(app, Fragment.class, args);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Fragment hosted = open(intent).getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        // The Bundle given to startActivity reaches the hosted fragment as its arguments.
        assertEquals("waves", hosted.getArguments().getString("TAG"));
    }

    @Test
    public void webPageOpensInItsOwnWebViewUnderTheToolbar() {
        // The first boolean is false here and true in the next test, the only difference that
        // sends the page to the browser.
        HolderActivity.startWebViewActivity(app, "https://example.com/news", false, false, null, APP_FLAGS);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(APP_FLAGS, intent.getFlags() & APP_FLAGS);
        HolderActivity holder = open(intent);
        assertEquals("https://example.com/news", shadowOf((WebView) holder.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, holder.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void webPageAskedForExternallyGoesToTheBrowser() {
        HolderActivity.startWebViewActivity(app, "https://example.com/promo", true, false, null, APP_FLAGS);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/promo"), intent.getData());
        // A null component means an implicit ACTION_VIEW intent, left to whatever app handles the
        // URI.
        assertEquals(null, intent.getComponent());
    }
}
