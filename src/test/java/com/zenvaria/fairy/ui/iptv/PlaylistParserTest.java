package com.zenvaria.fairy.ui.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;
import java.util.Arrays;

/** The playlist rules IPTV playback rests on: how the lists are read into channels, groups and lines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaylistParserTest {

    /** M3U: name after the first unquoted comma, group and logo from the attributes, the same name twice = two lines of one channel. */
    @Test
    public void m3uEntriesBecomeChannelsWithTheirLines() {
        Playlist pl = PlaylistParser.parse("#EXTM3U x-tvg-url=\"http://e/epg.xml\"\n"
                + "#EXTINF:-1 tvg-logo=\"http://e/a.png\" group-title=\"News, World\",A1, HD\n"
                + "http://e/a1.m3u8\n"
                + "#EXTINF:-1 group-title=\"Sport\",B\n"
                + "#EXTVLCOPT:http-user-agent=x\n"
                + "rtp://239.0.0.1:1234\n"
                + "#EXTINF:-1 tvg-logo=\"http://e/a.png\" group-title=\"News, World\",A1, HD\n"
                + "http://e/a1-backup.m3u8\n"
                + "#EXTINF:-1,\n"
                + "http://e/unnamed.ts\n"
                + "#EXTINF:-1,Bad line\n"
                + "not a url\n", "Unnamed", null);

        assertEquals(3, pl.channels.size());
        Channel a = pl.channels.get(0);
        assertEquals("A1, HD", a.name);
        assertEquals("News, World", a.group);
        assertEquals("http://e/a.png", a.url);
        assertEquals(Arrays.asList("http://e/a1.m3u8", "http://e/a1-backup.m3u8"), a.aliases);
        assertEquals("http://e/a1.m3u8", a.getDisplayName());
        assertEquals(1, a.index);
        Channel b = pl.channels.get(1);
        assertEquals("Sport", b.group);
        assertNull(b.url);
        assertEquals(Arrays.asList("rtp://239.0.0.1:1234"), b.aliases);
        assertEquals("Unnamed", pl.channels.get(2).name);
        assertEquals(Arrays.asList("News, World", "Sport", ""), pl.getGroupNames());
    }

    /** Text lists: "group,#genre#" opens a group, "name,url#url" gives a channel with two lines; a multicast list takes the forced group. */
    @Test
    public void textListsAndTheForcedMulticastGroup() {
        String text = "Local,#genre#\r\nOne,http://e/1#http://e/1b\r\nTwo,udp://@239.1.1.2:5000\r\nOther,#genre#\r\nOne,http://e/1c\r\n";
        Playlist pl = PlaylistParser.parse(text, "Unnamed", null);
        assertEquals(2, pl.channels.size());
        assertEquals("Local", pl.channels.get(0).group);
        assertEquals(Arrays.asList("http://e/1", "http://e/1b", "http://e/1c"), pl.channels.get(0).aliases);
        assertEquals("Local", pl.channels.get(1).group);

        Playlist mc = PlaylistParser.parse(text, "Unnamed", "Multicast");
        assertEquals(Arrays.asList("Multicast"), mc.getGroupNames());
    }

    /** UTF-8 (with or without BOM) is read as UTF-8; anything else as GBK. */
    @Test
    public void decodePicksTheCharset() {
        byte[] utf8 = "央视,http://e/1".getBytes(Charset.forName("UTF-8"));
        byte[] bom = new byte[utf8.length + 3];
        bom[0] = (byte) 0xEF;
        bom[1] = (byte) 0xBB;
        bom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, bom, 3, utf8.length);
        assertEquals("央视,http://e/1", PlaylistParser.decode(utf8));
        assertEquals("央视,http://e/1", PlaylistParser.decode(bom));
        assertEquals("央视,http://e/1", PlaylistParser.decode("央视,http://e/1".getBytes(Charset.forName("GBK"))));
    }
}
