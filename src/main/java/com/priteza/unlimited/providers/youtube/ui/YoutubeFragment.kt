package com.priteza.unlimited.providers.youtube.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.priteza.unlimited.R

/**
 * A YouTube playlist, shown as its web page. Without a "playlist" argument (the main screen's
 * tab) it shows the featured videos playlist.
 */
class YoutubeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val playlist = arguments?.getString("playlist") ?: "PLguU3CGPFUwPNogz_DW-2f268mscxC4Cl"
        val webView = inflater.inflate(R.layout.layout_webview, container, false) as WebView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(getString(R.string.youtube_playlist_url) + playlist)
        return webView
    }
}
