/*
 * Shows the blog in a single WebView, with JavaScript on, whose start url is the
 * wordpress_base_url string resource. The WebView is the fragment's whole view. Its plain
 * WebViewClient keeps followed links inside it rather than opening another app.
 */
package com.priteza.unlimited.providers.wordpress.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.priteza.unlimited.R

/**
 * The blog (Stories), shown as the site's web page.
 */
class WordpressFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = inflater.inflate(R.layout.layout_webview, container, false) as WebView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(getString(R.string.wordpress_base_url))
        return webView
    }
}
