/*
 * Turns a raw server licence result into the state the app acts on. Each evaluate call first
 * advances the stored high-water clock and the first-run anchor, then branches on the raw state.
 * VALID and INVALID answers record when and how the last check went. GRACE and UNKNOWN answers
 * read those records back to choose between offline grace, trial and block. All state lives in the
 * injected store, so each result depends on the earlier evaluate calls.
 */
package com.x64.guias.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Applies the local trial and the offline grace on top of the server result, keeping its
 * bookkeeping in a [LicenseKv].
 *
 * Clock anti-tamper: time only ever moves forward. [evaluate] maps the wall clock to
 * `effectiveNow = max(now, lastSeen)` and uses THAT for the trial/grace math, so winding the
 * system clock back below the recorded high-water mark can never re-open an expired trial.
 */
class LicenseGate(
    private val kv: LicenseKv,
    private val trialDays: Int = TRIAL_DAYS,
    private val offlineGraceDays: Int = OFFLINE_GRACE_DAYS,
    private val tz: TimeZone = TimeZone.getDefault(),
) {
    companion object {
        const val TRIAL_DAYS = 30
        const val OFFLINE_GRACE_DAYS = 7
        const val WARN_DAYS = 7
        /**
         * This is a fixed 24-hour day: day counts divide elapsed milliseconds by this value.
         */
        const val DAY_MS = 86_400_000L

        /**
         * These are the storage keys; renaming one orphans any value already saved under the old
         * key.
         */
        const val K_FIRST_RUN = "first_run_ms"
        const val K_LAST_SEEN = "last_seen_ms"
        const val K_LAST_OK = "last_ok_check_ms"
        const val K_LAST_VALID = "last_ok_valid"      // 1 / 0
        const val K_LAST_EXPIRES = "last_ok_expires"  // yyyy-MM-dd or null
        const val K_TRIAL_ENDS = "server_trial_ends"  // yyyy-MM-dd (from the server)

        // Statuses that mean the SERVER has explicitly blocked/suspended this company. If the
        // server reports one of these, that blocks IMMEDIATELY — the local trial never overrides
        // an explicit suspension.
        private val BLOCKING_STATUS = setOf("suspensa", "suspended", "bloqueada", "blocked")
    }

    /** Monotonic "now": the clock, clamped upward to the highest instant ever seen. */
    fun effectiveNow(now: Long): Long {
        val lastSeen = kv.getLong(K_LAST_SEEN)
        // Example: with a stored lastSeen of 1000, a now of 800 (clock wound back) yields 1000,
        // while a now of 1200 yields 1200.
        val eff = if (lastSeen == null || now > lastSeen) now else lastSeen
        // Writes only when the mark is new or moves forward, so repeated calls at the same or an
        // earlier time leave storage untouched.
        if (lastSeen == null || eff != lastSeen) kv.putLong(K_LAST_SEEN, eff)
        return eff
    }

    /** First-launch anchor (set once and kept in the kv store). */
    fun firstRun(eff: Long): Long =
        kv.getLong(K_FIRST_RUN) ?: eff.also { kv.putLong(K_FIRST_RUN, it) }

    /**
     * Trial days remaining ≥ 0. If the SERVER has reported a trial end date, that is
     * authoritative; otherwise fall back to counting from the local first-run anchor.
     */
    fun trialDaysLeft(eff: Long, serverTrialEnds: String? = kv.getString(K_TRIAL_ENDS)): Int {
        // An unparsable date makes endOfDay return null, so it falls back to local counting just
        // like a missing date.
        val endMs = serverTrialEnds?.let { endOfDay(it) }
        return if (endMs != null) {
            // Partial days are rounded up, and the result is never below 1 before the end.
            // Example: an end 36 hours ahead gives (36h + 24h − 1ms) / 24h = 2.
            if (eff >= endMs) 0 else (((endMs - eff) + DAY_MS - 1) / DAY_MS).toInt().coerceAtLeast(1)
        } else {
            // Whole elapsed days, rounded down, with a negative gap clamped to 0. Example: 29.9
            // days after the anchor leaves 30 − 29 = 1, and 45 days leaves 0.
            val used = (((eff - firstRun(eff)).coerceAtLeast(0) / DAY_MS)).toInt()
            (trialDays - used).coerceAtLeast(0)
        }
    }

    /** Convert the raw server [raw] (from the check) into the effective app state, persisting
     *  bookkeeping. Only an EXPLICIT suspension blocks outright; an Invalid (or unknown) result
     *  while the local trial is still running — or while we're inside the offline grace for a
     *  previously-valid licence — degrades to TRIAL/GRACE rather than blocking. */
    fun evaluate(raw: LicenseStatus, now: Long = System.currentTimeMillis()): LicenseStatus {
        // This must come first, because every later comparison uses this clamped time rather than
        // now.
        val eff = effectiveNow(now)
        // Anchors even on a VALID answer, so a later fallback to the local trial counts from the
        // first evaluation.
        firstRun(eff) // anchor on first run

        return when (raw.state) {
            LicenseState.VALID -> {
                // These records are what the GRACE/UNKNOWN branch later reads to allow offline
                // use.
                kv.putLong(K_LAST_OK, eff); kv.putLong(K_LAST_VALID, 1)
                kv.putString(K_LAST_EXPIRES, raw.expires)
                raw.copy(state = LicenseState.VALID, trialDaysLeft = null)
            }

            LicenseState.INVALID -> {
                // Clearing the valid flag and the expiry ends any offline grace, so a later
                // unanswered check can only fall back to the trial.
                kv.putLong(K_LAST_OK, eff); kv.putLong(K_LAST_VALID, 0); kv.putString(K_LAST_EXPIRES, null)
                // A null trialEnds here makes later default-argument calls count from the local
                // anchor.
                kv.putString(K_TRIAL_ENDS, raw.trialEnds)
                val left = trialDaysLeft(eff, raw.trialEnds)
                // The suspension test is placed before the trial test so a running trial cannot
                // mask it.
                when {
                    // Explicit suspension by the server always wins — even over a locally-running
                    // trial.
                    raw.serverStatus in BLOCKING_STATUS ->
                        raw.copy(state = LicenseState.BLOCKED, trialDaysLeft = null)

                    // Otherwise the local/server trial rules: keep running if it hasn't ended.
                    left > 0 -> trial(
                        left,
                        "Período de teste gratuito de $trialDays dias. Para continuar depois do teste, ative a licença com a X64.",
                    )

                    else -> expired(raw.message)
                }
            }

            // Passed through unchanged, and no bookkeeping is written.
            LicenseState.TRIAL -> raw
            LicenseState.BLOCKED -> raw

            LicenseState.GRACE, LicenseState.UNKNOWN -> {
                // No usable answer from the server: fall back to the offline grace / local trial.
                val lastOk = kv.getLong(K_LAST_OK)
                // A missing flag reads as not valid.
                val wasValid = kv.getLong(K_LAST_VALID) == 1L
                val lastExpires = kv.getString(K_LAST_EXPIRES)
                // A missing or unreadable expiry date does not count as expired.
                val notReallyExpired = lastExpires?.let { endOfDay(it)?.let { e -> eff < e } } ?: true

                // Example with 7 grace days: confirmed valid on day 10 and evaluated on day 16.5,
                // the gap is 6.5 days, which gives GRACE if the stored expiry day has not ended.
                // On day 17.1 it falls through to the trial.
                if (wasValid && lastOk != null && (eff - lastOk) <= offlineGraceDays * DAY_MS && notReallyExpired) {
                    LicenseStatus(
                        LicenseState.GRACE,
                        "Sem ligação ao painel de licenças. A licença foi confirmada em ${fmt(lastOk)}; funciona sem ligação até ${fmt(lastOk + offlineGraceDays * DAY_MS)}.",
                        lastExpires,
                    )
                } else {
                    // The default argument reads the stored server trial end, so an earlier
                    // INVALID answer still governs this count.
                    val left = trialDaysLeft(eff)
                    if (left > 0) {
                        val warn = if (raw.state == LicenseState.UNKNOWN) "A verificar a licença…"
                                   else "Sem ligação ao painel de licenças."
                        trial(left, warn)
                    } else {
                        // For UNKNOWN, passing null leaves only the base text, because expired
                        // skips a null reason.
                        val msg = if (raw.state == LicenseState.UNKNOWN) null
                                  else "Sem ligação ao painel de licenças para confirmar a licença."
                        expired(msg)
                    }
                }
            }
        }
    }

    private fun trial(left: Int, msg: String) = LicenseStatus(LicenseState.TRIAL, msg, trialDaysLeft = left)

    private fun expired(serverMsg: String?): LicenseStatus {
        // Blocked status carries a message; fold in any server-provided reason.
        val base = "O período de teste de $trialDays dias terminou. Para continuar a usar a X64 Guias, contacte a X64 para ativar a licença deste computador."
        // The server reason is appended on a new line only when it has non-blank text.
        val msg = if (!serverMsg.isNullOrBlank()) "$base\n$serverMsg" else base
        // Uses 0 trial days left, unlike the explicit-suspension block, which sets null.
        return LicenseStatus(LicenseState.BLOCKED, msg, trialDaysLeft = 0)
    }

    // --- date helpers ------------------------------------------------------------------

    /** Millis at the END of the ISO date's day (start of the following day), in [tz]. */
    private fun endOfDay(iso: String): Long? = try {
        // Strict parsing rejects an impossible month or day instead of rolling it over.
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = tz; isLenient = false }
        val cal = Calendar.getInstance(tz).apply {
            // Both a parse failure and a null result land in the catch, so callers get null rather
            // than an exception.
            time = f.parse(iso)!!
            // Adding a calendar day rather than DAY_MS keeps the boundary at local midnight across
            // daylight-saving changes, so the named day stays usable to its end.
            add(Calendar.DATE, 1)
        }
        cal.timeInMillis
    } catch (e: Exception) {
        null
    }

    /**
     * Formats in the same time zone as endOfDay, as day/month/year for the user messages.
     */
    private fun fmt(ms: Long): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).apply { timeZone = tz }.format(Date(ms))
}
