/*
 * Checks that ending a nested task group after its only subtask leaves TaskProgressor's progress
 * where it was.
 */
package com.melritix.commons.concurrent.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TaskProgressorTest {

    @Test
    void closingANestedGroupDoesNotMoveProgressBack() {
        TaskProgressor progressor = new TaskProgressor() { };
        progressor.initTasking();
        progressor.startTasks(2);
        progressor.startTasks(1);
        // Finishing the single nested subtask completes the first of the two top-level tasks: 1 /
        // 2 = 0.5.
        progressor.endTask();
        assertEquals(0.5, progressor.getProgress(), 1e-9);

        progressor.endTask();

        assertEquals(0.5, progressor.getProgress(), 1e-9);
    }
}
