/*
 * Checks the rules behind predictions: decision strings map to Decision values, a picked method
 * ('ko' or 'pd') is matched against a decision, some decisions count as a draw, and
 * YourPicksMethod converts to and from server values and labels. No Android or backend is
 * involved. The only shared state is PredictionMgr.isMMA, which is reset in a finally block.
 */
package com.selvabex.checkdpredictor

import com.selvabex.checkdpredictor.PredictionMgr.Decision
import com.selvabex.checkdpredictor.activity.PredictorActivity.Companion.YourPicksObj.YourPicksMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the picks screens and the fight card read results with. */
class PredictionRulesTest {
    @Test
    fun outcomesAndDecisions() {
        for (d in Decision.values()) {
            assertEquals(d, Decision.from(d.raw))
            // For every decision, 'ko' matches exactly the stoppage results and 'pd' matches
            // exactly the points and judges' results. A null or empty pick never matches.
            assertEquals(d.name, d.raw in listOf("KO", "TKO", "SUB"), PredictionMgr.outcomeCorrect("ko", d))
            assertEquals(d.name, d.raw in listOf("PTS", "UD", "MD", "SD"), PredictionMgr.outcomeCorrect("pd", d))
            assertFalse(PredictionMgr.outcomeCorrect(null, d))
            assertFalse(PredictionMgr.outcomeCorrect("", d))
            assertEquals(d.name, d == Decision.EDraw || d == Decision.ETd, PredictionMgr.outcomeIsDraw(d))
        }
        // An empty string maps to EUnknown, but lower-case text throws, so from() is
        // case-sensitive and has no fallback for other unknown text.
        assertEquals(Decision.EUnknown, Decision.from(""))
        assertThrows(NoSuchElementException::class.java) { Decision.from("ko") }
    }

    @Test
    fun methodMapping() {
        assertEquals(listOf("", "ko", "pd"), YourPicksMethod.values().map { YourPicksMethod.serverValue(it) })
        for (m in YourPicksMethod.values()) {
            assertEquals(m, YourPicksMethod.initFromServer(YourPicksMethod.serverValue(m)))
            assertEquals(m, YourPicksMethod.from(m.raw))
        }
        // Unlike Decision.from, initFromServer falls back to ENone for unknown text, including
        // upper case.
        assertEquals(YourPicksMethod.ENone, YourPicksMethod.initFromServer("KO"))
        try {
            // isMMA is global, and only when it is true does the KO label include submissions.
            PredictionMgr.isMMA = true
            assertEquals("KO/TKO/SUB", YourPicksMethod.stringValue(YourPicksMethod.EKo))
            PredictionMgr.isMMA = false
            assertEquals(listOf("", "KO/TKO", "Decision"), YourPicksMethod.values().map { YourPicksMethod.stringValue(it) })
        } finally {
            PredictionMgr.isMMA = false
        }
    }
}
