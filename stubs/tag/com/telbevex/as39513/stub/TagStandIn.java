/*
 * Stand-in for an AS39513 tag held to the phone, and for the phone's NFC service that carries the
 * requests to it. It is handed to the app inside a real android.nfc.Tag, so NfcV runs unchanged,
 * and answers each ISO 15693 request from its own memory: user blocks with a security status
 * byte each, 16 system blocks, a password per level and the readings its creator sets.
 */
package com.telbevex.as39513.stub;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagStandIn extends INfcTag.Stub {
    private static final byte MANUFACTURER = 0x36;
    private static final int SYSTEM_BLOCKS = 16;

    public final byte[] id;
    public final byte[] user;
    public final byte[] security;
    public final byte[] system = new byte[SYSTEM_BLOCKS * 4];
    public final byte[][] passwords = new byte[4][4];
    /** Measurement code per channel (1 battery, 2 external sensor); a missing one fails. */
    public final Map<Integer, Integer> readings = new HashMap<>();
    /** Every request received, as sent. */
    public final List<byte[]> requests = new ArrayList<>();
    public byte icRevision = 0x21;
    public int maxTransceiveLength = 253;
    /** The next this many requests are answered with an error. */
    public int failNext;

    public TagStandIn(byte[] id, int userBlocks) {
        this.id = id;
        user = new byte[userBlocks * 4];
        security = new byte[userBlocks];
    }

    /** The tag as the phone hands it to an app: a fresh Tag for each contact. */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", system[4]);
        Tag tag = new Tag(id, new int[] {TagTechnology.NFC_V}, new Bundle[] {extras}, 1, 1L, this);
        // Robolectric's NfcV.connect only flags the technology object, while transceive checks the
        // Tag, so the Tag comes already connected to NfcV
        tag.setConnectedTechnology(TagTechnology.NFC_V);
        return tag;
    }

    /** The intent that the phone sends when the tag comes near. */
    public Intent discovered() {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag());
    }

    public int userBlock(int block) {
        return word(user, block);
    }

    public int systemBlock(int block) {
        return word(system, block);
    }

    public void setSystemBlock(int block, int value) {
        for (int i = 0; i < 4; i++) {
            system[block * 4 + i] = (byte) (value >> (8 * i));
        }
    }

    private static int word(byte[] memory, int block) {
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (memory[block * 4 + i] & 0xFF);
        }
        return value;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] request, boolean raw) {
        requests.add(request.clone());
        if (failNext > 0) {
            failNext--;
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[] {0x01, 0x0F});
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(request));
    }

    private byte[] answer(byte[] request) {
        boolean option = (request[0] & 0x40) != 0;
        int command = request[1] & 0xFF;
        // Addressed requests are not parsed here: block numbers are read right after the command
        // or manufacturer code, where an ISO 15693 tag expects the 8-byte UID when flag 0x20 is
        // set.
        int p = 2;
        if (command >= 0xA0) {
            if (request.length < 3 || request[2] != MANUFACTURER) {
                return error(0x02);
            }
            p = 3;
        }
        int userBlocks = security.length;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0);
        switch (command) {
            case 0x2B: // Get System Information
                reply.write(0x0F);
                reply.write(id, 0, 8);
                reply.write(system[4]);
                reply.write(system[5]);
                reply.write(userBlocks - 1);
                reply.write(3);
                reply.write(icRevision);
                break;
            case 0x20: // Read Single Block
            case 0x23: { // Read Multiple Blocks
                int first = request[p] & 0xFF;
                int count = command == 0x20 ? 1 : (request[p + 1] & 0xFF) + 1;
                if (first + count > userBlocks) {
                    return error(0x10);
                }
                for (int block = first; block < first + count; block++) {
                    if (option) {
                        reply.write(security[block]);
                    }
                    reply.write(user, block * 4, 4);
                }
                break;
            }
            case 0x21: { // Write Single Block
                int block = request[p] & 0xFF;
                if (block >= userBlocks) {
                    return error(0x10);
                }
                if (security[block] != 0) {
                    return error(0x12);
                }
                System.arraycopy(request, p + 1, user, block * 4, 4);
                break;
            }
            case 0xA2: // Read System Block
            case 0xA4: { // Read Multiple System Blocks
                int first = request[p] & 0xFF;
                int count = command == 0xA2 ? 1 : (request[p + 1] & 0xFF) + 1;
                if (first + count > SYSTEM_BLOCKS) {
                    return error(0x10);
                }
                reply.write(system, first * 4, count * 4);
                break;
            }
            case 0xA3: { // Write System Block
                int block = request[p] & 0xFF;
                if (block >= SYSTEM_BLOCKS) {
                    return error(0x10);
                }
                System.arraycopy(request, p + 1, system, block * 4, 4);
                break;
            }
            case 0xA0: // Set Access
                if (!Arrays.equals(passwords[request[p] & 3], Arrays.copyOfRange(request, p + 1, p + 5))) {
                    return error(0xA0);
                }
                break;
            case 0xA1: // Set Password
                passwords[request[p] & 3] = Arrays.copyOfRange(request, p + 1, p + 5);
                break;
            case 0xA8: { // Set Mode: ACTIVE is bit 15 of system block 15
                int block15 = systemBlock(15) & ~(1 << 15);
                setSystemBlock(15, request[p] == 2 ? block15 | (1 << 15) : block15);
                break;
            }
            case 0xA9: { // Do Measurement
                Integer code = readings.get(request[p] & 0xFF);
                if (code == null) {
                    return error(0xA3);
                }
                reply.write(code >> 8);
                reply.write(code);
                break;
            }
            case 0xA6: // Lock All Blocks
                Arrays.fill(security, (byte) 1);
                break;
            default:
                return error(0x01);
        }
        return reply.toByteArray();
    }

    private static byte[] error(int code) {
        return new byte[] {0x01, (byte) code};
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public int connect(int handle, int technology) {
        return 0;
    }

    @Override
    public int reconnect(int handle) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return maxTransceiveLength;
    }

    // The app uses none of the calls below

    @Override
    public int[] getTechList(int handle) {
        return new int[] {TagTechnology.NFC_V};
    }

    @Override
    public boolean isNdef(int handle) {
        return false;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int handle) {
        return tag();
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public boolean canMakeReadOnly(int type) {
        return false;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }
}
