/*
 * Checks that LowPriorityThreadFactory threads run as daemons at minimum priority, by reading both
 * properties from inside a task.
 */
package com.obbetia.appkik.tools;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class LowPriorityThreadFactoryTest {
    @Test
    public void anExecutorRunsItsTasksOnMinimumPriorityDaemonThreads() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());
        // get() waits for the task, so both values are read on the factory's thread.
        String thread = executor.submit(
                () -> Thread.currentThread().getPriority() + " " + Thread.currentThread().isDaemon()).get();
        executor.shutdown();
        assertEquals(Thread.MIN_PRIORITY + " true", thread);
    }
}
