package com.bratalix.boxinghub.config

/**
 * Fight night states keyed by integer; from throws NoSuchElementException when no raw value
 * matches.
 */
enum class FightNightStatus(val raw: Int) {
    ELive(1),
    EUpcoming(2),
    EFinished(3);

    companion object {
        fun from(findValue: Int): FightNightStatus = values().first { it.raw == findValue }
    }
}
