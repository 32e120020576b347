/*
 * Checks that ShellCommand.run gives trimmed output only for a command that exits 0 with some
 * output before its time limit, and null otherwise.
 */
package com.welrarex.middleware.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ShellCommandTest {

    @Test
    public void onlyACommandThatEndsWellInTimeGivesItsOutput() {
        // 200000 bytes written to stderr must not stall the reading of stdout.
        assertEquals("Serial : 42", ShellCommand.run("head -c 200000 /dev/zero >&2; echo ' Serial : 42 '", false).output);
        assertNull(ShellCommand.run("echo partial; exit 1", false).output);
        assertNull(ShellCommand.run("true", false).output);
        long start = System.currentTimeMillis();
        assertNull(ShellCommand.run("sleep 20; echo late", false).output);
        long took = System.currentTimeMillis() - start;
        // The sleeping command is cut off after at least 5 s, well before its 20 s run.
        assertTrue(String.valueOf(took), took >= 5000 && took < 15000);
    }
}
