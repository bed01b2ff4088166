/*
 * Lets the user drag a card view with a finger, tilting it as it moves and showing a corner marker
 * for the side it is dragged toward. On release, a card moved more than 300 pixels right, left or
 * up slides off-screen, and the delegate is then told fighter B, fighter A or draw. Otherwise the
 * card animates back to its origin. ACTION_DOWN must come first: it records the finger-to-card
 * offsets that MOVE relies on, and it sets the flag that UP checks.
 */
package com.selvabex.checkdpredictor.views

import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import com.selvabex.checkdpredictor.R

class CardTouchListener(
    private val screenWidth: Float,
    private val del: CardTouchListenerInterface
) : View.OnTouchListener {
    /**
     * Implemented by the owner and called once the off-screen slide animation of a swiped card has
     * ended.
     */
    interface CardTouchListenerInterface {
        fun cardSwiped(
            card: PredFightCard,
            swipe: SwipeResult
        )
    }

    enum class SwipeResult {
        EFighterA, EFighterB, EDraw
    }

    /**
     * Offset from the finger's raw screen position to the view's position, captured on ACTION_DOWN
     * so that MOVE keeps the grab point under the finger.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * Set by ACTION_DOWN; ACTION_UP counts a swipe only while it is true, and CANCEL or a short
     * release clears it.
     */
    var user = false
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val card = view as PredFightCard
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dX = view.getX() - event.rawX
                dY = view.getY() - event.rawY
                user = true
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // Tilt grows with horizontal offset: x 200 on a 400-wide view gives tan(0.25) ≈
                // 0.255, which is read as radians, about 14.6 degrees; a negative x tilts the
                // other way.
                val rotation = Math.toDegrees(
                    Math.tan((view.getX() / (view.getWidth() * 2)).toDouble())
                )
                view.animate()
                    .x(event.rawX + dX)
                    .y(
                        (event.rawY + dY).coerceAtMost(0.0f)
                    )
                    .rotation(rotation.toFloat())
                    .setDuration(0)
                    .start()
                // A no-argument Handler binds to the calling thread's looper, so the posted block
                // runs on the thread that delivers the touches.
                val handler: Handler = Handler()
                // Show the corner marker matching the direction the card is dragged
                Thread(Runnable { handler.post(Runnable {
                    val blueCorner = card
                        .findViewById<ImageView>(R.id.fighterBSelect)
                    // Each marker appears only beyond 50 pixels to its side; between -50 and 50,
                    // both are GONE.
                    blueCorner.visibility =
                        if (view.getX() > 50 && user) View.VISIBLE else View.GONE
                    val redCorner = card
                        .findViewById<ImageView>(R.id.fighterASelect)
                    redCorner.visibility =
                        if (view.getX() < -50 && user) View.VISIBLE else View.GONE
                })
                 }).start()
                true
            }
            MotionEvent.ACTION_UP -> {
                if (user) {
                    // X is tested before Y, so a card at x 350, y -400 counts as fighter B, not a
                    // draw.
                    if (card.getX() > 300) { //blue wins
                        swiped(card, SwipeResult.EFighterB)
                    } else if (card.getX() < -300) { // red wins
                        swiped(card, SwipeResult.EFighterA)
                    } else if (card.getY() < -300) { // Draw
                        swiped(card, SwipeResult.EDraw)
                    } else {
                        user = false
                        resetPlayerCardPosition(view, card)
                    }
                } else {
                    user = false
                    resetPlayerCardPosition(view, card)
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                user = false
                resetPlayerCardPosition(view, card)
                true
            }
            else -> false
        }
    }

    /**
     * Hides both markers and animates the card back to x 0, y 0, unrotated, over 300 ms.
     */
    private fun resetPlayerCardPosition(
        view: View,
        card: PredFightCard
    ) {
        val handler = Handler()
        Thread(Runnable {
            handler.post(Runnable {
                val redCorner = card
                    .findViewById<ImageView>(R.id.fighterASelect)
                redCorner.visibility = View.INVISIBLE
                val blueCorner = card
                    .findViewById<ImageView>(R.id.fighterBSelect)
                blueCorner.visibility = View.INVISIBLE
            })
        }).start()
        view.animate().x(0f).y(0f).rotation(0f)
            .setDuration(300)
            .start()
    }

    private fun swiped(
        card: PredFightCard,
        swipe: SwipeResult
    ) {
        // A draw slides the card up by four screen widths; fighter B slides it right and fighter A
        // left by the same distance.
        val animation = if (swipe == SwipeResult.EDraw) {
            TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, -screenWidth * 4
            )
        } else {
            TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f, // fromXType , fromXValue
                TranslateAnimation.ABSOLUTE, screenWidth
                        * (if (swipe == SwipeResult.EFighterB) 4 else -4).toFloat(), // toXType , toXValue
                TranslateAnimation.ABSOLUTE, 0f, // fromYType , fromYValue
                TranslateAnimation.ABSOLUTE, 0f
            ) // toYType , toYValue
        }
        val set = AnimationSet(false)
        // fillAfter keeps the card at its off-screen end position after the animation, so it does
        // not snap back.
        set.fillAfter = true
        set.addAnimation(animation)
        set.duration = 300
        set.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // The delegate learns of the swipe only after the slide finishes.
                del.cardSwiped(card, swipe)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        card.startAnimation(set)
    }

}
