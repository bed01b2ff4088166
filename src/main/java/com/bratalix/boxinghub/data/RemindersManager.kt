/*
 * Keeps fight reminders as list attributes on the current endpoint profile of a targeting client,
 * with one attribute per fight night holding the reminded fight ids. toggleReminder asks
 * hasReminder, logs an event, then calls addReminder or removeReminder. Each change writes the
 * attribute and then pushes the profile with updateEndpointProfile. A missing manager or targeting
 * client makes every method do nothing or return false.
 */
package com.bratalix.boxinghub.data

import android.content.Context
import android.os.Bundle

import com.bratalix.boxinghub.activities.BaseActivity
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.config.kInvalid

import java.util.Locale
import java.util.regex.Pattern

object RemindersManager {

    /**
     * The event is logged before the change, so its name follows the state hasReminder saw.
     */
    fun toggleReminder(fightNightId: Int, fightId: String, context: BaseActivity) {
        if (hasReminder(fightNightId, fightId, context)) {
            context.logEvent("reminder_removed", Bundle().apply { putString(
                        "fight_id", fightId) })
            removeReminder(fightNightId, fightId, context)
        } else {
            context.logEvent("reminder_added", Bundle().apply { putString(
                "fight_id", fightId) })
            addReminder(fightNightId, fightId, context)
        }
    }

    fun hasReminder(fightNightId: Int, fightId: String, context: Context): Boolean {
        // A missing client counts as no reminder, so a toggle then takes the add branch.
        val pinpointManager = MainActivity.getPinpointManager(context) ?: return false
        val targetingClient = pinpointManager.targetingClient ?: return false

        val fightNightKey = fightNightKey(fightNightId)
        // The fight id must equal a stored entry exactly; an absent attribute gives null, which is
        // not true, so the result is false.
        return (if (targetingClient.currentEndpoint().hasAttribute(fightNightKey)) {
            targetingClient.currentEndpoint().getAttribute(fightNightKey)
        } else {
            null
        })?.contains(fightId) == true
    }

    fun reset(currentFightNightIds: List<Int>, context: Context) {
        val pinpointManager = MainActivity.getPinpointManager(context) ?: return
        val targetingClient = pinpointManager.targetingClient ?: return
        val endpointProfile = targetingClient.currentEndpoint()

        // Only keys whose night id is in currentFightNightIds are cleared; with 7 in the list,
        // "fight_night_reminders_7" goes and other nights stay.
        val reminderKeys = endpointProfile.allAttributes.keys.filter {
            fightNightIdFromKey(it) != kInvalid && currentFightNightIds.contains(fightNightIdFromKey(it))
        }
        // Clear the attribute on the endpoint first, then drop it entirely
        reminderKeys.forEach {
            targetingClient.addAttribute(it, emptyList())
            targetingClient.updateEndpointProfile()
            targetingClient.removeAttribute(it)
            targetingClient.updateEndpointProfile()
        }
    }

    private fun addReminder(fightNightId: Int, fightId: String, context: Context) {
        val pinpointManager = MainActivity.getPinpointManager(context) ?: return
        val targetingClient = pinpointManager.targetingClient ?: return

        val fightNightKey = fightNightKey(fightNightId)
        // A duplicate id returns early, so no profile update is sent.
        if (targetingClient.currentEndpoint().hasAttribute(fightNightKey)) {
            val fightIds = targetingClient.currentEndpoint().getAttribute(fightNightKey)
            if (fightIds.contains(fightId)) {
                return
            }

            // The list from getAttribute is changed in place and written back, since it only
            // reaches the endpoint after updateEndpointProfile.
            fightIds.add(fightId)
            targetingClient.addAttribute(fightNightKey, fightIds)
            targetingClient.updateEndpointProfile()
        } else {
            targetingClient.addAttribute(fightNightKey, mutableListOf<String>().apply { add(fightId) })
            targetingClient.updateEndpointProfile()
        }
    }

    private fun removeReminder(fightNightId: Int, fightId: String, context: Context) {
        val pinpointManager = MainActivity.getPinpointManager(context) ?: return
        val targetingClient = pinpointManager.targetingClient ?: return

        val fightNightKey = fightNightKey(fightNightId)
        // With no attribute for the night there is nothing to remove, and no update is sent.
        if (targetingClient.currentEndpoint().hasAttribute(fightNightKey)) {
            val fightIds = targetingClient.currentEndpoint().getAttribute(fightNightKey)
            // The list is written back and pushed even when no entry matched.
            fightIds.find { it == fightId }?.let { fightIds.remove(it) }

            targetingClient.addAttribute(fightNightKey, fightIds)
            targetingClient.updateEndpointProfile()

            // An emptied list is removed with a second push, the same empty-then-remove order
            // reset uses.
            if (fightIds.isEmpty()) {
                targetingClient.removeAttribute(fightNightKey)
                targetingClient.updateEndpointProfile()
            }
        }
    }

    private fun fightNightKey(fightNightId: Int): String {
        // Locale.ENGLISH keeps ASCII digits, so 42 gives "fight_night_reminders_42" on any device.
        return String.format(Locale.ENGLISH, "fight_night_reminders_%d", fightNightId)
    }

    // Returns the fight night id encoded at the end of a reminder key, or -1 if the key is not a reminder key
    private fun fightNightIdFromKey(key: String): Int {
        // matches needs the whole key to fit, so "fight_night_reminders_42x" is rejected.
        if (!Pattern.compile("fight_night_reminders_[0-9]+").matcher(key).matches()) {
            return kInvalid
        }
        val parts = key.split("_")
        return if (parts.isNotEmpty()) {
            // "fight_night_reminders_42" splits into fight, night, reminders and 42, giving 42;
            // digits beyond Int range make toInt throw.
            parts.last().toInt()
        } else {
            kInvalid
        }
    }

}
