/*
 * Checks the log manager against the mock web server that LogServerTest provides, using that
 * class's helpers to read the pending queue, the uploaded JSON, and stored rows. Crashes are only
 * queued, and a commit whose last flag is true is also queued, while false sends the record at
 * once. init sends the queue together with rows older than a day, and the queue is emptied only
 * after a reply with state 0. A domain argument makes the record wait for a network diagnosis
 * before it is sent.
 */
package com.rendario.galabasesdk.logmanager.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orhanobut.hawk.Hawk;
import com.rendario.galabasesdk.logmanager.LogServerTest;
import com.rendario.galabasesdk.logmanager.data.GalaTags;
import com.rendario.galabasesdk.logmanager.sqlite.LogOperator;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;

/** The jobs that run through this part's own LogManager and GalaTags. */
public class NormalLogManagerTest extends LogServerTest {

    /**
     * No init() call is made, so this checks whatever the shared set-up has already installed.
     */
    @Test
    public void initApplicationBuildsHawkAndCatchesCrashes() {
        assertTrue(Hawk.isBuilt());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void crashIsQueuedNotSent() {
        crash(new RuntimeException("boom"));
        JsonObject record = queue().get(0).getAsJsonObject();
        assertTrue(stack(record).contains("java.lang.RuntimeException: boom"));
        // A crash gets tag 3 on its own, whereas login plus pay commits as [1,2].
        assertEquals("[3]", record.get("tags").toString());
        // Zero requests shows that the crash path only writes to the queue.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void initSendsTheQueueAndDayOldRowsAndClearsItOnceTheServerTakesThem() throws Exception {
        init();
        logManager.commitError(app, "queued", GalaTags.getInstance().addGuideTag().commit(), 2, "", true);
        // 25 h is 90,000,000 ms, so the row is one hour past the one-day cut-off; the sum is done
        // in long and then turned into a string.
        new LogOperator(app).add(app, "old", System.currentTimeMillis() - 25 * 60 * 60 * 1000L + "",
                GalaTags.getInstance().addChangeTag().commit(), 1, "");
        // The first reply, state 1, is not taken as success, and the second, state 0, is.
        server.enqueue(new MockResponse().setBody("{\"state\":1}"));
        server.enqueue(new MockResponse().setBody("{\"state\":0}"));
        init();
        JsonArray records = upload();
        // The queued record comes before the old stored row in the upload.
        assertEquals("queued", stack(records.get(0).getAsJsonObject()));
        assertEquals("old", stack(records.get(1).getAsJsonObject()));
        awaitReply();
        // After the state 1 reply the queue holds two entries instead of being cleared.
        assertEquals(2, queue().size());

        init();
        assertEquals(2, upload().size());
        awaitReply();
        // Only the state 0 reply empties the queue.
        assertEquals(0, queue().size());
    }

    @Test
    public void laterRecordsCarryTheUserData() {
        init();
        // This is set after init, and the next record still picks it up.
        logManager.setUserData("u2", "s2", "sid2");
        logManager.commitError(app, "after login", GalaTags.getInstance().addOtherTag().commit(), 1, "", true);
        JsonObject record = queue().get(0).getAsJsonObject();
        assertEquals("u2", record.get("userId").getAsString());
        assertEquals("s2", record.get("server").getAsString());
        assertEquals("sid2", record.get("serverId").getAsString());
    }

    @Test
    public void firstOccurrenceIsSentWithItsTagsAndMarkedUploaded() throws Exception {
        init();
        server.enqueue(new MockResponse().setBody("{\"state\":0}"));
        // Passing false sends the record at once, unlike the true used in the queuing tests.
        logManager.commitError(app, "pay failed", GalaTags.getInstance().addLoginTag().addPayTag().commit(), 3, "order=9", false);
        JsonObject record = upload().get(0).getAsJsonObject();
        assertEquals("pay failed", stack(record));
        assertEquals("[1,2]", record.get("tags").toString());
        assertEquals("order=9", record.get("extraInfos").getAsString());
        // The stored row's uploadStatus becomes "1" only after the state 0 reply arrives.
        idleUntil(() -> "1".equals(stored("uploadStatus", "pay failed")));
    }

    @Test
    public void domainIsDiagnosedThenTheErrorIsSentWithTheDiagnosis() throws Exception {
        init();
        server.enqueue(new MockResponse().setBody("{\"state\":0}"));
        logManager.commitError(app, "timeout", GalaTags.getInstance().addGameTag().commit(), 2, "", "localhost");
        // The diagnosis runs on a background thread and reports on the main thread, so the test
        // waits for the single request.
        idleUntil(() -> server.getRequestCount() == 1);
        // The stub's output is "Domain: localhost" followed by one "TCP " line for each resolved
        // address, added after a newline.
        assertTrue(stack(upload().get(0).getAsJsonObject()).startsWith("timeout\nDomain: localhost\nTCP "));
    }

    @Test
    public void cleanLogStoreDeletesEveryRow() {
        // Cleaning an empty store first must not fail.
        logManager.cleanLogStore();
        init();
        logManager.commitError(app, "kept until cleaned", GalaTags.getInstance().addGameTag().commit(), 1, "", true);
        logManager.cleanLogStore();
        // A null "num" means the row is gone.
        assertNull(stored("num", "kept until cleaned"));
    }

    @Test
    public void unparseableReplyIsReportedOnceAsACrashTaggedLog() throws Exception {
        JsonObject report = reportOfUnparseableReply(GalaTags.getInstance().addPayTag().commit());
        assertEquals(4, report.get("level").getAsInt());
        // The report is tagged [0] even though the caller passed the pay tag.
        assertEquals("[0]", report.get("tags").toString());
        assertEquals("", report.get("extraInfos").getAsString());
    }
}
