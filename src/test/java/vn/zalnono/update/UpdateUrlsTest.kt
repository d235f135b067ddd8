package vn.zalnono.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateUrlsTest {

    @Test
    fun baseFirstThenUsableMirrorsOnce() {
        val stored = UpdateUrls.mirrorsToStore(listOf(
            "http://127.0.0.1:8080/", "https://m.example", "http://plain.example", "null", "https://m.example"))
        assertEquals("http://127.0.0.1:8080\nhttps://m.example", stored)
        assertEquals(listOf("https://updates.example", "http://127.0.0.1:8080", "https://m.example"),
            UpdateUrls.bases("https://updates.example", stored + "\nhttps://updates.example/"))
        assertEquals("", UpdateUrls.mirrorsToStore(listOf("ftp://x", "")))
    }

    @Test
    fun fileNameCannotLeaveTheUpdateFolder() {
        assertEquals("a.apk", UpdateUrls.fileName("../../etc/a.apk"))
        assertEquals("b.apk", UpdateUrls.fileName("..\\b.apk"))
        assertThrows(IllegalArgumentException::class.java) { UpdateUrls.fileName("x/..") }
        assertThrows(IllegalArgumentException::class.java) { UpdateUrls.fileName("") }
    }

    @Test
    fun hashCompareIsOfHexText() {
        val hex = UpdateUrls.sha256Hex("abc".toByteArray())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex)
        assertTrue(UpdateUrls.shaMatches(hex.uppercase(), hex))
        assertFalse(UpdateUrls.shaMatches("", hex))
        assertFalse(UpdateUrls.shaMatches(hex.replace('b', 'c'), hex))
    }
}
