/*
 * Checks GameLoop's record store in a fresh data folder. A second save under the same name
 * replaces the first completely, even with a different number of records (three instead of two),
 * and a name never saved reads back as null.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import unnamed.GameLoop;

class SavedDataTest {

    @Test
    void recordsSavedAreReadBackFromTheStoreOpenedAnew() throws Exception {
        GameDriver.useNewDataFolder();
        byte[][] first = {{1, 2, 3}, {4}};
        GameLoop.saveRecords("slot2", first);
        byte[][] second = {{9, 9}, {4}, {7, 7, 7}};
        GameLoop.saveRecords("slot2", second);

        assertArrayEquals(second, GameLoop.loadRecords("slot2"));
    }

    @Test
    void aStoreNeverWrittenReadsAsNull() throws Exception {
        GameDriver.useNewDataFolder();

        assertNull(GameLoop.loadRecords("CONFIG"));
    }
}
