/*
 * Drives ServiceMetadataTaskExecuteEngine by hand through processTasks, with processors that
 * record the tasks they receive. Tasks added under one key merge, so only the newest reaches the
 * processor and the key is cleared. A key handled by ServiceMetdataProcessor, or by a processor
 * that throws, still holds a task after the round. A key with no processor is dropped.
 */
package com.drarenor.loadbalance.task.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.loadbalance.task.DrarenorDelayTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceMetadataTaskExecuteEngineTest {

    final ServiceMetadataTaskExecuteEngine engine = new ServiceMetadataTaskExecuteEngine();
    final List<DrarenorDelayTask> processed = new ArrayList<>();

    @Test
    void tasksUnderOneKeyMergeIntoOne() {
        engine.addProcessor("key", task -> processed.add((DrarenorDelayTask) task));
        ServiceMetadataDelayTask newer = new ServiceMetadataDelayTask();
        engine.addTask("key", new ServiceMetadataDelayTask());
        engine.addTask("key", newer);
        engine.processTasks();
        assertEquals(1, processed.size());
        // assertSame requires the handed-over task to be the later object itself, not a copy or
        // the first task.
        assertSame(newer, processed.get(0));
        assertTrue(engine.getAllTaskKeys().isEmpty());
    }

    @Test
    void failedOrThrowingTaskIsProcessedAgainAndUnprocessableOneDropped() {
        engine.addProcessor("fails", new ServiceMetdataProcessor());
        engine.addProcessor("throws", task -> {
            processed.add((DrarenorDelayTask) task);
            throw new IllegalStateException("down");
        });
        engine.addTask("fails", new ServiceMetadataDelayTask());
        engine.addTask("throws", new ServiceMetadataDelayTask());
        engine.addTask("nobody", new ServiceMetadataDelayTask());
        engine.processTasks();
        engine.processTasks();
        // The throwing processor ran in both rounds, so its task was kept after the first. "fails"
        // and "throws" remain while "nobody" is gone.
        assertEquals(2, processed.size());
        assertEquals(2, engine.getAllTaskKeys().size());
        assertTrue(engine.getAllTaskKeys().contains("fails"));
    }
}
