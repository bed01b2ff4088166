/*
 * Shows a refreshable list of news tiles and opens their links or favorites when the user taps
 * one. refreshData requests the newsfeed and, until a favorites load succeeds, the favorites list
 * too, each through RequestManager. Each response is parsed with Gson on the UI thread into the
 * shared news or favs list, after which the adapter is told to redraw. A pull on the
 * SwipeRefreshLayout calls refreshData(true), and each finished request calls dismissLoading to
 * stop the spinner. Taps on tiles come in through newsPressed, favPressed and userPressed.
 */
package com.bratalix.boxinghub.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.activities.BaseActivity
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.adapters.NewsAdapter
import com.bratalix.boxinghub.config.LinkMgr
import com.bratalix.boxinghub.data.FavsDataObj
import com.bratalix.boxinghub.data.FavsResponseModel
import com.bratalix.boxinghub.data.NewsDataObj
import com.bratalix.boxinghub.data.NewsResponseModel
import com.bratalix.boxinghub.data.RequestManager
import com.google.gson.Gson

class NewsFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): NewsFragment { return NewsFragment() }
    }

    lateinit var adapter: NewsAdapter
    private lateinit var recyclerView: RecyclerView

    val news: ArrayList<NewsDataObj> = ArrayList()
    val favs: ArrayList<FavsDataObj> = ArrayList()

    var firstLoad: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = NewsAdapter(news, this, favs)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }

    override fun refreshData(manual: Boolean) {
        super.refreshData(manual)

        activity?.let {
            // The callback is moved onto the UI thread with runOnUiThread; if the fragment has
            // lost its activity by then, activity is null and the result is dropped.
            RequestManager.getRequest(it, RequestManager.Endpoints.ENewsfeedEndpoint.url) { success: Boolean, message: String, _: Int, obj: Any? ->
                activity?.runOnUiThread {
                    if (success) {
                        // The list is cleared before parsing, so a body that fails to parse leaves
                        // an empty list, which the notify in the catch block then shows.
                        news.clear()
                        try {
                            val gson = Gson()
                            // A non-String obj becomes null, Gson returns null for null input, and
                            // response?.data then falls back to an empty list.
                            val response = gson.fromJson((obj as? String), NewsResponseModel::class.java)

                            news.addAll(response?.data ?: ArrayList())
                            adapter.notifyDataSetChanged()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            adapter.notifyDataSetChanged()
                        }
                    } else {
                        try {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                        } catch (err: Error) {
                            err.printStackTrace()
                        }
                    }
                    // This runs after every response, success or failure, so the spinner stops
                    // even when the request fails.
                    dismissLoading()
                }
            }

            // Favorites are fetched only while firstLoad is true. The flag is cleared only after a
            // successful parse, so a failed fetch is retried on the next refresh.
            if (firstLoad) {
                RequestManager.getRequest(it, RequestManager.Endpoints.EFavsEndpoint.url) { success: Boolean, message: String, _: Int, obj: Any? ->
                    activity?.runOnUiThread {
                        if (success) {
                            favs.clear()
                            try {
                                val gson = Gson()
                                val response = gson.fromJson((obj as? String), FavsResponseModel::class.java)

                                favs.addAll(response?.data ?: ArrayList())
                                firstLoad = false
                                adapter.notifyDataSetChanged()
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                adapter.notifyDataSetChanged()
                            }
                        } else {
                            try {
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                            } catch (err: Error) {
                                err.printStackTrace()
                            }
                        }
                        // On a first load both requests end here, so dismissLoading runs twice,
                        // once per response.
                        dismissLoading()
                    }
                }
            }
        }
    }

    override fun setUpRefreshControl() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                .setOnRefreshListener { refreshData(true) }
    }

    override fun dismissLoading() {
        super.dismissLoading()

        // view is null once the fragment's view is destroyed, and the safe call then skips the
        // reset.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
    }

    fun favPressed(link: String?, title: String?) {
        val activity = activity

        // Only a MainActivity can push the web fragment, so with any other host, or none, the tap
        // is ignored.
        if (activity == null || activity !is MainActivity) { return }

        val extras = Bundle()
        // The link and title are handed to the web fragment under these two keys.
        extras.putString("WEBURLKEY", link)
        extras.putString("WEBTITLEID", title)

        activity.pushFragWithExtras(BaseActivity.Fragments.Discover(BaseActivity.DiscoverFragments.EWebFragment), extras, BaseActivity.DiscoverFragments.EWebFragment.raw)
    }

    fun newsPressed(item: NewsDataObj) {
        val eventParams = Bundle()
        // A missing id or type is logged as an empty string, so the event is still sent.
        eventParams.putString("tile_id", item.id ?: "")
        eventParams.putString("category", item.type ?: "")
        logEvent("discover_tile", eventParams)

        // A null embedded flag is treated as false.
        val isEmbedded = item.embedded ?: false

        val activity = activity

        if (activity == null || activity !is MainActivity) { return }
        // A tile without a link opens nothing.
        item.data?.link?.let { LinkMgr.openLink(activity, Uri.parse(it), "", isEmbedded) }
    }

    fun userPressed() {
        activity?.let {
            // Nothing happens if the fragment is not attached to an activity.
            CheckdAuthMgr.authOperation(it)
        }
    }
}
