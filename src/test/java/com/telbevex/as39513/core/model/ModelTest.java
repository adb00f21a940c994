/*
 * Exercises the AS39513 model through a real NfcVHelper on a test tag with 64 user blocks. It
 * covers SystemMemory register fields and sign handling, code conversions, and decoding of
 * interrupt, limit and dense measurement logs. It also covers security-status reads, the retry
 * path of whole-memory reads, password byte order and Parcelable round trips. Logs are written bit
 * by bit with put into user memory from byte 16, after four application blocks, and logSetup
 * writes the system blocks the decoder reads them by. JUnit makes a new instance for each test, so
 * every test starts from a fresh tag.
 */
package com.telbevex.as39513.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.telbevex.as39513.core.model.measurement.Measurements;
import com.telbevex.as39513.core.model.memory.SystemMemory;
import com.telbevex.as39513.core.nfcv.NfcVHelper;
import com.telbevex.as39513.stub.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the tag model: register fields and conversions, memory reads, log decoding,
 * authentication and parcelling.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Written to system block 0; the log tests expect each timestamp to be START plus the LOGDEL
     * of 5 plus the record's offset.
     */
    private static final int START = 1000;

    private final TagStandIn tag = new TagStandIn(new byte[] {1, 2, 3, 4, 5, 6, 0x36, (byte) 0xE0}, 64);

    private NfcVHelper open() {
        NfcVHelper nfc = new NfcVHelper();
        assertTrue(nfc.open(tag.tag()));
        return nfc;
    }

    /** Reads the tag into a model, with its user memory, as the log display does. */
    private AS39513 read() {
        NfcVHelper nfc = open();
        AS39513 model = new AS39513(tag.tag());
        model.readAll(nfc);
        assertTrue(model.appMeasurementMemory.readAll(nfc));
        return model;
    }

    /** Writes a field least significant bit first into the log, from bit position at. */
    private int put(int at, int value, int bits) {
        // Bit at goes to byte 16 + at / 8, bit at % 8. For example, put(0, 100, 10) sets bits 2, 5
        // and 6 of byte 16 and returns 10. Bits are only ORed in, never cleared, so fields must
        // land on zero bits.
        for (int i = 0; i < bits; i++, at++) {
            if ((value >> i & 1) != 0) {
                tag.user[16 + at / 8] |= (byte) (1 << at % 8);
            }
        }
        return at;
    }

    private void logSetup(int block14, int measptr) {
        tag.setSystemBlock(0, START);
        tag.setSystemBlock(1, 3 << 16);                   // 4 application blocks
        tag.setSystemBlock(2, (10 << 16) | 5);            // LOGINT 10, LOGDEL 5
        tag.setSystemBlock(3, 2);                         // MEASCNT
        tag.setSystemBlock(14, block14);
        tag.setSystemBlock(15, measptr << 16);
    }

    @Test
    public void interruptLogAddsDeltasAndSkipsDinPaddingAndStatus() {
        // temperature 10 bits, DIN 2 bits, padding to the byte, 30-bit delta, 2 status bits
        int at = put(0, 100, 10);
        at = put(at, 3, 2) + 4;
        at = put(put(at, 100, 30), 3, 2);
        at = put(at, 200, 10);
        at = put(at, 0, 2) + 4;
        put(put(at, 50, 30), 0, 2);
        // Each record is 10 + 2 + 4 + 30 + 2 = 48 bits, so the two records end 12 bytes after byte
        // 16, which is the position given here as MEASPTR.
        logSetup((1 << 24) | (1 << 28) | (1 << 10) | (1 << 5), (16 + 12) << 2);
        Measurements log = new Measurements(read());
        assertEquals(2, log.size());
        // Deltas accumulate: the first record is at 1000 + 5 + 100 = 1105 and the second adds 50,
        // giving 1155 as the end.
        assertEquals(START + 5 + 100, (long) log.startTime());
        assertEquals(START + 5 + 150, (long) log.endTime());
        SystemMemory system = new SystemMemory();
        assertEquals(system.codeToCelsius(100), log.minTemperature(), 1e-9);
        assertEquals(system.codeToCelsius(200), log.maxTemperature(), 1e-9);
    }

    @Test
    public void limitLogTakesCountersFromStartAndEndsAtPointer() {
        // battery 10 bits then a 16-bit counter, 26 bits a record, ending at byte 6, bit 4
        put(put(put(put(0, 300, 10), 3, 16), 400, 10), 7, 16);
        // Each record is 10 + 16 = 26 bits, so two records end at bit 52, which is byte 6, bit 4,
        // the spot this pointer names.
        logSetup((1 << 25) | (2 << 28), ((16 + 6) << 2) | 2);
        Measurements log = new Measurements(read());
        assertEquals(2, log.size());
        // Counters are multiplied by LOGINT 10: counter 3 gives START + 5 + 30 and counter 7 gives
        // START + 5 + 70.
        assertEquals(START + 5 + 30, log.get(0).timestamp);
        assertEquals(START + 5 + 70, log.get(1).timestamp);
        // No temperature field is logged, so the average comes out as 0.
        assertEquals(0, log.avgTemperature(), 0);
        assertEquals((new SystemMemory().codeToVoltage(300) + new SystemMemory().codeToVoltage(400)) / 2, log.avgBattery(), 1e-9);
    }

    @Test
    public void denseLogWithoutPointerReadsWholeAreaAndEmptyLogGivesZero() {
        // With MEASPTR 0 the size is 240, not MEASCNT 2: the whole 240 bytes of the 60 blocks
        // after the four application blocks, at one record per byte.
        logSetup(1 << 26, 0);
        tag.user[16] = 0x40;
        Measurements log = new Measurements(read());
        assertEquals(240, log.size());
        // Stored byte 0x40 comes back as sensor code 0x100.
        assertEquals(new SystemMemory().codeToExternalSensor(0x100), log.maxExternalSensor(), 1e-9);

        // With MEASCNT set to 0, the statistics and end time of the empty log all read as 0.
        tag.setSystemBlock(3, 0);
        Measurements empty = new Measurements(read());
        assertTrue(empty.isEmpty());
        assertEquals(0, empty.maxTemperature(), 0);
        assertEquals(0, (long) empty.endTime());
    }

    @Test
    public void fieldsKeepTheirBlockAndSignMagnitude() {
        SystemMemory system = new SystemMemory();
        system.setBlock(4, 0x11223344);
        // THILIM covers bits 16 to 23 of block 4: setting 0x1FF keeps only 0xFF and leaves the
        // other bytes of 0x11223344 alone.
        system.THILIM.set(0x1FF);
        assertEquals(0x11FF3344, system.getBlock(4));
        assertEquals(0xFF, system.THILIM.get());
        // TSMOFF is sign and magnitude with 0x40 as the sign bit: 0x41 reads as -1, and 0x40 alone
        // reads as 0.
        system.TSMOFF.set(0x41);
        assertEquals(-1, system.TSMOFF.getSigned());
        system.TSMOFF.set(0x40);
        assertEquals(0, system.TSMOFF.getSigned());
        // STIME spans a whole 32-bit word, so all ones come back unchanged and block 4 keeps its
        // value.
        system.STIME.set(0xFFFFFFFF);
        assertEquals(0xFFFFFFFF, system.STIME.get());
        assertEquals(0x11FF3344, system.getBlock(4));
    }

    @Test
    public void conversionsRoundTripWithinOneStepAndClamp() {
        SystemMemory system = new SystemMemory();
        system.setToDefault();
        // Tries codes 1, 98, 195 and so on up to 971. Each code may come back one lower after
        // converting to units and back.
        for (int code = 1; code < 1024; code += 97) {
            int celsius = system.celsiusToCode(system.codeToCelsius(code));
            int sensor = system.externalSensorToCode(system.codeToExternalSensor(code));
            assertTrue(code + " " + celsius, celsius == code || celsius == code - 1);
            assertTrue(code + " " + sensor, sensor == code || sensor == code - 1);
        }
        // Out-of-range inputs clamp to 0..1023.
        assertEquals(1023, system.celsiusToCode(1000));
        assertEquals(0, system.celsiusToCode(-1000));
        assertEquals(0, system.externalSensorToCode(-1));
    }

    @Test
    public void voltageScalesByBatteryTypeAndCutsOffAtTsmoff() {
        SystemMemory system = new SystemMemory();
        system.BTYPE.set(0);
        double low = system.codeToVoltage(600);
        system.BTYPE.set(1);
        // Changing BTYPE from 0 to 1 scales the voltage by 5.452 / 2.688.
        assertEquals(5.452 / 2.688, system.codeToVoltage(600) / low, 1e-9);
        // Codes up to TSMOFF 10 read as 0 V; code 11 is the first above it.
        system.TSMOFF.set(10);
        assertEquals(0, system.codeToVoltage(10), 0);
        assertTrue(system.codeToVoltage(11) > 0);
    }

    @Test
    public void securityStatusReadPutsStatusBeforeData() {
        // Marks block 3 as secured and sets its least significant byte. A plain read keeps no
        // status, while a read that asks for status returns it per block next to the data.
        tag.security[3] = 1;
        tag.user[12] = 0x44;
        AS39513 model = read();
        assertFalse(model.appMeasurementMemory.hasSecurityStatus());
        assertTrue(model.appMeasurementMemory.readAll(open(), true));
        assertEquals(1, model.appMeasurementMemory.getBlockSecurityStatus(3));
        assertEquals(0, model.appMeasurementMemory.getBlockSecurityStatus(2));
        assertEquals(0x44, model.appMeasurementMemory.getBlock(3));
    }

    @Test
    public void wholeReadFailingTwiceFallsBackToSixteenBlocks() {
        AS39513 model = read();
        NfcVHelper nfc = open();
        tag.requests.clear();
        // The first two requests fail, and the read then falls back to 16-block requests. That
        // makes 2 whole reads plus 4 chunks covering 64 blocks, and request 2 carries count byte
        // 15, which is blocks minus one.
        tag.failNext = 2;
        // Byte 255 is the top byte of block 63, so reading back 0x7E000000 shows the last chunk
        // arrived.
        tag.user[255] = 0x7E;
        assertTrue(model.appMeasurementMemory.readAll(nfc));
        assertEquals(0x7E000000, model.appMeasurementMemory.getBlock(63));
        // two whole reads, then four reads of 16 blocks
        assertEquals(6, tag.requests.size());
        assertEquals(15, tag.requests.get(2)[3]);
    }

    @Test
    public void passwordGoesOutLeastSignificantByteFirst() {
        // Stored as bytes 44 33 22 11, so 0x11223344 matches only when it is sent low byte first,
        // and the reversed int is refused.
        tag.passwords[3] = new byte[] {0x44, 0x33, 0x22, 0x11};
        AS39513 model = read();
        assertTrue(model.authenticate(open(), 3, 0x11223344));
        assertFalse(model.authenticate(open(), 3, 0x44332211));
    }

    @Test
    public void modelSurvivesParcel() {
        // 3 << 16 in block 1 gives the 4 application blocks checked on the copy, and the tag has
        // 64 blocks.
        tag.setSystemBlock(1, 3 << 16);
        tag.setSystemBlock(7, 0x12345678);
        tag.user[20] = 0x66;
        AS39513 model = read();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(model, 0);
        parcel.setDataPosition(0);
        AS39513 copy = parcel.readParcelable(AS39513.class.getClassLoader());
        assertArrayEquals(model.tagID, copy.tagID);
        assertArrayEquals(model.systemMemory.getData(), copy.systemMemory.getData());
        assertArrayEquals(model.appMeasurementMemory.getData(), copy.appMeasurementMemory.getData());
        assertEquals(4, copy.appMeasurementMemory.appBlocks());
        assertEquals(64, copy.appMeasurementMemory.numBlocks());
    }
}
