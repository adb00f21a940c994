package com.telbevex.as39513.core.nfcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.telbevex.as39513.stub.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives NfcVHelper on a test tag of 256 blocks whose user memory starts as 0x55, and checks both
 * the results and the request bytes sent. It covers block reads and writes and the custom
 * system-block, password, lock and mode commands. It also covers Type 5 tag formatting with NDEF
 * TLVs, dropping the high data rate flag, and splitting multi-block reads to the transceive limit.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcVHelperTest {

    private final TagStandIn tag = new TagStandIn(new byte[] {1, 2, 3, 4, 5, 6, 0x36, (byte) 0xE0}, 256);

    {
        // A 0x55 fill lets tests tell written bytes from untouched ones.
        Arrays.fill(tag.user, (byte) 0x55);
    }

    private NfcVHelper open() {
        NfcVHelper nfc = new NfcVHelper();
        assertTrue(nfc.open(tag.tag()));
        return nfc;
    }

    @Test
    public void readsSingleAndSystemBlocks() {
        tag.user[8] = 0x78;
        tag.user[11] = 0x12;
        tag.setSystemBlock(3, 0xCAFE0001);
        NfcVHelper nfc = open();
        // Block 2 is bytes 8 to 11, least significant first: 0x78 at byte 8 and 0x12 at byte 11
        // give 0x12555578. System block 16 returns null.
        assertEquals(Integer.valueOf(0x12555578), nfc.readSingleBlock(2));
        assertEquals(Integer.valueOf(0xCAFE0001), nfc.customCmdReadSystemBlock(3));
        assertNull(nfc.customCmdReadSystemBlock(16));
    }

    @Test
    public void setPasswordIsThenAcceptedByAccess() {
        NfcVHelper nfc = open();
        byte[] key = {1, 2, 3, 4};
        // Access fails until the key is set as password 2, works only for that number, and a
        // 3-byte key is refused.
        assertFalse(nfc.customCmdSetAccess(2, key));
        assertTrue(nfc.customCmdSetPassword(2, key));
        assertTrue(nfc.customCmdSetAccess(2, key));
        assertFalse(nfc.customCmdSetAccess(3, key));
        assertFalse(nfc.customCmdSetPassword(2, new byte[3]));
    }

    @Test
    public void lockAllBlocksMakesWritesFail() {
        NfcVHelper nfc = open();
        // After lock all blocks, a write fails and the earlier value stays.
        assertTrue(nfc.writeSingleBlock(5, 0x01020304));
        assertTrue(nfc.customCmdLockAllBlocks());
        assertFalse(nfc.writeSingleBlock(5, 0));
        assertEquals(Integer.valueOf(0x01020304), nfc.readSingleBlock(5));
    }

    @Test
    public void formatWritesCapabilityContainerAndNdefTlv() {
        // The tag has 256 blocks of 4 bytes, so 1024 bytes fit and 2048 do not; the third
        // capability container byte is 1024 / 8 = 128.
        assertTrue(open().formatAsT5T(1024));
        assertArrayEquals(new byte[] {(byte) 0xE1, 0x40, (byte) 128, 0x09}, Arrays.copyOf(tag.user, 4));
        assertFalse(open().formatAsT5T(2048));

        // With a 3-byte record header, the TLV is size + 6 bytes long from byte 4, so it ends at
        // bytes 18 to 21. This tests each of the four offsets within a block.
        for (int size = 8; size < 12; size++) {
            NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_UNKNOWN, null, null, new byte[size]));
            assertTrue(open().formatAsT5T(1024, message.toByteArray()));
            assertTlv(message);
        }
        // A 600-byte message is over 255 bytes, so it needs the three-byte length form.
        NdefMessage large = new NdefMessage(new NdefRecord(NdefRecord.TNF_UNKNOWN, null, null, new byte[600]));
        assertTrue(open().formatAsT5T(1024, large.toByteArray()));
        assertTlv(large);

        // Text records hold a status byte of 2 for the length of en, then the language code, then
        // the text.
        assertTrue(open().formatAsT5T(1024, "Hi"));
        assertTlv(new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, new byte[] {2, 'e', 'n', 'H', 'i'})));
        assertTrue(open().formatAsT5T(1024, Uri.parse("https://example.com/")));
        assertTlv(new NdefMessage(NdefRecord.createUri("https://example.com/")));

        assertFalse(open().formatAsT5T(1024, new byte[] {1, 2, 3}));
    }

    /** The TLV stands from block 1 on, and the bytes after it in its last block are kept. */
    private void assertTlv(NdefMessage message) {
        byte[] ndef = message.toByteArray();
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(0x03);
        // Long lengths are written as 0xFF and then the high byte. write keeps only the low 8 bits
        // of an int, so the next write gives the single length byte or the low byte.
        if (ndef.length > 255) {
            tlv.write(0xFF);
            tlv.write(ndef.length >> 8);
        }
        tlv.write(ndef.length);
        tlv.write(ndef, 0, ndef.length);
        tlv.write(0xFE);
        byte[] expected = tlv.toByteArray();
        assertArrayEquals(expected, Arrays.copyOfRange(tag.user, 4, 4 + expected.length));
        // The bytes after the TLV up to the block boundary must still be 0x55, so writing the last
        // partial block kept them.
        for (int i = 4 + expected.length; i % 4 != 0; i++) {
            assertEquals(0x55, tag.user[i]);
        }
        // Refilling puts the next format in this test on the same starting bytes.
        Arrays.fill(tag.user, 4, tag.user.length, (byte) 0x55);
    }

    @Test
    public void highDataRateFlagIsDroppedWhenFirstRequestIsRefused() {
        open().readSingleBlock(2);
        // Flags 0x02 with read single block command 0x20; after one refused request the helper
        // resends with flags 0x00.
        assertArrayEquals(new byte[] {0x02, 0x20, 0x02}, last());
        tag.failNext = 1;
        open().readSingleBlock(2);
        assertArrayEquals(new byte[] {0x00, 0x20, 0x02}, last());
    }

    @Test
    public void customCommandsCarryManufacturerByte() {
        NfcVHelper nfc = open();
        nfc.customCmdReadSystemBlock(3);
        // Custom command 0xA2 carries manufacturer byte 0x36, the same byte as at index 6 of the
        // tag id.
        assertArrayEquals(new byte[] {0x02, (byte) 0xA2, 0x36, 0x03}, last());
        nfc.customCmdSetMode(2);
        assertArrayEquals(new byte[] {0x02, (byte) 0xA8, 0x36, 0x02}, last());
        // On this tag, set mode 2 sets bit 15 of system block 15.
        assertEquals(1 << 15, tag.systemBlock(15) & (1 << 15));
    }

    @Test
    public void readMultipleBlocksIsSplitToFitTransceiveLength() {
        tag.maxTransceiveLength = 64;
        NfcVHelper nfc = open();
        tag.requests.clear();
        assertArrayEquals(Arrays.copyOf(tag.user, 160), nfc.readMultipleBlocks(0, 40, false));
        // 61 bytes a reply: 15 blocks of 4 bytes, or 12 blocks of 5 with the security status
        assertEquals(Arrays.asList(14, 14, 9), counts());
        tag.requests.clear();
        tag.security[13] = 1;
        byte[] secured = nfc.readMultipleBlocks(0, 20, true);
        assertEquals(Arrays.asList(11, 7), counts());
        assertEquals(1, secured[13 * 5]);
        assertEquals(0x55, secured[13 * 5 + 1]);
    }

    @Test
    public void readMultipleBlocksFailsWithAChunkAndOutOfRange() {
        tag.maxTransceiveLength = 64;
        NfcVHelper nfc = open();
        tag.requests.clear();
        // Blocks 250 to 259 run past block 255, and 256 and -1 are out of range; none of these
        // sends a request.
        assertNull(nfc.readMultipleBlocks(250, 10, false));
        assertNull(nfc.readSingleBlock(256));
        assertNull(nfc.readSingleBlock(-1));
        assertEquals(0, tag.requests.size());
        // On the 20-block tag, the first 15-block chunk succeeds but the rest is out of range, so
        // the whole read returns null rather than partial data.
        assertNull(small().readMultipleBlocks(0, 30, false));
    }

    /** A helper on a tag of 20 blocks, reading 15 blocks a request. */
    private NfcVHelper small() {
        TagStandIn small = new TagStandIn(tag.id, 20);
        small.maxTransceiveLength = 64;
        NfcVHelper nfc = new NfcVHelper();
        assertTrue(nfc.open(small.tag()));
        return nfc;
    }

    @Test
    public void isoErrorsCarryCodeAndMessage() {
        Response response = Response.isoError((byte) 0xA0);
        assertTrue(response.isError());
        assertEquals(Response.RESP_ERR.ISOERR, response.err_code);
        assertEquals("Incorrect password", response.iso15693_err_msg);
        // Unknown codes are shown in hex, so 0x55 reads as 55.
        assertEquals("Unkown ISO15693 error: 55", Response.isoError((byte) 0x55).iso15693_err_msg);
        assertFalse(response.hasLength(0));
    }

    private byte[] last() {
        return tag.requests.get(tag.requests.size() - 1);
    }

    /** The count bytes (blocks minus one) of the Read Multiple Blocks requests sent. */
    private List<Integer> counts() {
        List<Integer> counts = new ArrayList<>();
        for (byte[] request : tag.requests) {
            // Byte 3 is the count, after the flags, the command and the first block number.
            counts.add((int) request[3]);
        }
        return counts;
    }
}
