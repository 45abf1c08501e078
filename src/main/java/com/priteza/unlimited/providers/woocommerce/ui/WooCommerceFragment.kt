package com.priteza.unlimited.providers.woocommerce.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.priteza.unlimited.R

/**
 * The shop, shown as the site's web page: its home for shopType "home", else the page named by
 * shopType.
 */
class WooCommerceFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val shopType = arguments?.getString("shopType") ?: "home"
        val url = getString(R.string.woocommerce_base_url) + if (shopType == "home") "" else shopType
        val webView = inflater.inflate(R.layout.layout_webview, container, false) as WebView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)
        return webView
    }
}
