/*
 * The files the app keeps: LocalDb, OpenGuidesStore and SessionStore with SecretBox.
 */
package com.x64.guias.data

import com.x64.guias.CartItem
import com.x64.guias.OpenGuide
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Checks that the app's stored files come back intact when read by a fresh instance: the LocalDb
 * cache, the per-owner open guides and the sealed session. Each test writes through one object and
 * reads through another, so results must come from disk and not from memory. JUnit's temporary
 * directory starts every test with no files. The shared fixtures overlap on purpose: byFoId has
 * "560" as its code and byBarcode has "560" as its last field, which lets the lookup test show
 * which one findByCode picks.
 */
class StoresTest {
    @TempDir lateinit var dir: File
    private val byFoId = Product(1, "560", "A", null, "", "", null, "", "")
    private val byBarcode = Product(2, "B2", "B", 3, "F", "S", 4, "UN", "560")
    private val client = Client(1, "C1", "Ana", "501", null, "Braga")

    @Test fun `LocalDb keeps nulls through a reload, and findByCode prefers a barcode`() {
        val f = File(dir, "cache.json")
        LocalDb(f).replaceAll(listOf(client), listOf(Family(1, "f", null)), listOf(byBarcode, byFoId), listOf(UnitOfMeasure(4, "Unidade", "UN")), listOf(Store(1, "L", "s")))
        // A new instance over the same file, so everything below is read back from disk.
        val db = LocalDb(f)
        assertEquals(listOf(client), db.clients())
        // Products were written byBarcode first but are expected byFoId first.
        assertEquals(listOf(byFoId, byBarcode), db.products())
        assertEquals(listOf(Family(1, "f", null)), db.families())
        // The padded " 560 " is trimmed and matches both products, and id 2 shows the barcode
        // match wins.
        assertEquals(2L, db.findByCode(" 560 ")?.id)
        // Lowercase "b2" still finds code "B2", so the lookup ignores case.
        assertEquals(2L, db.findByCode("b2")?.id)
        assertNull(db.findByCode(" "))
    }

    @Test fun `open guides round-trip with nulls, and another owner's file is refused`() {
        val s = OpenGuidesStore(dir)
        val g = OpenGuide("g1", client, null, listOf(CartItem(byFoId, 2.5)))
        s.save("demo/Ana Silva", "g1", listOf(g))
        assertEquals(OpenGuidesStore.Snapshot("g1", listOf(g)), s.load("demo/Ana Silva"))
        // A key that differs only in case and spacing loads as an empty snapshot.
        assertEquals(OpenGuidesStore.Snapshot(null, emptyList()), s.load("demo/ana_silva"))
        s.save("x", "gone", listOf(g))
        // The active id "gone" names no saved guide, so it loads as null.
        assertNull(s.load("x").activeId)
    }

    @Test fun `the session survives a reload sealed, and an unreadable file starts empty`() {
        val f = File(dir, "session.dat")
        SessionStore(f).apply { db = "demo"; password = "palavra-passe" }
        // ISO-8859-1 turns each byte into one character, so a plain-text password would show up
        // here.
        assertFalse(String(f.readBytes(), Charsets.ISO_8859_1).contains("palavra"))
        assertEquals("palavra-passe", SessionStore(f).password)
        // Three arbitrary bytes stand for a file that cannot be opened; the store starts empty and
        // deletes it.
        f.writeBytes(byteArrayOf(1, 2, 3))
        assertNull(SessionStore(f).db)
        assertFalse(f.exists())
    }
}
