/*
 * Saves settings and progress, overwrites both record stores with a header of another version or
 * event count, and relaunches. It checks that both stores were reset: sound effects are on again
 * and car 1 is no longer owned.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoreTest extends GameTest {

    /**
     * Writes record 1 as a 4-byte version, a one-byte event count and 300 zero bytes.
     */
    static void overwrite(String store, int version, int eventCount) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(version);
        out.writeByte(eventCount);
        out.write(new byte[300]);
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // In RMS, setRecord throws InvalidRecordIDException when record 1 does not exist, so the
        // stores must have been saved before this call.
        rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    @Test
    public void storesOfAnotherVersionOrEventCountAreReset() throws Exception {
        toMainMenu();
        game.setSfxEnabled(false);
        game.addBonus(2000);
        game.saveProgress();
        overwrite("nfs10set", 172, 0);
        overwrite("nfs10dat", 173, 24);
        relaunch();
        waitState(0);
        assertTrue(RaceScreen.isSfxEnabled());
        assertFalse(game.isVehicleOwned((byte) 1));
        DataInputStream settings = record("nfs10set");
        settings.skipBytes(5);
        assertEquals(-1, settings.readByte());
        assertEquals(25, record("nfs10dat").readByte());
    }
}
