package net.mivorio.dev220232.app214731;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressFormatterTest {
    @Test
    public void minutesThenHours() {
        assertEquals("0:00", ProgressFormatter.formatTime(-1));
        assertEquals("1:05", ProgressFormatter.formatTime(65_400));
        assertEquals("59:59", ProgressFormatter.formatTime(3_599_999));
        assertEquals("1:00:00", ProgressFormatter.formatTime(3_600_000));
        assertEquals("2:03:04", ProgressFormatter.formatTime(7_384_000));
    }
}
