/*
 * Builds the main news list: a status header, one row per news item, and a closing app-version
 * row, with taps forwarded to NewsFragment. Positions are shifted by one. Position 0 is the
 * header, positions 1 to news.size map to news[position-1], and news.size+1 is the footer, so the
 * count is news.size+2. The header holds a nested horizontal FavouritesAdapter and refills it from
 * favs on each bind.
 */
package com.bratalix.boxinghub.adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdauthmgr.utils.getUserFirstName
import com.selvabex.checkdconfig.getAppVersion
import com.selvabex.checkdconfig.inflate
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.data.FavsDataObj
import com.bratalix.boxinghub.data.NewsDataObj
import com.bratalix.boxinghub.fragments.NewsFragment
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Locale

class NewsAdapter(private val news: ArrayList<NewsDataObj>, private val owner: NewsFragment, private val favs: ArrayList<FavsDataObj>?): RecyclerView.Adapter<NewsAdapter.BaseHolder>()
{
    /**
     * The raw values are the view type ids returned by getItemViewType. News rows use
     * EFightNight's id.
     */
    enum class ViewTypes(val raw: Int) {
        EStatus(0),
        EFightNight(3),
        EAppVersion(4)
    }

    /**
     * The common base lets onCreateViewHolder return one type while onBindViewHolder picks the
     * behaviour by checking the subclass.
     */
    open class BaseHolder(v: View, owner: NewsFragment): RecyclerView.ViewHolder(v){
         var view: View = v
         var owner: NewsFragment = owner
    }


    class NewsHolder(v: View, owner: NewsFragment): BaseHolder(v, owner), View.OnClickListener{

        private var newsImg: ImageView
        init{
            v.setOnClickListener((this))
            newsImg = v.findViewById(R.id.newsImg)
        }

        override fun onClick(v: View) {
            val obj = v.tag as? NewsDataObj
            // A row whose tag is not a NewsDataObj ignores the tap.
            obj?.apply { owner.newsPressed(this) }
        }

        fun bindNews(newsItem: NewsDataObj){
            view.tag = newsItem
            val newsImgURL = newsItem.bgImgURL
            // With no URL, the pending load is cancelled and the image cleared, so a recycled row
            // does not show the previous item's picture.
            if(newsImgURL != null && newsImgURL.isNotEmpty()){
                Picasso.get().load(newsImgURL).into(newsImg)
            } else {
                Picasso.get().cancelRequest(newsImg)
                newsImg.setImageDrawable(null)
            }

            val borderColor = newsItem.borderColor
            if (borderColor != null) {
                // borderColor must be a string Color.parseColor accepts, such as "#RRGGBB", or
                // parsing throws. It tints the row's own copy of the background drawable.
                DrawableCompat.setTint(view.background.mutate(), Color.parseColor(borderColor))
            } else {
                // Clearing the tint list resets a row reused after a tinted item back to its
                // untinted background.
                DrawableCompat.setTintList(view.background.mutate(), null)
            }
        }
    }

    class StatusHolder(v: View, owner: NewsFragment): BaseHolder(v, owner), View.OnClickListener{
        private val favsRecyclerView: RecyclerView
        /**
         * This private list is handed to FavouritesAdapter by reference. bindStatus refills it in
         * place rather than replacing it, so the nested adapter sees the new contents.
         */
        private val favs: ArrayList<FavsDataObj>
        private var adapter: FavouritesAdapter
        private var outSdf: SimpleDateFormat
        private var userLbl: TextView

        init {
            favsRecyclerView = v.findViewById(R.id.favourites_recycler)
            favs = ArrayList()
            adapter = FavouritesAdapter(favs, owner)
            outSdf = SimpleDateFormat("EEE dd MMM", Locale.getDefault())
            userLbl = view.findViewById(R.id.userLbl)
            // Only the name label is clickable; it calls owner.userPressed.
            userLbl.setOnClickListener(this)


            // The favourites strip scrolls horizontally, not reversed, inside the vertical news
            // list.
            favsRecyclerView.layoutManager = LinearLayoutManager(owner.context,
                LinearLayoutManager.HORIZONTAL,
                false);
            favsRecyclerView.adapter = adapter
        }

        override fun onClick(v: View) {
            owner.userPressed()
        }

        /**
         * A null list hides the strip but leaves the old contents in place. For example, a bind
         * with 3 favourites followed by one with null hides the strip while the list still holds 3
         * items.
         */
        fun bindStatus(name: String?, favs: ArrayList<FavsDataObj>?) {
            if (favs == null) {
                favsRecyclerView.visibility = View.GONE
            } else {
                favsRecyclerView.visibility = View.VISIBLE
                this.favs.clear()
                this.favs.addAll(favs)
                adapter.notifyDataSetChanged()
            }
            if (name != null) {
                userLbl.text = name
                // The selected state separates a signed-in user's name from the sign-in prompt set
                // in the else branch.
                userLbl.isSelected = true
            } else {
                userLbl.text = owner.getString(R.string.signin)
                userLbl.isSelected = false
            }
        }
    }


    class AppVersionHolder(v: View, owner: NewsFragment): BaseHolder(v, owner){
        private var versionLbl: TextView
        init{
            versionLbl = view.findViewById(R.id.appVersionLbl)
            // The version text is set once, when the holder is created. If the fragment has no
            // activity, the text is null.
            versionLbl.text = owner.activity?.getAppVersion()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 news items the count is 5: position 0 is EStatus, position 4 is EAppVersion, and
        // positions 1 to 3 are news rows. With no news the count is 2, just the header and the
        // footer.
        return if(position == 0) ViewTypes.EStatus.raw else if(position == news.size+1) ViewTypes.EAppVersion.raw else ViewTypes.EFightNight.raw
    }

    override fun getItemCount(): Int = news.size+2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        // Any view type other than status or app version gets the news layout.
        var holder: BaseHolder
        if(viewType == ViewTypes.EStatus.raw)
        {
            val v = parent.inflate(R.layout.item_status, false)
            holder =  StatusHolder(v, owner)
        }
        else if(viewType == ViewTypes.EAppVersion.raw)
        {
            val v = parent.inflate(R.layout.item_appversion, false)
            holder =  AppVersionHolder(v, owner)
        }
        else{
            val v = parent.inflate(R.layout.item_news, false)
            holder =  NewsHolder(v, owner)
        }

        return holder
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        if(holder is StatusHolder){
            // The header gets the current user's first name, or null when there is no context or
            // name, plus the adapter's favs. A null favs hides the strip.
            holder.bindStatus(this.owner.context?.getUserFirstName(), this.favs)
        }
        else if(holder is NewsHolder) {
            // The offset of one skips the header at position 0. The footer needs no binding and
            // matches neither branch.
            val obj = news[position-1]
            holder.bindNews(obj)
        }
    }
}
