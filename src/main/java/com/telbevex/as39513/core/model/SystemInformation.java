/*
 * Parses the reply to the NFC-V Get System Information request into UID, DSFID, AFI, block count,
 * block size and chip revision, and carries them through a Parcel.
 */
package com.telbevex.as39513.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbevex.as39513.core.nfcv.NfcVHelper;

public class SystemInformation implements Parcelable
{
    public byte[] UID = new byte[8];
    public byte DSFID;
    public byte AFI;
    public int numBlocks;
    public int blockSize;                  // in bytes

    public byte chipRevision;

    public SystemInformation() {}

    /**
     * Must read in writeToParcel's order, with blockSize before numBlocks.
     */
    protected SystemInformation(Parcel in)
    {
        UID = in.createByteArray();
        DSFID = in.readByte();
        AFI = in.readByte();
        blockSize = in.readInt();
        numBlocks = in.readInt();
        chipRevision = in.readByte();
    }

    public void read(NfcVHelper nfcVHelper)
    {
        // All fields stay unchanged when the helper returns null; otherwise the reply must hold at
        // least 15 bytes.
        byte[] resp = nfcVHelper.getSystemInformation();
        if (resp != null)
        {
            System.arraycopy(resp, 2, UID, 0, 8);
            DSFID = resp[10];
            AFI = resp[11];
            // Block count and size are sent as value minus one: 0xFF gives 256 blocks, and low
            // five bits of 0x03 give 4-byte blocks.
            numBlocks = (resp[12] & 0xFF) + 1;
            blockSize = (resp[13] & 0x1F) + 1;
            chipRevision = resp[14];
        }
    }

    /**
     * Total bytes, e.g. 256 blocks of 4 bytes is 1024; zero until read has succeeded.
     */
    public int memorySize()
    {
        return blockSize*numBlocks;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByteArray(UID);
        dest.writeByte(DSFID);
        dest.writeByte(AFI);
        dest.writeInt(blockSize);
        dest.writeInt(numBlocks);
        dest.writeByte(chipRevision);
    }

    public static final Creator<SystemInformation> CREATOR = new Creator<SystemInformation>()
    {
        @Override
        public SystemInformation createFromParcel(Parcel in)
        {
            return new SystemInformation(in);
        }

        @Override
        public SystemInformation[] newArray(int size)
        {
            return new SystemInformation[size];
        }
    };
}
