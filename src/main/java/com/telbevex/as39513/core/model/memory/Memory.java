package com.telbevex.as39513.core.model.memory;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbevex.as39513.core.Constants;
import com.telbevex.as39513.core.nfcv.NfcVHelper;

public abstract class Memory implements Parcelable {

  protected byte[] data = null;

  public Memory() { }

  /**
   * Reads the array written by writeToParcel, which may be null when no data was ever read.
   */
  protected Memory(Parcel in) {
    data = in.createByteArray();
  }

  //region Getters

  public byte[] getData() {
    return data;
  }

  /**
   * Returns the integer representation of the specified block
   * @param block block index
   * @return integer value for the block
   */
  public int getBlock(int block) {
    // Blocks are little-endian: bytes 0x78,0x56,0x34,0x12 give 0x12345678. Masks undo sign
    // extension of the bytes. Requires data to be non-null and block*4+3 inside it.
    return data[block*4]&0xFF | (data[block*4+1]<<8)&0xFF00 | (data[block*4+2]<<16)&0xFF0000 | (data[block*4+3]<<24)&0xFF000000;
  }

  /**
   *  Writes the specified integer value into the specified block.
   * @param block block index
   * @param value integer value
   */
  public void setBlock(int block, int value) {
    // Inverse of getBlock, writing the lowest byte first; data must already be allocated to at
    // least dataSize().
    data[block*4] = (byte) (value&0xFF);
    data[block*4+1] = (byte) ((value&0xFF00)>>8);
    data[block*4+2] = (byte) ((value&0xFF0000)>>16);
    data[block*4+3] = (byte) ((value&0xFF000000)>>24);
  }

  public int dataSize() {
    // Each block holds 4 bytes, so 16 blocks give 64 bytes.
    return Constants.BLOCK_SIZE*numBlocks();
  }

  public boolean hasData() {
    return data != null;
  }

  //endregion

  public abstract int numBlocks();

  public abstract boolean readAll(NfcVHelper nfcVHelper);

  public abstract boolean write(NfcVHelper nfcVHelper, int block);

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByteArray(data);
  }
}
