/*
 * Formats an instant as a fourteen-digit UTC timestamp string.
 */
package com.talrotro.agent.datastore.utils;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class DateFormat {

    public static String compactString(Instant time) {
        // The UTC zone is required because an Instant alone has no year or hour fields to format.
        return DateTimeFormatter
            .ofPattern("yyyyMMddHHmmss")
            .withLocale(Locale.UK)
            .withZone(ZoneOffset.UTC)
            .format(time);
    }

}
