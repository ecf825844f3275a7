/*
 * Pins the expected output of several helpers: which IPv4 strings pass validation, how seconds are
 * shown as hh:mm:ss, how bytes print as hex, and what a debug log call returns.
 */
package com.zenrilin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrilin.activity.LogUtil;

import org.junit.Test;

public class ToolsTest {

    @Test
    public void helpers() {
        assertTrue(Tools.matchRegex("192.168.1.1"));
        assertTrue(Tools.matchRegex("255.0.10.199"));
        assertFalse(Tools.matchRegex("256.1.1.1"));
        assertFalse(Tools.matchRegex("1.2.3"));
        assertFalse(Tools.matchRegex("01.2.3.4"));
        assertEquals("00:00:59", Tools.getTimeStr(59));
        // 3665 seconds is 3600 (1 hour) plus 60 (1 minute) plus 5, and each field is padded to two
        // digits.
        assertEquals("01:01:05", Tools.getTimeStr(3665));
        assertEquals("FFD9", Tools.printHEX((byte) 0xFF) + Tools.printHEX((byte) 0xD9));
        assertEquals("0A", Tools.printHEX((byte) 10));
        assertEquals(0, LogUtil.d("tag", "message"));
    }
}
