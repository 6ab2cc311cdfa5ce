/*
 * Pins StringUtil's URL, literal-replace, split/join, file-name, size, duration and e-mail helpers
 * to concrete inputs and outputs.
 */
package com.gallavio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void serverUrlRules() {
        assertTrue(StringUtil.isValidProtocol("http://127.0.0.1:8080/sapi"));
        assertTrue(StringUtil.isValidProtocol("HTTPS://my.server.com"));
        assertFalse(StringUtil.isValidProtocol("ftp://my.server.com"));
        assertFalse(StringUtil.isValidProtocol("my.server.com"));
        // A scheme with nothing after it is refused, and the scheme check ignores case.
        assertFalse(StringUtil.isValidProtocol("http://"));

        assertEquals("my.server.com/sync", StringUtil.removeProtocolFromUrl("https://my.server.com/sync"));
        assertEquals("my.server.com", StringUtil.removeProtocolFromUrl("my.server.com"));

        String portal = "https://portal.example.com:8443/web/index";
        assertEquals("https", StringUtil.getProtocolFromUrl(portal));
        // The protocol comes back without "://", and the address keeps the port but drops the
        // path. With a null protocol, the address is the text before the first slash.
        assertEquals("portal.example.com:8443",
                StringUtil.extractAddressFromUrl(portal, StringUtil.getProtocolFromUrl(portal)));
        assertEquals("portal.example.com", StringUtil.extractAddressFromUrl("portal.example.com/x", null));
    }

    @Test
    public void literalReplaceSplitAndJoin() {
        // The pattern is taken literally: "${N}" is matched as text, and the "$10" in the input
        // survives.
        assertEquals("Used 5 of $10", StringUtil.replaceAll("Used ${N} of $10", "${N}", "5"));
        assertEquals("a.b", StringUtil.replaceAll("a.b", ".*", "x"));

        String sep = "\u001F";
        String[] values = { "a", "", "b|c", "" };
        String joined = StringUtil.join(values, sep);
        // The round trip keeps empty fields, including a trailing one, and a value holding "|". A
        // leading separator gives a leading empty field.
        assertArrayEquals(values, StringUtil.split(joined, sep));
        assertArrayEquals(new String[] { "", "sdcard", "dir" }, StringUtil.split("/sdcard/dir", "/"));
        assertArrayEquals(new String[] { "code=1", "state=2" }, StringUtil.split("code=1&state=2", "&"));
    }

    @Test
    public void fileNamesSizesAndDurations() {
        assertEquals("JPG", StringUtil.getFileExtension("/sdcard/DCIM/img.1.JPG"));
        // Only a dot in the last path segment starts an extension, so "dir.d" counts for nothing,
        // and a leading dot is no extension either.
        assertEquals("", StringUtil.getFileExtension("/sdcard/dir.d/README"));
        assertEquals("song.live", StringUtil.removeExtensionFromFilename("song.live.mp3"));
        assertEquals(".hidden", StringUtil.removeExtensionFromFilename(".hidden"));

        assertEquals("100 MB", StringUtil.getFormattedSize(100L * 1024 * 1024, "MB", "GB"));
        // 3 × 512 MiB = 1536 MiB = 1.5 GB, while 100 MiB and 512 KiB stay in MB, and whole values
        // show no decimals.
        assertEquals("1.5 GB", StringUtil.getFormattedSize(3L * 512 * 1024 * 1024, "MB", "GB"));
        assertEquals("0.5 MB", StringUtil.getFormattedSize(512 * 1024, "MB", "GB"));

        // 5999 ms shows as 0:05, so milliseconds are cut, not rounded. An hour part appears only
        // from one hour on, and then the minutes take two digits.
        assertEquals("0:05", StringUtil.getStringDuration(5999));
        assertEquals("12:34", StringUtil.getStringDuration((12 * 60 + 34) * 1000L));
        assertEquals("1:02:03", StringUtil.getStringDuration((3600 + 2 * 60 + 3) * 1000L));
    }

    @Test
    public void emailValidation() {
        assertTrue(StringUtil.isValidEmail("john.doe+tag@mail.example.org"));
        // A domain without a dot, a space, an empty local part and null are all refused, and null
        // gives false without an exception.
        assertFalse(StringUtil.isValidEmail("john.doe@localhost"));
        assertFalse(StringUtil.isValidEmail("john doe@mail.com"));
        assertFalse(StringUtil.isValidEmail("@mail.com"));
        assertFalse(StringUtil.isValidEmail(null));
    }
}
