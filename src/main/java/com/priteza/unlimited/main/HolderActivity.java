/*
 * A host screen with two modes chosen by the Intent. A url extra shows a WebView page; otherwise
 * the fragment class and argument bundle from the MainActivity extras are instantiated into the
 * content container. startActivity and startWebViewActivity build those intents. Each adds
 * FLAG_ACTIVITY_NEW_TASK when the caller is not an Activity, which Android requires to start an
 * activity from such a context. The up button finishes the activity in both modes.
 */
package com.priteza.unlimited.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.priteza.unlimited.R;

/**
 * Hosts one fragment (with its arguments) under a toolbar, or shows a web page in a WebView.
 */
public class HolderActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_HIDE_TOOLBAR = "hide_toolbar";
    private static final String EXTRA_HTML = "html";

    /**
     * Opens fragmentClass with data as its arguments.
     */
    public static void startActivity(Context context, Class<? extends Fragment> fragmentClass, Bundle data) {
        Intent intent = new Intent(context, HolderActivity.class);
        intent.putExtra(MainActivity.FRAGMENT_CLASS, fragmentClass);
        intent.putExtra(MainActivity.FRAGMENT_DATA, data);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens url in the browser when openExternal is true, else in a WebView page of this
     * activity. html, when given, is shown instead of fetching url (url is then its base).
     */
    public static void startWebViewActivity(Context context, String url, boolean openExternal, boolean hideToolbar, String html, int flags) {
        Intent intent;
        // The external path sends an ACTION_VIEW intent for the url to whichever app handles it,
        // so hideToolbar and html are not used there.
        if (openExternal) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            intent = new Intent(context, HolderActivity.class);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_HIDE_TOOLBAR, hideToolbar);
            intent.putExtra(EXTRA_HTML, html);
        }
        intent.addFlags(flags);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holder);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // The url extra marks web mode; intents from startActivity carry none, so they fall
        // through to the fragment path.
        if (url != null) {
            if (getIntent().getBooleanExtra(EXTRA_HIDE_TOOLBAR, false)) {
                toolbar.setVisibility(View.GONE);
            }
            // Inflates the WebView layout straight into contentContainer (attach is true), then
            // finds the WebView inside it.
            WebView webView = getLayoutInflater().inflate(R.layout.layout_webview, findViewById(R.id.contentContainer), true).findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webView.setWebViewClient(new WebViewClient());
            String html = getIntent().getStringExtra(EXTRA_HTML);
            if (html != null) {
                // The url serves as the base for relative links in the html; with a null html the
                // page is fetched from the url instead.
                webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
            } else {
                webView.loadUrl(url);
            }
            // Returns early so the fragment path below never runs in web mode.
            return;
        }

        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // newInstance needs a public no-argument constructor; a failure there, or a missing
            // class extra, lands in the catch.
            Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra(MainActivity.FRAGMENT_CLASS);
            try {
                Fragment fragment = (Fragment) fragmentClass.newInstance();
                fragment.setArguments(getIntent().getBundleExtra(MainActivity.FRAGMENT_DATA));
                getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, fragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
                // A fragment that cannot be built leaves nothing to show, so the activity closes.
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
