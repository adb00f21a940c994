package com.telbevex.as39513.core.model.memory;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbevex.as39513.core.nfcv.NfcVHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppMeasurementMemory extends Memory implements Parcelable {

  protected int totalBlocks = 0;
  protected int appBlocks = 0;

  /**
   * Stays empty until a read with optionFlags succeeds; a later plain read leaves the previous
   * list in place.
   */
  protected List<Integer> securityStatus = Collections.emptyList();

  public AppMeasurementMemory() { }

  /**
   * Initializes the AppMeasurementMemory with the specified number of blocks
   * @param totalBlocks number of blocks in memory
   * @param appBlocks number of application blocks
   */
  public AppMeasurementMemory(int totalBlocks, int appBlocks) {
    this.totalBlocks = totalBlocks;
    this.appBlocks = appBlocks;
  }

  /**
   * Field order must match writeToParcel: base data first, then totalBlocks, then appBlocks.
   * securityStatus is not carried across the parcel.
   */
  protected AppMeasurementMemory(Parcel in) {
    super(in);
    totalBlocks = in.readInt();
    appBlocks = in.readInt();
  }

  @Override
  public int numBlocks() {
    return totalBlocks;
  }

  public int appBlocks() {
    return appBlocks;
  }

  /**
   * Returns whether security status could be read for blocks from the tag
   * @return true if security status is available
   */
  public boolean hasSecurityStatus() {
    return securityStatus.size() > 0;
  }

  /**
   * Returns the security status for the specified block
   * @param blockIndex block index
   * @return security status
   */
  public int getBlockSecurityStatus(int blockIndex) {
    // Only valid after hasSecurityStatus() is true; an empty list throws for any index.
    return securityStatus.get(blockIndex);
  }

  @Override
  public boolean readAll(NfcVHelper nfcVHelper) {
    return readAll(nfcVHelper, false);
  }

  public boolean readAll(NfcVHelper nfcVHelper, boolean optionFlags) {
    // Always starts at block 0 and covers every block, so data and securityStatus are indexed by
    // absolute block number.
    byte[] readBytes = readBlocksWithRetryStrategy(nfcVHelper, 0, numBlocks(), optionFlags);
    if (optionFlags) {
      // If we requested security status, the response is block sec status byte + 4 data bytes
      // per block
      if (readBytes == null || readBytes.length != dataSize() + numBlocks()) {
        return false;
      }
      ByteBuffer byteBuffer = ByteBuffer.allocate(dataSize());
      securityStatus = new ArrayList<>(numBlocks());
      // Records are laid out as one status byte then four data bytes, so the stride is 5; the
      // length check above guarantees i+4 stays in range.
      for (int i=0; i<readBytes.length; i+=5) {
        // Security status is first
        securityStatus.add((int) readBytes[i]);
        byteBuffer.put(readBytes[i+1]);
        byteBuffer.put(readBytes[i+2]);
        byteBuffer.put(readBytes[i+3]);
        byteBuffer.put(readBytes[i+4]);
      }
      data = byteBuffer.array();
    } else {
      if (readBytes == null || readBytes.length != dataSize()) {
        return false;
      }
      data = new byte[dataSize()];
      System.arraycopy(readBytes, 0, data, 0, dataSize());
    }
    return true;
  }

  @Override
  public boolean write(NfcVHelper nfcVHelper, int block) {
    // The block index is narrowed to a byte, so only blocks 0 to 255 can be addressed.
    return nfcVHelper.writeSingleBlock((byte) block, getBlock(block));
  }

  /**
   * Reads blocks starting at the specified offset.
   * @param nfcVHelper helper used to talk to the tag
   * @param startBlock first block to read
   * @param blocks number of blocks to read
   * @param optionFlags add block security status to output
   * @return the read bytes, or null if reading failed
   */
  private byte[] readBlocksWithRetryStrategy(NfcVHelper nfcVHelper, int startBlock, int blocks, boolean optionFlags) {

    final int attemptCount = 2;

    int bytesPerBlock = optionFlags ? 5 : 4;

    // Coarse block size retry strategy: first try to read all blocks at
    // once, then try 16 blocks at a time.

    // Attempt to read all blocks at once
    for (int i=0; i<attemptCount; i++) {
      byte[] tagResponse = nfcVHelper.readMultipleBlocks(startBlock, blocks, optionFlags);
      // A non-null reply of the wrong length counts as a failed attempt and triggers a retry.
      if (tagResponse != null && tagResponse.length == bytesPerBlock * blocks) {
        return tagResponse;
      }
    }

    // Attempt reading 16 blocks at a time
    ByteBuffer byteBuffer = ByteBuffer.allocate(bytesPerBlock * blocks);
    final int blockChunk = 16;
    for (int block=0; block<blocks; block+=blockChunk) {
      // The last chunk may be short, e.g. 40 blocks read as 16, 16 and 8.
      int chunkSize = Math.min(blockChunk, blocks - block);
      for (int i = 0; i < attemptCount; i++) {
        byte[] tagResponse = nfcVHelper.readMultipleBlocks(startBlock + block, chunkSize, optionFlags);
        // A chunk reply of the wrong length counts as a failed attempt, like a whole read.
        if (tagResponse != null && tagResponse.length == bytesPerBlock * chunkSize) {
          byteBuffer.put(tagResponse);
          break;
        }
      }
      // A chunk that fails both attempts adds no bytes, so the buffer never fills and the method
      // falls through to null.
      if (byteBuffer.remaining() == 0) {
        return byteBuffer.array();
      }
    }

    return null;
  }

  @Override
  public int describeContents() { return 0; }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(totalBlocks);
    dest.writeInt(appBlocks);
  }

  public static final Parcelable.Creator<AppMeasurementMemory> CREATOR =
      new Parcelable.Creator<AppMeasurementMemory>() {
        public AppMeasurementMemory createFromParcel(Parcel in) {
          return new AppMeasurementMemory(in);
        }

        public AppMeasurementMemory[] newArray(int size) {
          return new AppMeasurementMemory[size];
        }
      };
}
