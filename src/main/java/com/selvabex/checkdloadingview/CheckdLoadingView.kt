package com.selvabex.checkdloadingview

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageView

object CheckdLoadingView {

    private var title : String? = null
    private var images : List<Drawable>? = null
    private var progressDialog : ProgressDialog? = null
    private var loadingView: View? = null
    private var loadingImageView: ImageView? = null
    private var loadingAnimation: AnimationDrawable? = null

    private fun initView(context: Context) {
        val inflater = LayoutInflater.from(context)
        loadingView = inflater.inflate(R.layout.clv_loading_view, null, false)
        // Tapping the overlay dismisses it.
        loadingView?.setOnClickListener { hide() }
        loadingImageView = loadingView?.findViewById(R.id.loadingImage)
        setupAnimation(context)
    }

    /**
     * This must be called before the first show, because the view and its animation are built only
     * when the loader is first shown in an activity.
     */
    fun setup(title: String? = null, images: List<Drawable>? = null) {
        this.title = title
        this.images = images
    }

    fun show(activity: Activity, layout: ViewGroup) {

        // The view and dialog are built with the activity that shows them and reused while it does.
        // Another activity gets its own, so none stay bound to one that has finished.
        if (loadingView?.context !== activity) {
            hide()
            initView(activity)
        }

        loadingView?.let { loadView ->

            (loadView.parent as? ViewManager)?.removeView(loadView)

            activity.addContentView(loadView, layout.layoutParams)
            loadingAnimation?.start()

            try {
                // This is non-null only when no images were set up.
                progressDialog?.show()
            } catch (error : Exception) {
                error.printStackTrace()
            }
        }
    }

    fun hide() {
        loadingView?.let { loadView ->

            progressDialog?.let {
                if (it.isShowing) {
                    try {
                        it.dismiss()
                    }
                    catch (error : Exception) {
                        error.printStackTrace()
                    }
                }
            }

            (loadView.parent as? ViewManager)?.removeView(loadView)
        }
    }

    // Uses a frame animation when images are given, otherwise a progress dialog
    private fun setupAnimation(context: Context) {
        images?.let { drawables ->
            loadingAnimation = AnimationDrawable()
            // The frames share 2000 ms. Four images give 500 ms each, and an empty list throws on
            // the division.
            val time = 2000 / drawables.size
            for (drawable in drawables) {
                loadingAnimation?.addFrame(drawable, time)
            }
            loadingImageView?.setImageDrawable(loadingAnimation)
        } ?: run {
            val progressDiag = ProgressDialog(context)
            title?.let {
                progressDiag.setMessage(it)
            } ?: run {
                progressDiag.setMessage(context.getString(R.string.clv_loading))
            }
            progressDiag.setCancelable(true)
            progressDialog = progressDiag
        }
    }
}
