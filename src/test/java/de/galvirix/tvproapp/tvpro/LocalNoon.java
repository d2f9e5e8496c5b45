package de.galvirix.tvproapp.tvpro;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * Runs the tests (surefire's listener) in a time zone where it is between 12:00 and 13:00, so that
 * whatever the hour, each test finds a TV day (05:00 to 05:00) with shows before and after now.
 */
public class LocalNoon extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        String zone = String.format("GMT%+03d:00", offset);
        System.setProperty("user.timezone", zone);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
    }
}
