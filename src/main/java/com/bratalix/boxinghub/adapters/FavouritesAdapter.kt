/*
 * Shows favourites as tappable rows, each with a title and an optional picture, and reports a tap
 * to the owning NewsFragment with that favourite's url and title. The list is held by reference,
 * so whoever owns it changes it in place and then notifies this adapter, as StatusHolder does.
 * Binding stores the item in the row's tag, and the click handler reads it back from there.
 */
package com.bratalix.boxinghub.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdconfig.inflate
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.data.FavsDataObj
import com.bratalix.boxinghub.fragments.NewsFragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class FavouritesAdapter(private val favs: ArrayList<FavsDataObj>, private val owner: NewsFragment) : RecyclerView.Adapter<FavouritesAdapter.FavsHolder>() {
    override fun getItemCount(): Int = favs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavsHolder {
        val v = parent.inflate(R.layout.item_fav, false)
        return FavsHolder(v, owner)
    }

    override fun onBindViewHolder(holder: FavsHolder, position: Int) {
        holder.bindFav(favs[position])
    }

    class FavsHolder(v: View, private val owner: NewsFragment) : RecyclerView.ViewHolder(v) , View.OnClickListener {
        private var view: View = v
        private var favImg: ImageView
        private var favTitle: TextView
        init {
            v.setOnClickListener(this)
            favImg = v.findViewById(R.id.favourites_image_view)
            favTitle = v.findViewById(R.id.favourites_text_view)
        }

        override fun onClick(v: View) {
            val fav = v.tag as? FavsDataObj
            // The safe cast means a tap on a row that has not been bound yet does nothing.
            fav?.let { owner.favPressed(it.url, it.title) }
        }

        fun bindFav(favItem: FavsDataObj) {
            view.tag = favItem
            favTitle.text = favItem.title
            // A load starts only for a non-null, non-empty image URL.
            if (favItem.image != null && favItem.image.isNotEmpty()) {
                Picasso.get().load(favItem.image).into(favImg, object: Callback {
                    override fun onSuccess() {}
                    override fun onError(e: Exception?) {
                        // When the load fails, the row shows the fav_placeholder drawable from the
                        // fragment's resources.
                        val d = owner.resources.getDrawable(R.drawable.fav_placeholder)
                        favImg.setImageDrawable(d)
                    }
                })
            }
        }
    }
}
