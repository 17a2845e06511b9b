/*
 * Search, the text helpers qty, ptDate and initials, and Updater's manifest parse and digest check.
 */
package com.x64.guias.data

import com.x64.guias.ui.initials
import com.x64.guias.ui.ptDate
import com.x64.guias.ui.qty
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Tests the text helpers that need no Android or network: Search.matches folds accents and case
 * and requires every query word, the ui formatters qty, ptDate and initials produce
 * Portuguese-style output, and Updater parses an update manifest and compares a file's SHA-256
 * against an expected digest. The digest test writes a small file into JUnit's temporary
 * directory.
 */
class TextTest {
    @TempDir lateinit var dir: File

    @Test fun `Search ignores accents and case, and needs every word`() {
        assertTrue(Search.matches("Padaria Conceição 503 Braga", "conceicao BRAGA"))
        assertFalse(Search.matches("Padaria Conceição 503 Braga", "conceicao porto"))
        // A blank query has no words to require, so it matches anything.
        assertTrue(Search.matches("x", "  "))
    }

    @Test fun `qty, ptDate and initials`() {
        // Comma as decimal separator, no trailing zeros, at most three decimals: 1.23456 rounds to
        // "1,235".
        assertEquals(listOf("2", "2,5", "1,235"), listOf(qty(2.0), qty(2.5), qty(1.23456)))
        // A full date becomes day/month/year; a partial one is returned unchanged.
        assertEquals(listOf("01/06/2026", "2026-06"), listOf(ptDate("2026-06-01"), ptDate("2026-06")))
        // Takes the first letters of the first two words, skipping the leading "-" and
        // uppercasing; blank input gives "?".
        assertEquals(listOf("AR", "CC", "?"), listOf(initials("Ana Rita Sousa"), initials("- café central"), initials(" ")))
    }

    @Test fun `Updater reads a manifest, and accepts a file only with its exact SHA-256`() {
        val info = Updater.parse("""{"versionCode":2,"versionName":"1.0.1","url":"https://x/y.exe","sha256":" AB "}""")
        // The sha256 value " AB " is trimmed to "AB", and the missing field becomes "".
        assertEquals(UpdateInfo(2, "1.0.1", "https://x/y.exe", "", "AB"), info)
        assertThrows<NetboException> { Updater.parse("<html>") }
        val f = File(dir, "f").apply { writeText("abc") }
        val sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"
        // Surrounding spaces in the expected digest are ignored, while a changed character or an
        // empty value fails.
        assertTrue(Updater.sha256Matches(f, " $sha "))
        assertFalse(Updater.sha256Matches(f, sha.replace('B', 'C')))
        assertFalse(Updater.sha256Matches(f, ""))
    }
}
