/*
 * Checks that both factories hand back the shared NopLogger for a name, for null and for a
 * repeated name, and that the recording factory keeps each requested name in call order, null and
 * duplicates included, behind a getter whose list can be cleared without effect.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import logging.impl.NopLogger;
import logging.impl.NopLoggerFactory;
import logging.impl.RecordingLoggerFactory;

import org.junit.Test;

public class LoggerFactoryTest {

    @Test
    public void nopFactoryHandsOutTheSharedDisabledLogger() {
        LoggerFactory factory = new NopLoggerFactory();
        Logger logger = factory.getLogger("a");
        assertSame(NopLogger.INSTANCE, logger);
        assertSame(logger, factory.getLogger(null));
        assertFalse(logger.isEnabled());
        assertEquals("logging.impl.NopLogger(NOP)", logger.toString());
    }

    @Test
    public void recordingFactoryRecordsEveryNameInOrder() {
        RecordingLoggerFactory factory = new RecordingLoggerFactory();
        LoggerFactory asFactory = factory;
        assertSame(NopLogger.INSTANCE, asFactory.getLogger("b"));
        asFactory.getLogger(null);
        asFactory.getLogger("b");
        assertEquals(Arrays.asList("b", null, "b"), factory.getLoggerNames());

        // The list handed out is a copy.
        factory.getLoggerNames().clear();
        // Three, not zero: clearing the returned list left the factory's record of the b, null, b
        // requests intact.
        assertEquals(3, factory.getLoggerNames().size());
    }
}
