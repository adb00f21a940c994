/*
 * Holds what has been read from one AS39513 tag: its ID, the system information, the system memory
 * registers and the measurement memory. readAll fills the model through an NfcVHelper and sizes
 * the measurement memory from the block count and the APPBLKS register. authenticate sends a
 * 32-bit password for a chosen level, and the tag ID and both memory objects travel through a
 * Parcel.
 */
package com.telbevex.as39513.core.model;

import android.nfc.Tag;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbevex.as39513.core.model.memory.AppMeasurementMemory;
import com.telbevex.as39513.core.model.memory.SystemMemory;
import com.telbevex.as39513.core.nfcv.NfcVHelper;

/**
 * Representation of an AS39513 model
 */
public class AS39513 implements Parcelable
{
    public byte[] tagID = new byte[8];
    public SystemInformation systemInformation = new SystemInformation();
    public SystemMemory systemMemory = new SystemMemory();
    public AppMeasurementMemory appMeasurementMemory = new AppMeasurementMemory();

    public AS39513(Tag tag)
    {
        tagID = tag.getId();
    }

    /**
     * Reads fields in the order writeToParcel writes them; readByteArray fills the existing 8-byte
     * tagID, so the parceled array must have that length.
     */
    public AS39513(Parcel in)
    {
        in.readByteArray(tagID);
        systemMemory = in.readParcelable(SystemMemory.class.getClassLoader());
        appMeasurementMemory = in.readParcelable(AppMeasurementMemory.class.getClassLoader());
    }

    public void readAll(NfcVHelper nfcVHelper)
    {
        systemInformation.read(nfcVHelper);
        systemMemory.readAll(nfcVHelper);
        // Both reads above must come first, since numBlocks and APPBLKS size the new measurement
        // memory.
        int numBlocks = systemInformation.numBlocks;
        // The +1 treats APPBLKS as a count less one, so a register value of 3 gives 4 application
        // blocks.
        int appBlks = systemMemory.APPBLKS.get() + 1;
        appMeasurementMemory = new AppMeasurementMemory(numBlocks, appBlks);
    }

    public boolean authenticate(NfcVHelper nfcVHelper, int password_level, int password)
    {
        byte password_bytes[] = new byte[4];

        // Splits the password least significant byte first: 0x12345678 becomes bytes 78 56 34 12.
        password_bytes[0] = (byte) (password & 0x000000FF);
        password_bytes[1] = (byte) ((password >> 8) & 0x000000FF);
        password_bytes[2] = (byte) ((password >> 16) & 0x000000FF);
        password_bytes[3] = (byte) ((password >> 24) & 0x000000FF);

        return nfcVHelper.customCmdSetAccess(password_level, password_bytes);
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByteArray(tagID);
        dest.writeParcelable(systemMemory, 0);
        dest.writeParcelable(appMeasurementMemory, 0);
    }

    public static final Creator<AS39513> CREATOR = new Creator<AS39513>()
    {
        @Override
        public AS39513 createFromParcel(Parcel in)
        {
            return new AS39513(in);
        }

        @Override
        public AS39513[] newArray(int size)
        {
            return new AS39513[size];
        }
    };
}
