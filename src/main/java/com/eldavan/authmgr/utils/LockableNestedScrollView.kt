/*
 * Extends NestedScrollView so touch scrolling can be switched off. While the flag is false, both
 * touch handlers return false without calling the parent, so drags are neither intercepted from
 * children nor consumed.
 */
package com.eldavan.authmgr.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

class LockableNestedScrollView : NestedScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Starts true, so the view behaves like a plain NestedScrollView until locked; only touch
     * handling checks it.
     */
    private var scrollable: Boolean = true

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollable && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scrollable && super.onInterceptTouchEvent(ev)
    }

    internal fun setScrollingEnabled(enabled: Boolean) {
        scrollable = enabled
    }
}
