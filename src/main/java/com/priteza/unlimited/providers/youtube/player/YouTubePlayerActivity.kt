/*
 * Opens a video page in a WebView that fills the screen. The url is the youtube_video_url string
 * resource with the video_id extra appended. JavaScript is on, and a plain WebViewClient keeps
 * navigation inside this view.
 */
package com.priteza.unlimited.providers.youtube.player

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.priteza.unlimited.R

/**
 * Plays the YouTube video named by the "video_id" extra, in the video's web page.
 */
class YouTubePlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_webview)
        val webView: WebView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(getString(R.string.youtube_video_url) + intent.getStringExtra("video_id"))
    }
}
