package com.bratalix.boxinghub.config

/**
 * Two coverage tiers keyed by string; from throws NoSuchElementException for any unmatched string.
 */
enum class Coverage(val raw: String) {
    EStandard("standard"),
    EPremium("premium");

    companion object {
        fun from(findValue: String): Coverage = values().first { it.raw == findValue }
    }
}
