/*
 * Unit tests of CommandLineParser alone: which flags set which arguments, and which command lines
 * it refuses with a BadUsageException that carries the bad-usage exit code.
 */
package com.talrotro.agent.datastore.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandLineParserTest {

    private static CommandLineArguments parse(String... args) {
        return new CommandLineParser().parseCommandLine(args);
    }

    @Test
    public void flagsAndFoldersAreRead() {
        // The index path is padded with spaces and comes back trimmed; -l is absent, so the log
        // path stays null; the flags are given in mixed order.
        CommandLineArguments arguments = parse("-u", "-i", " index ", "-c", "config", "-v");

        assertEquals("index", arguments.getIndexPath());
        assertEquals("config", arguments.getConfigPath());
        assertNull(arguments.getLogPath());
        assertTrue(arguments.isUpdate());
        assertTrue(arguments.isVerbose());
        assertFalse(parse("-i", "index", "-c", "config").isUpdate());
    }

    @Test
    public void badCommandLinesAreBadUsage() {
        // Refused in turn: no -i, no -c, -i with no value before -c, and a stray lone '-'.
        for (String[] args : new String[][]{{"-c", "config"}, {"-i", "index"}, {"-i", "-c", "config"},
                {"-i", "index", "-c", "config", "-"}}) {
            BadUsageException exception = assertThrows(BadUsageException.class, () -> parse(args));
            assertEquals(ExitCode.BAD_USAGE.getExitCode(), exception.getExitCode());
        }
    }
}
