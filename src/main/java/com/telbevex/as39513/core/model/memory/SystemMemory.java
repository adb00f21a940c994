/*
 * Holds the tag's system memory as one byte buffer of sixteen 4-byte blocks and exposes its named
 * bitfields through ValueProxy objects that read and write bit ranges of a single block via
 * getBlock and setBlock. readAll fills the buffer with one custom multi-block read, and write
 * sends one block back to the tag. The conversion methods turn 10-bit codes into Celsius,
 * external-sensor volts or battery volts, using the trim and set fields currently in the buffer.
 * So their results change whenever those fields are read, set or reset by setToDefault. Parcelling
 * carries only the buffer, since every field lives inside it.
 */
package com.telbevex.as39513.core.model.memory;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbevex.as39513.core.Constants;
import com.telbevex.as39513.core.nfcv.NfcVHelper;

public class SystemMemory extends Memory implements Parcelable {

  private static final int SYSTEM_MEMORY_BLOCKS = 16;

  // Allocates the data buffer for all system blocks (Memory.data)
  public SystemMemory() {
    // 64 bytes is 16 blocks of 4 bytes; readAll rejects any reply whose length differs from this
    // buffer.
    data = new byte[64];
  }

  @Override
  public int numBlocks() { return SYSTEM_MEMORY_BLOCKS; }

  /**
   * Only the byte buffer is restored here; the ValueProxy fields are rebuilt by their initializers
   * and read through the restored data.
   */
  private SystemMemory(Parcel in) {
    super(in);
  }

  //region Bitfield accessors

  public ValueProxy STIME = new ValueProxy(0, 0, 31);
  /**
   * Each proxy is (block, first bit, last bit), both ends inclusive, with bit 0 the least
   * significant bit of the little-endian block value from getBlock; APPBLKS, for example, is bits
   * 16..23 of block 1, its third byte.
   */
  public ValueProxy DSFID = new ValueProxy(1, 0, 7);
  public ValueProxy AFI = new ValueProxy(1, 8, 15);
  public ValueProxy APPBLKS = new ValueProxy(1,16, 23);
  public ValueProxy LOGDEL = new ValueProxy(2, 0, 11);
  public ValueProxy LOGINT = new ValueProxy(2, 16, 31);
  public ValueProxy MEASCNT = new ValueProxy(3, 0, 15);
  public ValueProxy MEMREP = new ValueProxy(3, 16, 21);
  public ValueProxy STRMD = new ValueProxy(3, 22, 22);
  public ValueProxy SKIP16 = new ValueProxy(3, 23, 23);
  public ValueProxy TXHILIM = new ValueProxy(4, 0, 7);
  public ValueProxy TXLOLIM = new ValueProxy(4, 8, 15);
  public ValueProxy THILIM = new ValueProxy(4, 16, 23);
  public ValueProxy TLOLIM = new ValueProxy(4, 24, 31);
  public ValueProxy TXHICNT = new ValueProxy(5, 0, 7);
  public ValueProxy TXLOCNT = new ValueProxy(5, 8, 15);
  public ValueProxy THICNT = new ValueProxy(5, 16, 23);
  public ValueProxy TLOCNT = new ValueProxy(5, 24, 31);
  public ValueProxy THIMAX = new ValueProxy(6, 0, 7);
  public ValueProxy TLOMAX = new ValueProxy(6, 8, 15);
  public ValueProxy EXHILIM = new ValueProxy(8, 0, 7);
  public ValueProxy EXLOLIM = new ValueProxy(8, 8, 15);
  public ValueProxy EHILIM = new ValueProxy(8, 16, 23);
  public ValueProxy ELOLIM = new ValueProxy(8, 24, 31);
  public ValueProxy EXHICNT = new ValueProxy(9, 0, 7);
  public ValueProxy EXLOCNT = new ValueProxy(9, 8, 15);
  public ValueProxy EHICNT = new ValueProxy(9, 16, 23);
  public ValueProxy ELOCNT = new ValueProxy(9, 24, 31);
  public ValueProxy EHIMAX = new ValueProxy(10, 0, 7);
  public ValueProxy ELOMAX = new ValueProxy(10, 8, 15);
  public ValueProxy TV1TRIM = new ValueProxy(12, 0, 4);
  public ValueProxy TV1SET = new ValueProxy(12, 5, 7);
  public ValueProxy TV2TRIM = new ValueProxy(12, 8, 12);
  public ValueProxy TV2SET = new ValueProxy(12, 13, 15);
  public ValueProxy TSMOFF = new ValueProxy(12, 16, 22);
  public ValueProxy TSV1G = new ValueProxy(12, 24, 24);
  public ValueProxy EV1TRIM = new ValueProxy(13, 0, 4);
  public ValueProxy EV1SET = new ValueProxy(13, 5, 7);
  public ValueProxy EV2TRIM = new ValueProxy(13, 8, 12);
  public ValueProxy EV2SET = new ValueProxy(13, 13, 15);
  public ValueProxy EXMOFF = new ValueProxy(13, 16, 22);
  public ValueProxy EXV1G = new ValueProxy(13, 24, 24);
  public ValueProxy EXGAIN = new ValueProxy(13, 25, 26);
  public ValueProxy TMSRT = new ValueProxy(14, 0, 0);
  public ValueProxy TMIEN = new ValueProxy(14, 1, 1);
  public ValueProxy OSCEN = new ValueProxy(14, 3, 3);
  public ValueProxy CPHLD = new ValueProxy(14, 4, 4);
  public ValueProxy ADJUST = new ValueProxy(14, 5, 5);
  public ValueProxy LOPOR = new ValueProxy(14, 6, 6);
  public ValueProxy HILIM = new ValueProxy(14, 7, 7);
  public ValueProxy DIMD = new ValueProxy(14, 8, 9);
  public ValueProxy DLOG = new ValueProxy(14, 10, 10);
  public ValueProxy DOMD = new ValueProxy(14, 12, 13);
  public ValueProxy DOSRC = new ValueProxy(14, 14, 15);
  public ValueProxy BATCHK = new ValueProxy(14, 16, 16);
  public ValueProxy BTYPE = new ValueProxy(14, 17, 19);
  public ValueProxy BCKSEL = new ValueProxy(14, 20, 21);
  public ValueProxy TSMEAS = new ValueProxy(14, 24, 24);
  public ValueProxy BVMEAS = new ValueProxy(14, 25, 25);
  public ValueProxy EXMEAS = new ValueProxy(14, 26, 26);
  public ValueProxy EIEN = new ValueProxy(14, 27, 27);
  public ValueProxy LOGMD = new ValueProxy(14, 28, 29);
  public ValueProxy LOGFMT = new ValueProxy(14, 30, 30);
  public ValueProxy EXCPR = new ValueProxy(14, 31, 31);
  public ValueProxy EXIVSET = new ValueProxy(15, 0, 1);
  public ValueProxy EICUR = new ValueProxy(15, 2, 2);
  public ValueProxy EXCSET = new ValueProxy(15, 3, 7);
  public ValueProxy OVLIM = new ValueProxy(15, 8, 8);
  public ValueProxy ACTPOR = new ValueProxy(15, 10, 10);
  public ValueProxy LOWBAT = new ValueProxy(15, 11, 11);
  public ValueProxy ADCERR = new ValueProxy(15, 12, 12);
  public ValueProxy OVWRT = new ValueProxy(15, 13, 13);
  public ValueProxy EEFULL = new ValueProxy(15, 14, 14);
  public ValueProxy ACTIVE = new ValueProxy(15, 15, 15);
  public ValueProxy MEASPTR = new ValueProxy(15, 16, 27);
  public ValueProxy WAKEMD = new ValueProxy(15, 31, 31);

  /**
   * A non-static inner class, so every proxy reads and writes the enclosing object's current data
   * array rather than a copy.
   */
  public class ValueProxy {

    int blockIndex;
    int startBit;
    int endBit;

    public ValueProxy(int block, int start, int end) {
      blockIndex = block; startBit = start; endBit = end;
    }

    public int get() {
      // long shift so that a full 32-bit field yields an all-ones mask
      int mask = (int) ((1L<<(endBit-startBit+1))-1L);
      // The arithmetic shift can sign-extend when bit 31 is set, but the mask drops those bits;
      // e.g. LOGDEL (2, 0, 11) uses mask 0xFFF.
      return getBlock(blockIndex)>>startBit & mask;
    }

    public void set(int data) {
      int mask = (int) ((1L<<(endBit-startBit+1))-1L);
      // Clears only this field's bits, so the other fields sharing the block are preserved.
      int result = getBlock(blockIndex)&~(mask<<startBit);
      // The value is cut to the field width: DSFID.set(0x1AB) stores 0xAB.
      result |= (data&mask)<<startBit;
      setBlock(blockIndex, result);
    }

    // The top bit of the field is a sign bit, the remaining bits hold the magnitude
    public int getSigned() {
      int masked = get();
      // Sign-magnitude, not two's complement: for TSMOFF (7 bits) the sign bit is 0x40, so a raw
      // 0x45 reads as -5.
      int signBit = 1<<(endBit-startBit);
      if ((masked&signBit)!=0) {
        masked = -(~signBit&masked);
      }
      return masked;
    }

    public boolean getBoolean() {
      return get() != 0;
    }

    public void setBoolean(boolean data) {
      set(data ? 1 : 0);
    }

    /**
     * The field holds the upper bits of a 10-bit code, so shifting left by 2 rebuilds the code
     * with its two lowest bits zero; a value of 100 becomes code 400.
     */
    public double getCelsius() {
      return codeToCelsius(get()<<2);
    }

    /**
     * Shifting right by 2 drops the two lowest code bits, so a get after set can differ slightly
     * from the temperature passed in.
     */
    public void setCelsius(double temp) {
      set(celsiusToCode(temp)>>2);
    }

    /**
     * Same 2-bit shift as getCelsius, converted with the external-sensor settings instead.
     */
    public double getExternalSensor() {
      return codeToExternalSensor(get()<<2);
    }

    public void setExternalSensor(double volts) {
      set(externalSensorToCode(volts)>>2);
    }
  }

  //endregion

  //region Bitfield utils

  // Resets all configurable bitfields to their default values
  public void setToDefault() {
    // Fields are written one by one through their proxies, so bits no proxy covers, such as blocks
    // 7 and 11, keep whatever the buffer already holds.
    STIME.set(0);
    DSFID.set(0);
    AFI.set(0);
    APPBLKS.set(0);
    LOGDEL.set(0);
    LOGINT.set(0);
    MEASCNT.set(0);
    MEMREP.set(0);
    STRMD.set(0);
    SKIP16.setBoolean(false);
    TXHILIM.set(0);
    TXLOLIM.set(0);
    THILIM.set(0);
    TLOLIM.set(0);
    TXHICNT.set(0);
    TXLOCNT.set(0);
    THICNT.set(0);
    TLOCNT.set(0);
    THIMAX.set(0);
    TLOMAX.set(0);
    EXHILIM.set(0);
    EXLOLIM.set(0);
    EHILIM.set(0);
    ELOLIM.set(0);
    EXHICNT.set(0);
    EXLOCNT.set(0);
    EHICNT.set(0);
    ELOCNT.set(0);
    EHIMAX.set(0);
    ELOMAX.set(0);
    // These set fields feed codeToCelsius and codeToExternalSensor, so changing these defaults
    // shifts every later conversion.
    TV1SET.set(2);
    TV2SET.set(3);
    TSV1G.setBoolean(false);
    EV1SET.set(2);
    EV2SET.set(5);
    EXV1G.setBoolean(false);
    EXGAIN.set(0);
    TMSRT.setBoolean(false);
    TMIEN.setBoolean(false);
    OSCEN.setBoolean(false);
    CPHLD.setBoolean(false);
    ADJUST.setBoolean(false);
    LOPOR.setBoolean(false);
    HILIM.setBoolean(false);
    DIMD.set(0);
    DLOG.setBoolean(false);
    DOMD.set(0);
    DOSRC.set(0);
    BATCHK.setBoolean(false);
    // Only BTYPE_1_5_V selects the 2.688 scale in codeToVoltage; any other value uses 5.452.
    BTYPE.set(Constants.BTYPE_3_0_V);
    BCKSEL.set(0);
    TSMEAS.setBoolean(false);
    BVMEAS.setBoolean(false);
    EXMEAS.setBoolean(false);
    EIEN.setBoolean(false);
    LOGMD.set(0);
    LOGFMT.set(0);
    EXCPR.set(0);
    EXIVSET.set(0);
    EICUR.setBoolean(false);
    EXCSET.set(0);
    OVLIM.setBoolean(false);
    ACTPOR.setBoolean(false);
    LOWBAT.setBoolean(false);
    ADCERR.setBoolean(false);
    OVWRT.setBoolean(false);
    EEFULL.setBoolean(false);
    ACTIVE.setBoolean(false);
    MEASPTR.set(0);
    WAKEMD.set(0);
  }

  //endregion

  @Override
  public boolean readAll(NfcVHelper nfcVHelper) {
    byte[] sysMemBlocks = nfcVHelper.customCmdReadMultipleSystemBlocks(0, numBlocks());
    // On a null or wrong-length reply the method returns false and leaves the current buffer
    // untouched.
    if (sysMemBlocks == null || sysMemBlocks.length != data.length) {
      return false;
    }
    // Copies into the existing array, so a reference obtained earlier from getData sees the new
    // contents.
    System.arraycopy(sysMemBlocks, 0, data, 0, data.length);
    return true;
  }

  @Override
  public boolean write(NfcVHelper nfcVHelper, int block) {
    // The block index is narrowed to a byte and the 32-bit value is rebuilt from the buffer by
    // getBlock.
    return nfcVHelper.customCmdWriteSystemBlock((byte) block, getBlock(block));
  }

  //region Conversions

  public double codeToCelsius(int code) {
    // With TV1SET=2, TV2SET=3 and TSV1G=0, V1=0.26 and V2=0.41, giving Vzero=0.41 and Vscale=0.15;
    // code 512 gives 0.485 V, and 0.485*601.3-273.15 is about 18.48 °C.
    double VSIG = digitalToAnalog(code, TV1SET.get(), TV2SET.get(), TSV1G.get(), 0);
    return (VSIG * 601.3) - 273.15;
  }

  public int celsiusToCode(double temp) {
    // Inverse of codeToCelsius: 18.48 °C gives 0.485 V, which maps back to code 512 with the
    // defaults above.
    double VSIG = (temp + 273.15) / 601.3;
    return analogToDigital(VSIG, TV1SET.get(), TV2SET.get(), TSV1G.get(), 0);
  }

  public double codeToExternalSensor(int code) {
    // Codes at or below the signed EXMOFF offset report 0 instead of a computed voltage.
    if (code <= EXMOFF.getSigned()) {
      return 0;
    }
    // EXGAIN is a 2-bit field, so the values 2 and 3 both reach the last two branches of
    // digitalToAnalog, with AMUX = -1/3.
    return digitalToAnalog(code, EV1SET.get(), EV2SET.get(), EXV1G.get(), EXGAIN.get());
  }

  public int externalSensorToCode(double volts) {
    // Zero or negative voltages map straight to code 0 without using the conversion.
    if (volts <= 0) {
      return 0;
    }
    return analogToDigital(volts, EV1SET.get(), EV2SET.get(), EXV1G.get(), EXGAIN.get());
  }

  public double codeToVoltage(int code) {
    // The threshold here is the temperature-sensor offset TSMOFF, read as sign-magnitude.
    if (code <= TSMOFF.getSigned()) {
      return 0;
    }
    // Fixed settings give V2=0.31 and VRNG=0, so Vzero=Vscale=0.31; code 512 gives 0.465 V, which
    // is about 2.535 V after the 5.452 scale.
    double VSIG = digitalToAnalog(code, 0,1,1, 0);
    switch (BTYPE.get()) { // scaling depends on the battery type
      case Constants.BTYPE_1_5_V:
        return (VSIG * 2.688);
      default:
        return (VSIG * 5.452);
    }
  }

  // Converts a 10-bit code to its analog value in the given configuration
  private double digitalToAnalog(int code, int V1SET, int V2SET, int gndv1, int mux_gain) {

    final double bitResolution = 1024.0;
    final double stepVoltage = 0.05;
    // The settings step V1 and V2 by 0.05 V from bases of 0.16 and 0.26 V; V1SET=2 gives 0.26 V.
    double V1 = stepVoltage*(3.2+V1SET);
    double V2 = stepVoltage*(5.2+V2SET);

    double VLOW=0, VRNG=0, VMUXO=0, AMUX=0;

    // mux_gain and gndv1 choose one of six linear mappings; the result is always code/1024 times
    // Vscale plus Vzero.
    if ((mux_gain == 0) && (gndv1 == 0)) {
      VLOW = V2;
      VRNG = V1;
      VMUXO = 0;
      AMUX = 1;
    } else if ((mux_gain == 0) && (gndv1 == 1)) {
      VLOW = V2;
      VRNG = 0;
      VMUXO = 0;
      AMUX = 1;
    } else if ((mux_gain == 1) && (gndv1 == 0)) {
      VLOW=V2;
      VRNG = V1;
      VMUXO = 2*V1;
      AMUX = -1;
    } else if ((mux_gain == 1) && (gndv1 == 1)) {
      VLOW = V2;
      VRNG = 0;
      VMUXO = 2*V1;
      AMUX = -1;
    } else if (gndv1 == 0) {
      VLOW = V2;
      VRNG = V1;
      VMUXO = (4.0/3.0)*V1;
      AMUX = -1.0/3.0;
    } else {
      VLOW = V2;
      VRNG = 0;
      VMUXO = (4.0/3.0)*V1;
      AMUX = -1.0/3.0;
    }

    // With AMUX=1 and VRNG=0, Vscale equals VLOW, so codes 0..1023 cover roughly VLOW to 2·VLOW.
    double Vzero = (VLOW - VMUXO)/AMUX;
    double Vscale = (VLOW - VRNG)/AMUX;

    return ((code)/bitResolution) * Vscale + Vzero;
  }

  // Converts an analog value to its 10-bit code in the given configuration
  private int analogToDigital(double volts, int V1SET, int V2SET, int gndv1, int mux_gain) {

    final double bitResolution = 1024.0;
    final double stepVoltage = 0.05;
    double V1 = stepVoltage*(3.2+V1SET);
    double V2 = stepVoltage*(5.2+V2SET);

    double VLOW=0, VRNG=0, VMUXO=0, AMUX=0;

    // This must match the branches of digitalToAnalog exactly, or the two conversions stop being
    // inverses of each other.
    if ((mux_gain == 0) && (gndv1 == 0)) {
      VLOW = V2;
      VRNG = V1;
      VMUXO = 0;
      AMUX = 1;
    } else if ((mux_gain == 0) && (gndv1 == 1)) {
      VLOW = V2;
      VRNG = 0;
      VMUXO = 0;
      AMUX = 1;
    } else if ((mux_gain == 1) && (gndv1 == 0)) {
      VLOW=V2;
      VRNG = V1;
      VMUXO = 2*V1;
      AMUX = -1;
    } else if ((mux_gain == 1) && (gndv1 == 1)) {
      VLOW = V2;
      VRNG = 0;
      VMUXO = 2*V1;
      AMUX = -1;
    } else if (gndv1 == 0) {
      VLOW = V2;
      VRNG = V1;
      VMUXO = (4.0/3.0)*V1;
      AMUX = -1.0/3.0;
    } else {
      VLOW = V2;
      VRNG = 0;
      VMUXO = (4.0/3.0)*V1;
      AMUX = -1.0/3.0;
    }

    double Vzero = (VLOW - VMUXO)/AMUX;
    double Vscale = (VLOW - VRNG)/AMUX;

    // The cast truncates toward zero, so a voltage between two codes maps to the lower one when
    // the result is positive.
    int code = (int) (((volts - Vzero)/Vscale)*bitResolution);

    // Results are clamped to 0..1023, the range of a 10-bit code, so out-of-range voltages return
    // the end codes.
    return Math.max(0, Math.min(code, 1023));
  }

  //endregion

  // region Parcelable

  @Override
  public int describeContents() { return 0; }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the buffer is written; it holds every bitfield, so no other state needs saving.
    super.writeToParcel(dest, flags);
  }

  public static final Parcelable.Creator<SystemMemory> CREATOR =
      new Parcelable.Creator<SystemMemory>() {
        public SystemMemory createFromParcel(Parcel in) {
          // Uses the private Parcel constructor, which restores the buffer through Memory.
          return new SystemMemory(in);
        }

        public SystemMemory[] newArray(int size) {
          return new SystemMemory[size];
        }
      };

  // endregion
}
