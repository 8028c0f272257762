/*
 * Checks the value LogOperator.add returns, which says whether an occurrence of a stored error is
 * due to be sent. The first occurrence is due, and so is every 20th once an hour has passed. Any
 * occurrence more than a day later is also due.
 */
package com.rendario.galabasesdk.logmanager.sqlite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rendario.galabasesdk.logmanager.LogServerTest;
import com.rendario.galabasesdk.logmanager.data.GalaTags;
import com.rendario.galabasesdk.logmanager.data.LogData;

import org.junit.Test;

import java.util.List;

public class LogOperatorTest extends LogServerTest {
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void firstEveryTwentiethAfterAnHourAndAnyAfterADayAreToBeSent() {
        init();
        LogOperator operator = new LogOperator(app);
        List<Integer> tags = GalaTags.getInstance().addGameTag().commit();
        long now = System.currentTimeMillis();
        assertTrue(operator.add(app, "e", now + "", tags, 1, ""));
        // Marks the first occurrence as uploaded, as the upload path does once the server accepts
        // it.
        operator.updateLogAfterUpload(LogData.getInstance().getLogRecord());
        // The 20th comes within the hour after the upload.
        for (int num = 2; num < 40; num++) {
            assertFalse(operator.add(app, "e", now + 60_000 + "", tags, 1, ""));
        }
        // Occurrence 40, a multiple of 20, two hours later, is due.
        assertTrue(operator.add(app, "e", now + 2 * HOUR + "", tags, 1, ""));
        // Occurrence 41 at the same time is not.
        assertFalse(operator.add(app, "e", now + 2 * HOUR + "", tags, 1, ""));
        // Occurrence 42 is not a multiple of 20, but it comes 25 hours later, so it is due.
        assertTrue(operator.add(app, "e", now + 25 * HOUR + "", tags, 1, ""));
    }
}
