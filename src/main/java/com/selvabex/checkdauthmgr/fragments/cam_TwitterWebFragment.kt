/*
 * Shows a WebView that loads a url handed in through the arguments and watches every navigation it
 * makes. When a navigation url begins with the Twitter callback from CheckdAuthMgr.authModel, the
 * fragment reads the oauth_token and oauth_verifier query parameters and passes them to
 * authActivity.twitterTokenReceived. The fragment should be built through getInstance, which sets
 * authActivity, title, showsBackBtn and the url argument together. onCreateView inflates the
 * layout first, and onActivityCreated then finds the WebView in it, loads the url and installs the
 * client.
 */
package com.selvabex.checkdauthmgr.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.R
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity

/**
 * The caller must build this fragment through getInstance, which puts url in the arguments Bundle
 * that the system keeps when it recreates the fragment.
 */
class cam_TwitterWebFragment: cam_BaseAuthFragment() {

    /**
     * The value is read from the arguments on each access, and an absent key yields an empty
     * string.
     */
    private val url: String get() = requireArguments().getString("url", "")

    companion object {
        fun getInstance(authActivity: cam_AuthActivity, url: String) : cam_TwitterWebFragment {
            val fragment = cam_TwitterWebFragment()
            fragment.authActivity = authActivity
            fragment.arguments = Bundle().apply { putString("url", url) }
            fragment.title = authActivity.getString(R.string.cam_twitter_btn)
            fragment.showsBackBtn = true
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cam_fragment_twitter_web, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val view: WebView = requireView().findViewById(R.id.twitter_web_view)
        view.loadUrl(url)

        // Returning true for the callback url stops the WebView from loading it, and returning
        // false lets the WebView load any other url itself.
        val client = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return handleWebUrl(url)
            }
        }
        view.webViewClient = client
    }

    // Handle a url in a WebView.
    // Parameter is the url.
    private fun handleWebUrl(url: String?): Boolean {
        // A null url makes startsWith yield null, and the == true check treats that as no match.
        if (url?.startsWith(CheckdAuthMgr.authModel.twitterCallback) == true) {
            val uri = Uri.parse(url)
            val token = uri.getQueryParameter("oauth_token") ?: ""
            val verifier = uri.getQueryParameter("oauth_verifier") ?: ""
            authActivity.twitterTokenReceived(token, verifier)
            return true
        }
        return false
    }
}
