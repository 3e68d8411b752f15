package com.example.bill_hu.xpower.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/**
 * Reads the zones list (res/raw/zones): one line per zone, the zone name, one space, then the
 * POSIX TZ string the plug takes, e.g. "Europe/Berlin CET-1CEST,M3.5.0,M10.5.0/3".
 */
public class ZoneParser {

    private InputStream inputStream;

    public ZoneParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * The TZ string for the phone's current time zone; null when the list has no such zone (or
     * cannot be read). Reads and closes the stream.
     */
    public String getTimeZone() {
        String zoneId = TimeZone.getDefault().getID();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int space = line.indexOf(' ');
                if (space > 0 && line.substring(0, space).equals(zoneId)) {
                    return line.substring(space + 1).trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
