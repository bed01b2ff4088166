/*
 * Inflates a title bar and a WebView, then fills both from the fragment's arguments once the view
 * exists. Both arguments are optional: a missing title leaves the title blank, and a missing URL
 * leaves the page unloaded.
 */
package com.bratalix.boxinghub.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.bratalix.boxinghub.R

/**
 * Shows the page passed under "WEBURLKEY" in a WebView, with "WEBTITLEID" as its title.
 */
class WebFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): WebFragment { return WebFragment() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.titleTextView).text = arguments?.getString("WEBTITLEID") ?: ""
        view.findViewById<WebView>(R.id.webView).run {
            // With a WebViewClient set, links the page follows open inside this WebView rather
            // than being handed to another app.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            arguments?.getString("WEBURLKEY")?.let { loadUrl(it) }
        }
        // Set after the page load starts, since the fragment makes no data request of its own.
        viewNeedsData = false
    }
}
