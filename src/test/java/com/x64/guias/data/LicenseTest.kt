/*
 * The licence rules: LicenseGate's clock, trial, suspension and grace; LicenseManager.parse's
 * verdicts; PrefsLicenseKv's reconciling of its file with the prefs mirror.
 */
package com.x64.guias.data

import com.x64.guias.freshKv
import java.io.File
import java.util.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Every gate uses UTC, so the day boundaries taken from trialEnds and expires dates do not depend
 * on the machine's time zone.
 */
class LicenseTest {
    @TempDir lateinit var dir: File
    private val day = LicenseGate.DAY_MS
    private val t0 = 1_800_000_000_000L   // 2027-01-15 08:00 UTC
    private val invalid = LicenseStatus(LicenseState.INVALID, "sem licença")
    private val valid = LicenseStatus(LicenseState.VALID, "ok")
    /**
     * This is the status used when no check answered, which the tests expect to fall back to grace
     * or the trial.
     */
    private val offline = LicenseManager.offline()

    /**
     * The counter gives each gate its own subfolder, so gates never share a licence file. freshKv
     * also clears the shared prefs mirror each time.
     */
    private var gates = 0

    /** A gate on a new store of its own. */
    private fun gate() = LicenseGate(freshKv(File(dir, "${gates++}").apply { mkdirs() }), tz = TimeZone.getTimeZone("UTC"))

    /**
     * After a time 31 days on has been seen, evaluating at t0 again still blocks. effectiveNow
     * returns the latest time seen, not the time passed in.
     */
    @Test fun `the clock never goes back, so winding it back cannot reopen an ended trial`() {
        val g = gate()
        g.evaluate(invalid, t0)
        assertEquals(LicenseState.BLOCKED, g.evaluate(invalid, t0 + 31 * day).state)
        assertEquals(LicenseState.BLOCKED, g.evaluate(invalid, t0).state)
        assertEquals(t0 + 31 * day, g.effectiveNow(t0))
    }

    /**
     * At 29.5 days after the first run, 0.5 day remains, and it is reported as 1, so part days
     * round up. A server end one day after t0's date gives 2 days left, and one a day before gives
     * BLOCKED with 0.
     */
    @Test fun `the trial counts from the first run, unless the server gives its end`() {
        val g = gate()
        assertEquals(30, g.evaluate(invalid, t0).trialDaysLeft)
        assertEquals(1, g.evaluate(offline, t0 + 29 * day + day / 2).trialDaysLeft)
        assertEquals(2, gate().evaluate(invalid.copy(trialEnds = "2027-01-16"), t0).trialDaysLeft)
        val ended = gate().evaluate(invalid.copy(trialEnds = "2027-01-14"), t0)
        assertEquals(LicenseState.BLOCKED to 0, ended.state to ended.trialDaysLeft)
    }

    /**
     * The status "suspensa" blocks at t0 and leaves trialDaysLeft null.
     */
    @Test fun `an explicit suspension blocks even while the trial runs`() {
        val s = gate().evaluate(invalid.copy(serverStatus = "suspensa"), t0)
        assertEquals(LicenseState.BLOCKED, s.state)
        assertNull(s.trialDaysLeft)
    }

    /**
     * Grace after a valid check lasts into day 6 but not day 8, when the trial from the first run
     * still applies. A later INVALID cancels the grace, and so does an expiry on t0's own date.
     */
    @Test fun `offline grace follows a valid check for seven days, not after an INVALID or an expiry`() {
        val g = gate()
        g.evaluate(valid, t0)
        assertEquals(LicenseState.GRACE, g.evaluate(offline, t0 + 6 * day).state)
        assertEquals(LicenseState.TRIAL, g.evaluate(offline, t0 + 8 * day).state)
        val h = gate()
        h.evaluate(valid, t0)
        h.evaluate(invalid, t0 + day)
        assertEquals(LicenseState.TRIAL, h.evaluate(offline, t0 + 2 * day).state)
        val e = gate()
        e.evaluate(valid.copy(expires = "2027-01-15"), t0)
        assertEquals(LicenseState.TRIAL, e.evaluate(offline, t0 + 2 * day).state)
    }

    /**
     * A failed answer, non-JSON, JSON without "valid" and broken JSON all give GRACE. The status
     * is trimmed and lowercased, "2027-1-5" is not a padded ISO date and becomes null, and a blank
     * message is replaced.
     */
    @Test fun `parse gives a verdict only for a JSON answer with valid, anything else is GRACE`() {
        for ((ok, body) in listOf(false to """{"valid":false}""", true to "<html>", true to """{"message":"x"}""", true to "{bad"))
            assertEquals(LicenseState.GRACE, LicenseManager.parse(ok, body).state)
        val no = LicenseManager.parse(true, """{"valid":false,"status":" Suspensa ","trial_ends":"2027-1-5","message":"  "}""")
        assertEquals(listOf(LicenseState.INVALID, "suspensa", null, "Este computador não tem licença ativa."),
            listOf(no.state, no.serverStatus, no.trialEnds, no.message))
        // A VALID answer keeps expires but drops trial_ends.
        val yes = LicenseManager.parse(true, """{"valid":true,"expires":"2027-12-31","trial_ends":"2027-01-05"}""")
        assertEquals(listOf(LicenseState.VALID, "2027-12-31", null), listOf(yes.state, yes.expires, yes.trialEnds))
    }

    /**
     * The mirror holds 100 and the file holds 90, so first_run takes the smaller value and
     * last_seen the larger. "s" exists only in the mirror and is still read. After the file is
     * deleted, the mirror alone supplies 100. Putting null removes the key from both, so a new
     * instance reads null.
     */
    @Test fun `PrefsLicenseKv takes the earliest first run and the latest of the rest from file and mirror`() {
        val f = File(dir, "license.properties")
        freshKv(dir).apply { putLong("first_run_ms", 100); putLong("last_seen_ms", 100); putString("s", "a") }
        f.writeText("first_run_ms=90\nlast_seen_ms=90\n")
        val kv = PrefsLicenseKv(f)
        assertEquals(listOf(90L, 100L), listOf(kv.getLong("first_run_ms"), kv.getLong("last_seen_ms")))
        assertEquals("a", kv.getString("s"))
        f.delete()
        assertEquals(100L, PrefsLicenseKv(f).getLong("first_run_ms"))
        kv.putString("s", null)
        assertNull(PrefsLicenseKv(f).getString("s"))
    }
}
