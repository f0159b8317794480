/*
 * Plain JUnit tests of two reply parsers. MeshCoreCli.isError must tell error replies from values,
 * including empty ones. StatsFormatter indents every line by two spaces and keeps any reply it
 * cannot parse as it is.
 */
package com.talbetix.meshcore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReplyFormatTest {
    @Test
    fun errorRepliesAreToldFromValues() {
        for (r in listOf("Error: unknown config: x", "Unknown command", "invalid value", "FAILED", "not supported"))
            assertTrue(r, MeshCoreCli.isError(r))
        for (r in listOf("869.618,62.5,8,8", "", "OK", "repeater")) assertFalse(r, MeshCoreCli.isError(r))
    }

    @Test
    fun statsBlocksKeepEveryReply() {
        assertEquals("  (no reply)", StatsFormatter.block(null))
        assertEquals("  up 3 days\n  ok", StatsFormatter.block("up 3 days\nok"))
        assertEquals("  {broken", StatsFormatter.block("{broken"))
        // 86460 s is 1 day and 60 s, so 1d 0h 1m. 65 s is 1m 5s, rssi -90.4 is shown as -90, and
        // the string "3" is kept.
        assertEquals("  Uptime: 1d 0h 1m\n  Tx air secs: 1m 5s\n  Rssi: -90 dBm\n  Mode: 3",
            StatsFormatter.block("""{"uptime":86460,"tx_air_secs":65,"rssi":-90.4,"mode":"3"}"""))
    }

    @Test
    fun neighbourRowsSkipWhatDoesNotParse() {
        assertEquals("  (no reply)", StatsFormatter.neighbors(null, 1000))
        assertEquals("  (none heard yet)", StatsFormatter.neighbors("", 1000))
        // At now = 1000, aa was heard at 900, 100 s ago, shown as 1m 40s, and SNR 8/4 is 2.0. "bad
        // line" and "dd:x:4" are dropped. Times 0 and 2000 read as unknown, and bb's SNR "x"
        // becomes "?".
        assertEquals(
            "  aa   SNR 2.0 dB   heard 1m 40s ago\n  bb   SNR ?   heard time unknown\n  cc   SNR 0.0 dB   heard time unknown",
            StatsFormatter.neighbors("aa:900:8\nbad line\ndd:x:4\nbb:0:x\ncc:2000:0", 1000),
        )
    }
}
