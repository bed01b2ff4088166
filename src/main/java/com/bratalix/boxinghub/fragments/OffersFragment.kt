/*
 * Shows offers in three tabs, loaded from the offers endpoint. refreshData fetches JSON, parses it
 * with Gson into offersResponseModel and shows the list for the selected tab. Switching tabs calls
 * updateOffers on that cached model without a new request. onViewCreated must run first, because
 * it creates the adapter, binds the views and registers the tab listener. Tapping an offer passes
 * its link to CheckdConfig.openChromeTab, and pull-to-refresh calls refreshData(true).
 */
package com.bratalix.boxinghub.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvabex.checkdconfig.CheckdConfig
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.adapters.OffersAdapter
import com.bratalix.boxinghub.data.Offer
import com.bratalix.boxinghub.data.OffersResponseModel
import com.bratalix.boxinghub.data.RequestManager
import com.google.android.material.tabs.TabLayout
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

/**
 * A simple [BaseFragment] subclass.
 * Use the [OffersFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OffersFragment : BaseFragment(), OffersAdapter.OffersDelegate, TabLayout.OnTabSelectedListener {

    var tabLayout : TabLayout? = null
    /**
     * Holds the last parsed response. Until a fetch parses it stays null, and every tab then shows
     * the empty message.
     */
    var offersResponseModel :OffersResponseModel? = null

    private lateinit var adapter: OffersAdapter
    private var emptyView : TextView? = null
    private var swipeRefresh : SwipeRefreshLayout? = null


    /**
     * Each value equals its ordinal, and updateOffers indexes values() by tab position. Tab 0 is
     * free bets, 1 is special offers and 2 is casino offers, so the tabs in the layout must follow
     * this order.
     */
    enum class OfferTypes(val value:Int) {
        EFreeBets(0),
        ESpecialOffers(1),
        ECasinoOffers(2)
    }

    private var currentOfferType = OfferTypes.EFreeBets

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_offers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val titleTextView = requireView().findViewById<TextView>(R.id.titleTextView)
        titleTextView.setText(R.string.offers)
        adapter = OffersAdapter(this)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        emptyView = view.findViewById(R.id.emptyMsgLbl)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        tabLayout = view.findViewById(R.id.tab_layout)
        tabLayout?.addOnTabSelectedListener(this)

    }

    override fun refreshData(manual : Boolean) {
        super.refreshData(manual)

        activity?.let{
            RequestManager.getRequest(
                it,
                RequestManager.Endpoints.EOffersEndpoint.url
            ) { success, _, _, obj ->
                it.runOnUiThread {
                    if (success) {
                        try {
                            // Underscore naming maps a JSON key such as special_offers onto the
                            // camel-case property specialOffers.
                            val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                            offersResponseModel = gson.fromJson(obj as? String , OffersResponseModel::class.java)
                            // Shows the selected tab, or the first tab when tabLayout is null.
                            updateOffers(tabLayout?.selectedTabPosition ?: 0)
                        } catch (e: Exception) {
                            // When parsing throws, the assignment never happens, so
                            // offersResponseModel keeps its previous value and only a stack trace
                            // is printed.
                            e.printStackTrace()
                        }
                    }
                    // Runs on success, on failure and after a parse error, so the refresh spinner
                    // is always stopped.
                    dismissLoading()
                }
            }
        }
    }

    override fun setUpRefreshControl() {
        swipeRefresh = requireView().findViewById(R.id.swipeRefresh)
        swipeRefresh?.setOnRefreshListener {
            refreshData(true)
        }
    }

    override fun dismissLoading() {
        super.dismissLoading()
        this.swipeRefresh?.isRefreshing = false
    }

    /**
     * position must be 0 to 2 and picks the payload list by enum ordinal. A null model, payload or
     * list gives an empty list.
     */
    fun updateOffers( position: Int){
        val items = ArrayList<Offer>()

        val type = OfferTypes.values()[position]
        when(type){
            OfferTypes.EFreeBets ->{
                val offers = offersResponseModel?.payload?.freebets ?: listOf()
                items.addAll(offers)
            }
            OfferTypes.ESpecialOffers ->{
                val offers = offersResponseModel?.payload?.specialOffers ?: listOf()
                items.addAll(offers)
            }
            OfferTypes.ECasinoOffers ->{
                val offers = offersResponseModel?.payload?.casinoOffers ?: listOf()
                items.addAll(offers)
            }
        }

        // Reads the adapter back from the RecyclerView, which holds the instance created in
        // onViewCreated.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recyclerView.adapter as? OffersAdapter
        adapter?.offers = items
        // Scrolls back to the top so that a newly chosen tab starts at its first item.
        recyclerView.layoutManager?.scrollToPosition(0)


        val emptyMsgLbl = requireView().findViewById<TextView>(R.id.emptyMsgLbl)
        // Shows the empty message whenever the chosen category has no offers.
        emptyMsgLbl?.visibility = if (items.isNotEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }



    override fun offerSelected(offer: Offer) {
        // Tapping an offer with no link at this path does nothing.
        offer.meta?.links?.oc?.let{
            CheckdConfig.openChromeTab(this.requireContext() , it)
        }

    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Takes the position from tabLayout instead of from the tab argument.
        updateOffers(tabLayout?.selectedTabPosition ?: 0)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }


    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment OffersFragment.
         */
        @JvmStatic
        fun newInstance() =
            OffersFragment()
    }
}
