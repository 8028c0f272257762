/*
 * Runs LogManager end to end against the mock server. It covers crash capture, the Hawk upload
 * queue, the SQLite store with repeat counting and upgrade, domain diagnosis, crash-file cleanup
 * and failed uploads. In these tests the last commitError argument picks the path. true stores and
 * queues without a request, and false sends at once. A domain string first runs a diagnosis whose
 * result is appended to the sent text.
 */
package com.rendario.galabasesdk.logmanager.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orhanobut.hawk.Hawk;
import com.rendario.galabasesdk.logmanager.LogServerTest;
import com.rendario.galabasesdk.logmanager.data.Consts;
import com.rendario.galabasesdk.logmanager.data.GalaTags;
import com.rendario.galabasesdk.logmanager.net.NetworkManager;
import com.rendario.galabasesdk.logmanager.sqlite.LogOperator;
import com.rendario.galabasesdk.logmanager.sqlite.SqliteHelper;
import com.rendario.galabasesdk.logmanager.utils.GalaFileUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class LogManagerTest extends LogServerTest {
    /**
     * One hour in milliseconds, used to backdate rows.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void initApplicationBuildsHawkAndCatchesCrashes() {
        assertTrue(Hawk.isBuilt());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void crashIsSavedStoredQueuedAndHandedOn() throws Exception {
        RuntimeException crash = new RuntimeException("boom");
        List<Throwable> handedOn = crash(crash);

        Map<String, Date> files = Hawk.get(Consts.LOG_NAME_MAP);
        String file = files.keySet().iterator().next();
        // Crash files go under external storage in GalaClient with a crash_ prefix, and Hawk's
        // LOG_NAME_MAP keeps each path with a date.
        assertTrue(file.startsWith(Environment.getExternalStorageDirectory() + "/GalaClient/crash_"));
        String report = new String(Files.readAllBytes(new File(file).toPath()));
        assertTrue(report.contains("java.lang.RuntimeException: boom"));
        // The report text is also the stored row's logInfo, so the file and the database hold the
        // same string.
        assertEquals("1", stored("num", report));
        JsonObject record = queue().get(0).getAsJsonObject();
        assertEquals(report, stack(record));
        assertEquals(4, record.get("level").getAsInt());
        // addGameTag gives tag 3.
        assertEquals("[3]", record.get("tags").toString());
        // No request is made: crash records wait in the queue for a later init.
        assertEquals(0, server.getRequestCount());
        // The same Throwable object reaches the earlier handler.
        assertSame(crash, handedOn.get(0));
    }

    @Test
    public void initSendsTheQueueAndDayOldRowsAndClearsOnlyWhatTheServerTook() throws Exception {
        init();
        logManager.setUserData("u1", "s1", "sid1");
        logManager.commitError(app, "queued", GalaTags.getInstance().addCPPTag().commit(), 2, "", true);
        String ip = Hawk.get(Consts.LOG_Client_IP);
        // A row 25 hours old, added straight through LogOperator, is old enough to be sent at the
        // next init.
        new LogOperator(app).add(app, "old", System.currentTimeMillis() - 25 * HOUR + "",
                GalaTags.getInstance().addGameTag().commit(), 1, "");
        // A single accepting reply, because the queued record and the old row go out in one
        // request.
        server.enqueue(new MockResponse().setBody("{\"state\":0}"));

        init();
        JsonArray records = upload();
        assertEquals(2, records.size());
        // Queued records come first in the body, then rows from the store.
        assertEquals("queued", stack(records.get(0).getAsJsonObject()));
        JsonObject old = records.get(1).getAsJsonObject();
        assertEquals("old", stack(old));
        // The old row carries the stored client IP and the server id that was set before it was
        // added.
        assertEquals(ip, old.get("ip").getAsString());
        assertEquals("sid1", old.get("serverId").getAsString());
        // Committed while the upload is in flight; the reply must clear only the records it sent,
        // so this one stays in the queue.
        logManager.commitError(app, "meanwhile", GalaTags.getInstance().addCPPTag().commit(), 2, "", true);
        awaitReply();
        assertEquals(1, queue().size());
        assertEquals("meanwhile", stack(queue().get(0).getAsJsonObject()));
        // The sent row is marked as uploaded, not deleted.
        assertEquals("1", stored("uploadStatus", "old"));
    }

    @Test
    public void laterRecordsCarryTheUserData() {
        init();
        logManager.setUserData("u1", "s1", "sid1");
        logManager.commitError(app, "after login", GalaTags.getInstance().addGameTag().commit(), 1, "", true);
        JsonObject record = queue().get(0).getAsJsonObject();
        assertEquals("u1", record.get("userId").getAsString());
        assertEquals("s1", record.get("server").getAsString());
        assertEquals("sid1", record.get("serverId").getAsString());
    }

    @Test
    public void firstOccurrenceIsSentAndMarkedUploadedRepeatIsCounted() throws Exception {
        init();
        server.enqueue(new MockResponse().setBody("{\"state\":0}"));
        List<Integer> tags = GalaTags.getInstance().addPlatformTag().addCPPTag().commit();
        // false sends at once; the platform and CPP tags become [0,1].
        logManager.commitError(app, "npe", tags, 3, "scene=1", false);

        JsonObject record = upload().get(0).getAsJsonObject();
        assertEquals("npe", stack(record));
        assertEquals("[0,1]", record.get("tags").toString());
        assertEquals(3, record.get("level").getAsInt());
        assertEquals("scene=1", record.get("extraInfos").getAsString());
        assertEquals(3, record.get("game").getAsInt());
        assertEquals("1.2", record.get("gameVersion").getAsString());
        assertEquals("store", record.get("channel").getAsString());
        assertEquals("pkg", record.get("packageTag").getAsString());
        // The row is marked only after the reply has run on the main looper.
        idleUntil(() -> "1".equals(stored("uploadStatus", "npe")));

        // The same error again within the hour only raises num to 2, and no second request is
        // made.
        logManager.commitError(app, "npe", tags, 3, "scene=1", false);
        assertEquals("2", stored("num", "npe"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void domainIsDiagnosedOnceThenTheErrorIsSentWithTheDiagnosis() throws Exception {
        init();
        server.enqueue(new MockResponse().setBody("{\"state\":0}"));
        List<Integer> tags = GalaTags.getInstance().addGameTag().commit();
        // With a null domain, nothing is stored and nothing is sent.
        logManager.commitError(app, "no domain", tags, 2, "", (String) null);
        // The first error with a domain is sent with the diagnosis appended: a Domain line, then
        // TCP results.
        logManager.commitError(app, "timeout", tags, 2, "", "localhost");
        // An error committed while the diagnosis is still running is dropped: no row and no
        // request.
        logManager.commitError(app, "while running", tags, 2, "", "localhost");
        idleUntil(() -> server.getRequestCount() == 1);

        String sent = stack(upload().get(0).getAsJsonObject());
        assertTrue(sent, sent.startsWith("timeout\nDomain: localhost\nTCP "));
        assertNull(stored("num", "no domain"));
        assertNull(stored("num", "while running"));
    }

    @Test
    public void cleanLogStoreDeletesEveryRow() {
        // Called before init too, and must not fail on a store that is empty or not created yet.
        logManager.cleanLogStore();
        init();
        logManager.commitError(app, "kept until cleaned", GalaTags.getInstance().addGameTag().commit(), 1, "", true);
        logManager.cleanLogStore();
        assertNull(stored("num", "kept until cleaned"));
    }

    @Test
    public void checkDeleteRemovesCrashFilesOlderThanFiveDays() throws Exception {
        GalaFileUtils.SaveLogFile(new StringBuffer("today"));
        Map<String, Date> files = Hawk.get(Consts.LOG_NAME_MAP);
        File today = new File(files.keySet().iterator().next());
        // A second file, dated a month back, is registered by hand in LOG_NAME_MAP next to
        // today's.
        File old = new File(today.getParent(), "crash_old.log");
        assertTrue(old.createNewFile());
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        files.put(old.getPath(), monthAgo.getTime());
        Hawk.put(Consts.LOG_NAME_MAP, files);

        // The old file was created just now on disk, so its deletion shows that checkDelete goes
        // by the dates in the map.
        logManager.checkDelete();
        assertTrue(today.exists());
        assertFalse(old.exists());
    }

    @Test
    public void versionOneDatabaseIsUpgradedAndTakesNewLogs() {
        try (SQLiteDatabase db = app.openOrCreateDatabase("logData", 0, null)) {
            String create = SqliteHelper.CREATE_LOGDATA;
            // Builds the table with only the columns before loguploadtime, as in version 1.
            db.execSQL(create.substring(0, create.indexOf(",loguploadtime")) + ")");
            db.setVersion(1);
        }
        // Opening the store with the current helper triggers the upgrade, which must add the
        // missing columns before extraInfos can be written.
        init();
        logManager.commitError(app, "after upgrade", GalaTags.getInstance().addGameTag().commit(), 1, "extra", true);
        assertEquals("extra", stored("extraInfos", "after upgrade"));
    }

    @Test
    public void rejectedUnreachableAndExceptionLogsAreQueued() throws Exception {
        init();
        List<Integer> tags = GalaTags.getInstance().addGameTag().commit();
        // state 1 means the server refused the record, so it goes into the queue.
        server.enqueue(new MockResponse().setBody("{\"state\":1}"));
        logManager.commitError(app, "rejected", tags, 1, "", false);
        idleUntil(() -> queue().size() == 1);
        // An HTTP 500 also ends up in the queue.
        server.enqueue(new MockResponse().setResponseCode(500));
        logManager.commitError(app, "server error", tags, 1, "", false);
        idleUntil(() -> queue().size() == 2);

        // A port that was closed a moment ago makes the connection fail.
        MockWebServer down = new MockWebServer();
        down.start();
        String downUrl = "http://" + down.getHostName() + ":" + down.getPort();
        down.shutdown();
        NetworkManager.getInstance().setURL(downUrl);
        logManager.commitError(app, "unreachable", tags, 1, "", false);
        idleUntil(() -> queue().size() == 3);

        logManager.commitError(app, "exception", tags, 1, "", true);
        assertEquals(4, queue().size());
        // Only the two replies of the first server were ever requested.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void unparseableReplyIsReportedOnce() throws Exception {
        // The report of a bad reply has its own level, tags and extraInfos, whatever the failed
        // error carried.
        JsonObject report = reportOfUnparseableReply(GalaTags.getInstance().addGameTag().commit());
        assertEquals(3, report.get("level").getAsInt());
        assertEquals("[0]", report.get("tags").toString());
        assertEquals("日志系统", report.get("extraInfos").getAsString());
    }
}
