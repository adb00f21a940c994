package com.telbevex.as39513.core.nfcv;

import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

import com.telbevex.as39513.core.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Helper class for NfcV based AS39513 devices.
 */
@SuppressWarnings("unused")
public class NfcVHelper
{
    /**
     * Command codes are sent as the second byte of every request, after the flags byte built by
     * encodeCommand.
     */
    static final byte INVENTORY_CC                      = 0x01;
    static final byte STAY_QUIET_CC                     = 0x02;
    static final byte READ_SINGLE_BLOCK_CC              = 0x20;
    static final byte WRITE_SINGLE_BLOCK_CC             = 0x21;
    static final byte LOCK_BLOCK_CC                     = 0x22;
    static final byte READ_MULTIPLE_BLOCKS_CC           = 0x23;
    static final byte WRITE_MULTIPLE_BLOCKS_CC          = 0x24;   // Not implemented
    static final byte SELECT_CC                         = 0x25;   // Not implemented
    static final byte RESET_TO_READY_CC                 = 0x26;   // Not implemented
    static final byte WRITE_AFI_CC                      = 0x27;   // Not implemented
    static final byte LOCK_AFI_CC                       = 0x28;   // Not implemented
    static final byte WRITE_DSFID_CC                    = 0x29;   // Not implemented
    static final byte LOCK_DSFID_CC                     = 0x2A;   // Not implemented
    static final byte GET_SYSTEM_INFORMATION_CC         = 0x2B;
    static final byte GET_MULTIPLE_BLOCK_SECURITY_STATUS_CC
            = 0x2C;

    // AS39513 Custom commands
    static final byte CUSTOM_CMD_GET_LOG_STATUS         = (byte) 0xAA;
    /**
     * Custom codes have bit 7 set, so as signed bytes they are negative; encodeCommand relies on
     * that sign to append the manufacturer code.
     */
    static final byte CUSTOM_CMD_DO_MEASUREMENT         = (byte) 0xA9;
    static final byte CUSTOM_CMD_SET_MODE               = (byte) 0xA8;
    static final byte CUSTOM_CMD_LOCK_ALL_BLOCKS        = (byte) 0xA6;
    static final byte CUSTOM_CMD_READ_MULTIPLE_SYSTEM_BLOCKS
            = (byte) 0xA4;
    static final byte CUSTOM_CMD_READ_SYSTEM_BLOCK      = (byte) 0xA2;
    static final byte CUSTOM_CMD_WRITE_SYSTEM_BLOCK     = (byte) 0xA3;
    static final byte CUSTOM_CMD_SET_PASSWORD           = (byte) 0xA1;
    static final byte CUSTOM_CMD_SET_ACCESS             = (byte) 0xA0;
        
    private NfcV nfcV = null;
    private boolean highDataRate = true;
    /**
     * Default until checkTag reads the real limit from the connected tag; readMultipleBlocks sizes
     * its chunks from this value.
     */
    private int maxTransceiveLength = 64;

    /**
     * Connects to a NfcV tag.
     *
     * @param tag Tag to connect.
     * @return True if connection successful.
     */
    public boolean open(Tag tag) {

        boolean retcode = false;

        // A fresh NfcV object replaces any earlier one, so a helper serves one tag at a time.
        nfcV = NfcV.get(tag);

        if (nfcV != null) {
            try {
                nfcV.connect();
                // Runs after connect because transceive refuses to send unless the tag reports
                // itself connected.
                checkTag();
                retcode = true;
            } catch (IOException e) {
            }
        }
        return retcode;
    }

    /**
     * Closes the NfcV connection.
     */
    public void close() {

        if (nfcV != null && nfcV.isConnected()) {
            try {
                nfcV.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Checks the capabilities of a connected tag.
     * <p>
     * Executes the "Get System Information" command and selects the high or
     * low data rate.
     */
    private void checkTag() {
        // Sent with the high data rate flag still set; any error reply is taken to mean the tag
        // needs the low rate, and every later command is encoded without that flag.
        Response response = transceive(GET_SYSTEM_INFORMATION_CC);
        if (response.err_flag) {
            Log.d(Constants.LOGTAG,
                    "Using LOW data rate for this tag");
            highDataRate = false;
        } else {
            Log.d(Constants.LOGTAG,
                    "Using HIGH data rate for this tag");
        }

        // Read after the probe so that it comes from the connected tag rather than the default of
        // 64.
        maxTransceiveLength = nfcV.getMaxTransceiveLength();
        Log.d(Constants.LOGTAG, String.format(Locale.US,
                "Maximum transceive length: %d bytes",
                maxTransceiveLength));
    }

    /**
     * Reads a single block from a NfcV tag. 
     * <p>
     * A single block is 32-bit wide.
     *
     * @param block_address Address of the block to read.
     * @return Block data.
     */
    public Integer readSingleBlock(int block_address) {

        Integer data = null;

        // Check the address range
        if (block_address<0 || block_address>255) {
            return data;
        }

        byte[] params = {
                (byte) (block_address & 0xff),
        };
        // Reply layout: one flags byte, then the four block bytes, least significant first.
        Response resp = transceive( READ_SINGLE_BLOCK_CC,
                params);
        if (resp.isSuccess() && resp.hasLength(5)) {
            // Bytes are reassembled little endian; for a reply 00 78 56 34 12 the result is
            // 0x12345678.
            data =  resp.bytes[1] & 0xFF |
                    (resp.bytes[2] << 8) & 0xFF00 |
                    (resp.bytes[3] << 16) & 0xFF0000 |
                    (resp.bytes[4] << 24) & 0xFF000000;
        }
        return data;
    }

    /**
     * Reads multiple blocks from a NfcV tag.
     * <p>
     * Number of blocks to read and size of each block are parameterizable.
     *
     * @param block_address Address of first block to read.
     * @param nr_blocks Number of blocks to read.
     * @param get_block_security True to also read the block security status.
     * @return Block data.
     */
    public byte[] readMultipleBlocks( int block_address,
                                      int nr_blocks,
                                      boolean get_block_security) {

        byte[] retcode = null;

        //
        //  Check the address range
        //
        if (block_address<0 || block_address>255
                || nr_blocks<0 || nr_blocks+block_address>256) {
            return retcode;
        }

        int block_size = get_block_security?5:4;
        int retsize = nr_blocks * block_size;
        // Each reply spends one byte on flags, and three more bytes are held back from the
        // transceive limit. With 64 bytes and 4-byte blocks, 61/4 gives 15 blocks per request;
        // with security status it is 61/5, or 12.
        int max_blocks = ((maxTransceiveLength - 3)/block_size);

        ByteBuffer buffer = ByteBuffer.allocate(retsize);

        // Large reads are split into chunks that each fit in one reply, and the chunks are put one
        // after another into the buffer.
        for (int index=0; index < nr_blocks; index+=max_blocks) {
            int read_blocks = Math.min((nr_blocks-index), max_blocks);
            // The count byte is one less than the number of blocks, so 0 requests one block.
            byte[] params = {
                    (byte) ((block_address + index) & 0xff),
                    (byte) ((read_blocks-1) & 0xff)
            };
            Response resp = transceive(READ_MULTIPLE_BLOCKS_CC,
                    params, get_block_security);
            // A short or failed chunk ends the whole read with null; no partial data is returned.
            if (resp.isError() || !resp.hasLength(1 + read_blocks * block_size))
                return retcode;
            buffer.put(resp.bytes, 1, read_blocks*block_size);
        }

        // An empty buffer also passes this check, so a request for zero blocks returns an empty
        // array.
        if (buffer.remaining() == 0)
            retcode = buffer.array();

        return retcode;
    }

    /**
     * Writes a single block of a NfcV tag. 
     * <p>
     * A single block is 32-bit wide.
     *
     * @param block_address Address of the block to write.
     * @param data Data to write to block.
     * @return True if write successful.
     */
    public boolean writeSingleBlock(int block_address, int data) {

        // The address is masked to one byte without a range check; the data goes out least
        // significant byte first.
        byte[] params = {
                (byte) (block_address & 0xff),
                (byte) (data & 0xff),
                (byte) ((data >> 8) & 0xff),
                (byte) ((data >> 16) & 0xff),
                (byte) ((data >> 24) & 0xff)
        };
        Response resp = transceive( WRITE_SINGLE_BLOCK_CC,
                params);
        return resp.isSuccess();
    }

    /**
     * Reads a system block of a AS39513 NfcV tag. 
     * <p>
     * A block is 32-bit wide.
     *
     * @param block_address Address of the block to read.
     * @return Block data.
     */
    public Integer customCmdReadSystemBlock(int block_address) {

        byte[] params = {
                (byte) (block_address & 0xff),
        };
        Response resp = transceive( CUSTOM_CMD_READ_SYSTEM_BLOCK,
                params);
        // Unlike readSingleBlock, this does not check the reply length before reading bytes 1 to
        // 4.
        Integer data = 0;
        if (resp.isSuccess()) {
            data =  (resp.bytes[1] & 0xFF) |
                    (resp.bytes[2] << 8) & 0xFF00 |
                    (resp.bytes[3] << 16) & 0xFF0000 |
                    (resp.bytes[4] << 24) & 0xFF000000;
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Reads multiple system blocks of a AS39513 NfcV tag. 
     * <p>
     * Number of blocks to read is parameterizable.
     *
     * @param address Address of first block to read.
     * @param num Number of blocks to read.
     * @return Block data.
     */
    public byte[] customCmdReadMultipleSystemBlocks( int address,
                                                     int num) {

        // The count byte is one less than the number of blocks, as with the standard
        // multiple-block read.
        byte[] params = {
                (byte) (address & 0xff),
                (byte) ((num-1) & 0xff)
        };
        Response resp = transceive(
                CUSTOM_CMD_READ_MULTIPLE_SYSTEM_BLOCKS, params);
        byte[] retdata = null;
        // The reply must hold exactly one flags byte plus four bytes per block; any other length
        // gives null.
        if (resp.isSuccess() && resp.hasLength(1 + num * 4)) {
            retdata = new byte[num * 4];
            System.arraycopy(resp.bytes, 1,
                    retdata, 0,num * 4);
        }
        return retdata;
    }

    /**
     * Writes a single system block of a AS39513 NfcV tag. 
     * <p>
     * A block is 32-bit wide.
     *
     * @param block_address Address of the block to write.
     * @param data Data to write to the system block.
     * @return True if write successful.
     */
    public boolean customCmdWriteSystemBlock(int block_address, int data) {

        byte[] params = {
                (byte) (block_address & 0xff),
                (byte) (data & 0xff),
                (byte) ((data >> 8) & 0xff),
                (byte) ((data >> 16) & 0xff),
                (byte) ((data >> 24) & 0xff)
        };
        Response resp = transceive( CUSTOM_CMD_WRITE_SYSTEM_BLOCK,
                params);
        return resp.isSuccess();
    }

    /**
     * Get the system information of a NfcV tag. 
     *
     * @return System information.
     */
    public byte[] getSystemInformation() {
        Response resp = transceive(GET_SYSTEM_INFORMATION_CC);
        // Only a reply of exactly 15 bytes counts as valid; it is returned whole, flags byte
        // included.
        return resp.isSuccess() && resp.hasLength(15)?resp.bytes:null;
    }

    /**
     * Sends a password to gain access at the given password level.
     *
     * @param key_id Password level.
     * @param key Password, the first four bytes are used.
     * @return True if access was granted.
     */
    public boolean customCmdSetAccess(int key_id, byte[] key) {

        boolean retcode = false;
        // Shorter keys are rejected before anything is sent; bytes after the fourth are ignored.
        if (key.length<4)
            return retcode;

        // The level is cut to one byte, followed by four bytes of key.
        byte[] params = { (byte)key_id, 0, 0, 0, 0 };
        System.arraycopy(key, 0, params, 1, 4);

        Response resp = transceive( CUSTOM_CMD_SET_ACCESS, params);
        retcode = resp.isSuccess();
        return retcode;
    }

    /**
     * Sets the password for a password level.
     *
     * @param key_id Password level.
     * @param key Password, the first four bytes are used.
     * @return True if set password was successful.
     */
    public boolean customCmdSetPassword(int key_id, byte[] key) {

        boolean retcode = false;
        if (key.length<4)
            return retcode;

        byte[] params = { (byte)key_id, 0, 0, 0, 0 };
        System.arraycopy(key, 0, params, 1, 4);

        Response resp = transceive( CUSTOM_CMD_SET_PASSWORD, params);
        retcode = resp.isSuccess();
        return retcode;
    }

    /**
     * Starts a single measurement on a NfcV tag. 
     *
     * @param param Custom command parameter.
     * @return Measured value.
     */
    public Short customCmdDoMeasurement(int param) {

        byte[] params = {
                (byte) (param & 0xff)   // set measurement to perform
        };
        Response resp = transceive( CUSTOM_CMD_DO_MEASUREMENT, params);
        if (resp.isSuccess() && resp.hasLength(3)) {
            // The measured value comes back big endian, the reverse of block data. A reply of 00
            // 01 2C gives 0x012C, which is 300.
            int data =  (resp.bytes[1] << 8) & 0xFF00 |
                    resp.bytes[2] & 0xFF;
            return Short.valueOf((short) data);
        }

        return null;
    }

    /**
     * Returns the battery voltage measured by a NfcV tag.
     *
     * @return Value of the battery voltage measured.
     */
    public Short readBattery() {
        return customCmdDoMeasurement(Constants.MEASUREMENT_BATTERY);
    }

    /**
     * Returns the value of a external sensor measured by a NfcV tag.
     *
     * @return Value of the external sensor measured.
     */
    public Short readExternalSensor() {
        return customCmdDoMeasurement(Constants.MEASUREMENT_SENSOR);
    }

    /**
     * Locks the User data area of a NfcV tag (permanently!). 
     * <p>
     * After this command only reading is possible.
     *
     * @return True if lock was successful.
     */
    public boolean customCmdLockAllBlocks() {
        Response resp = transceive( CUSTOM_CMD_LOCK_ALL_BLOCKS,
                new byte[0]);
        return resp.isSuccess();
    }

    /**
     * Initializes the data logger with a user defined time stamp.
     * <p>
     * Writes the time stamp to system block 0.
     *
     * @param t Time stamp.
     * @return True if write was successful.
     */
    public boolean setStartTime(int t) {
        return customCmdWriteSystemBlock(0, t);
    }

    /**
     * Changes the mode of operation on a NfcV tag. 
     *
     * @param mode Mode to set.
     * @return True if write successful.
     */
    public boolean customCmdSetMode(int mode) {

        byte[] params = { (byte) mode };
        Response resp = transceive( CUSTOM_CMD_SET_MODE, params);
        return resp.isSuccess();
    }

    /**
     * Writes the capability container to the tag.
     *
     * @param ndef_mem_size Size of the NDEF memory.
     * @return True if write was successful.
     */
    protected boolean writeCC(int ndef_mem_size) {

        boolean retcode = false;

        // The memory size is given in units of 8 bytes, so it must stay below 2048 for the result
        // to fit in one byte; a larger or negative size sends nothing and returns false.
        int mlen = ndef_mem_size/8;

        if (mlen >= 0 && mlen <=255) {
            // Written to block 0: the address byte, then the four capability container bytes. The
            // NDEF TLV then starts at block 1.
            byte[] params = {(byte) 0x00,
                    (byte) 0xE1,
                    (byte) 0x40,
                    (byte) mlen,
                    (byte) 0x09            // T5T Tags support multiple commands
            };
            Response resp = transceive(WRITE_SINGLE_BLOCK_CC, params);
            retcode = resp.isSuccess();
        }
        return retcode;
    }

    /**
     * Writes the NDEF message to the NfcV tag. 
     *
     * @param ndef_msg NDEF message to write.
     * @return True if write was successful.
     */
    protected boolean writeNdefMsg(NdefMessage ndef_msg) {

        boolean retcode = true;
        byte[] params;
        byte[] buffer = ndef_msg.toByteArray();
        byte[] tlv;

        // Short or long TLV length format
        if (buffer.length <= 255) {
            // Short form: type byte, one length byte, the message, and the 0xFE terminator.
            tlv = new byte[buffer.length + 1/*NDEF*/ + 1/*Length*/ + 1/*0xFE*/];
            tlv[0] = (byte) 0x03;
            tlv[1] = (byte) buffer.length;
            System.arraycopy(buffer, 0, tlv, 2, buffer.length);
        } else {
            // Long form for messages over 255 bytes: 0xFF marks a two-byte length, which is
            // written big endian.
            tlv = new byte[buffer.length + 1/*NDEF*/ + 3/*Length*/ + 1/*0xFE*/];
            tlv[0] = (byte) 0x03;
            tlv[1] = (byte) 0xFF;
            tlv[2] = (byte) ((buffer.length & 0xFF00)>>8);
            tlv[3] = (byte) (buffer.length & 0xFF);
            System.arraycopy(buffer, 0, tlv, 4, buffer.length);
        }
        tlv[tlv.length-1] = (byte) 0xFE;

        // Write the data a block at a time
        int len = tlv.length;
        int nfull_blocks = len / 4;
        // TLV bytes left over for a last, partly filled block
        int nresidual_bytes = len % 4;

        int index = 0;
        params = new byte[5];
        // Writing starts at block 1, after the capability container.
        for (int n = 1; n<nfull_blocks+1; n++)
        {
            params[0] = (byte) n;
            System.arraycopy(tlv, index, params, 1, 4);
            Response resp = transceive( WRITE_SINGLE_BLOCK_CC,
                    params);
            // A success needs exactly a one-byte reply; any failed write clears retcode, but the
            // remaining blocks are still written.
            retcode &= resp.isSuccess() && resp.bytes.length == 1;
            index += 4;
        }

        // Handle partially filled blocks
        if (nresidual_bytes > 0) {
            // Read the block first and then write back the merged block
            // back to the device
            params[0] = (byte) (nfull_blocks+1);
            // The leftover TLV bytes go at the front of the block, and the rest of the block is
            // filled from its current contents.
            System.arraycopy(tlv, index, params, 1, nresidual_bytes);
            Response resp = transceive( READ_SINGLE_BLOCK_CC,
                    new byte[] {(byte) (nfull_blocks+1)});
            retcode &= resp.isSuccess()	&& resp.bytes.length == 5;
            System.arraycopy(resp.bytes, 1 + nresidual_bytes, params,
                    1 + nresidual_bytes, 4-nresidual_bytes);
            resp = transceive( WRITE_SINGLE_BLOCK_CC, params);
            retcode &= resp.isSuccess() && resp.bytes.length == 1;
        }
        return retcode;
    }

    /**
     * Formats a NfcV tag to be NDEF Type 5 Tag compatible.
     *
     * @param ndef_mem_size Available memory for NDEF data.
     * @return True if format was successful.
     */
    public boolean formatAsT5T(int ndef_mem_size) {
        return writeCC(ndef_mem_size);
    }

    /**
     * Writes a NDEF Text record to the tag.
     *
     * @param ndef_mem_size Available memory for NDEF data.
     * @param text String to write.
     * @return True if write was successful.
     */
    public boolean formatAsT5T(int ndef_mem_size, String text) {
        boolean retcode = writeCC(ndef_mem_size);
        if (retcode) {
            // Uses the platform default charset. The status byte 0x02 gives a two-byte language
            // code, which follows it.
            byte[] text_bytes = text.getBytes();
            byte[] text_payload = new byte[text_bytes.length+3];
            text_payload[0] = 0x02; // Status Byte
            text_payload[1] = (byte) 0x65;
            text_payload[2] = (byte) 0x6e;
            System.arraycopy(text_bytes, 0, text_payload, 3, text_bytes.length);

            NdefRecord[] ndef_rec = {new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                    NdefRecord.RTD_TEXT, null, text_payload)};
            NdefMessage ndef_msg = new NdefMessage(ndef_rec);
            retcode = writeNdefMsg(ndef_msg);
        }
        return retcode;
    }

    /**
     * Writes a NDEF Message to the tag.
     *
     * @param ndef_mem_size Available memory for NDEF data.
     * @param raw_message NDEF message to write.
     * @return True if write was successful.
     */
    public boolean formatAsT5T(int ndef_mem_size, byte[] raw_message) {
        boolean retcode = writeCC(ndef_mem_size);
        if (retcode) {
            NdefMessage ndef_msg;
            try {
                // Raw bytes that do not parse as NDEF return false after the capability container
                // has already been written.
                ndef_msg = new NdefMessage(raw_message);
                retcode = writeNdefMsg(ndef_msg);
            } catch (FormatException e) {
                retcode = false;
            }
        }
        return retcode;
    }

    /**
     * Writes an NDEF URI record to the tag.
     *
     * @param ndef_mem_size Available memory for NDEF data.
     * @param uri URI to write.
     * @return True if write was successful.
     */
    public boolean formatAsT5T(int ndef_mem_size, Uri uri) {
        boolean retcode = writeCC(ndef_mem_size);
        if (retcode) {
            NdefRecord[] ndef_rec = {NdefRecord.createUri(uri)};
            NdefMessage ndef_msg = new NdefMessage(ndef_rec);
            retcode = writeNdefMsg(ndef_msg);
        }
        return retcode;
    }

    /**
     * Helper function to construct a NfcV command sequence.
     *
     * @param cmd_code "Command code"
     * @param params   Parameter for the command code.
     * @param use_option_flag True to set "Option flag".
     * @return Byte array with NfcV command.
     */
    private byte[] encodeCommand(byte cmd_code,
                                 byte[] params,
                                 boolean use_option_flag) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Flags byte: 0x02 selects the high data rate, and 0x40 is the option flag used to ask for
        // block security status.
        byte flags = 0;
        if(highDataRate) {
            flags |= 0x02;      // Data rate flag
        }
        if(use_option_flag) {
            flags |= 0x40;      // Option flag
        }
        os.write(flags);
        os.write(cmd_code);
        // Commands with bit 7 set are negative as signed bytes.
        if (cmd_code < 0) {
            // Custom commands (bit 7 set) are followed by the
            // IC manufacturer code.
            os.write(0x36);
        }
        if (params != null) {
            os.write(params, 0, params.length);
        }

        return os.toByteArray();
    }

    private Response transceive(byte cmd_code) {
        return transceive(cmd_code, null, false);
    }

    private Response transceive( byte cmd_code,
                                 byte[] params) {
        return transceive(cmd_code, params, false);
    }

    private Response transceive( byte cmd_code,
                                 byte[] params,
                                 boolean options) {
        Response response;
        if (nfcV != null && nfcV.isConnected()) {
            byte[] command = encodeCommand(cmd_code, params, options);
            try {
                long timestamp = System.currentTimeMillis();
                byte[] respdata = nfcV.transceive(command);
                long exectime = System.currentTimeMillis();
                // The first byte of a reply is the flags byte. Zero means success, and the whole
                // array, that byte included, becomes Response.bytes.
                if (respdata != null && respdata.length >= 1) {
                    boolean err_flag = (respdata[0] != 0x00);
                    if (!err_flag) {
                        Log.v(Constants.LOGTAG,
                                String.format(Locale.US,
                                        "[Command %2X] OK (%dms)",
                                        cmd_code, exectime - timestamp));
                        response = Response.ok(respdata);
                    } else if (respdata.length >= 2) {
                        Log.e(Constants.LOGTAG,
                                String.format(Locale.US, "[Command %2X] ISO Error 0x%2X",
                                        cmd_code, respdata[1]));
                        response = Response.isoError(respdata[1]);
                    } else {
                        Log.e(Constants.LOGTAG,
                                String.format(Locale.US, "[Command %2X] Wrong response size", cmd_code));
                        response = Response.wrongFormat();
                    }
                } else {
                    Log.e(Constants.LOGTAG,
                            String.format(Locale.US, "[Command %2X] Wrong response size", cmd_code));
                    response = Response.wrongFormat();
                }
            } catch (IOException e) {
                Log.e(Constants.LOGTAG,
                        String.format(Locale.US, "[Command %2X] Timeout", cmd_code));
                response = Response.timeOut();
            }
        }
        else {
            Log.e(Constants.LOGTAG,
                    String.format(Locale.US, "[Command %d] Device not connected", cmd_code));
            response = Response.notConnected();
        }

        return response;
    }
}
