/*
 * Checks that the app's file log, read back from FileLogger.getFileName, records what the app
 * meets. An uncaught exception on another thread is written with its thread, type, message and
 * stack, and is then handed on to the default handler that was in place before the launch. An
 * entry made before the app's folder exists is also kept.
 */
package com.obbetia.util.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obbetia.appkik.host.Device;
import com.obbetia.appkik.provider.AppCommander;
import com.obbetia.appkik.provider.TSettings;
import com.obbetia.appkik.tools.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogToolsTest {
    @Test
    public void anUncaughtExceptionIsWrittenToTheLogThenGoesToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> previous = new ArrayList<>();
        // The recording handler is set before Device.launch, so the app's handler finds it as the
        // one to pass exceptions on to. The finally block puts back the handler that was there
        // before, so other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The first use made the app's folder on the SD card
            Utils.createFolders();
            AppCommander.saveSettings(context, new TSettings(TSettings.TYPE_FIRST_USE));
            Device.launch();

            Thread worker = new Thread(() -> {
                throw new IllegalStateException("no room left");
            }, "worker");
            worker.start();
            // join returns only after the uncaught-exception handlers have run on the worker, so
            // the log file is complete when it is read.
            worker.join();

            String log = new String(Files.readAllBytes(Paths.get(FileLogger.getFileName())));
            assertTrue(log, log.contains(" - uncaughtException in thread : Thread[worker,"));
            // The type and the message are joined by a colon with no space, and each line ends in
            // CRLF.
            assertTrue(log, log.contains(" - java.lang.IllegalStateException:no room left\r\n"));
            assertTrue(log, log.contains("at com.obbetia.util.android.LogToolsTest"));
            assertEquals("no room left", previous.get(previous.size() - 1).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void theFirstEntryBeforeTheAppsFolderExistsIsKept() throws Exception {
        FileLogger.error("tag", "first entry");
        String log = new String(Files.readAllBytes(Paths.get(FileLogger.getFileName())));
        assertTrue(log, log.endsWith(" - tag - first entry\r\n"));
    }
}
