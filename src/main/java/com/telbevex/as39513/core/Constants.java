package com.telbevex.as39513.core;

/**
 * Shared register codes and sizes for the AS39513 tag. Each int or byte value here is the raw code
 * the parsing and command code compares register fields against, so changing one changes what is
 * read from or sent to the tag.
 */
public class Constants
{
    public static final String LOGTAG = "AS39513_core";
    public static final int SECURITY_STATUS_UNLOCKED = 0;
    public static final int SECURITY_STATUS_LOCKED = 1;

    /* Battery types */
    public static final int BTYPE_1_5_V = 0;
    public static final int BTYPE_3_0_V = 1;

    /* Start Mode */
    public static final int WAKEMD_ALWAYS_REINITIALIZE = 0;
    public static final int WAKEMD_SKIP_TO_ACTIVE = 1;

    /* Strobe Mode */
    public static final int STRMD_NORMAL = 0;
    public static final int STRMD_ROLLING = 1;

    /* Log Modes */
    public static final int LOGMD_DENSE = 0;
    public static final int LOGMD_INTERRUPT = 1;
    public static final int LOGMD_NORMAL_LIMIT = 2;
    public static final int LOGMD_CROSSING = 3;

    /* Log Data Format */
    public static final int LOGFMT_8BIT = 0;
    public static final int LOGFMT_10BIT = 1;

    /* DIN Interrupt Modes */
    public static final int DIMD_CMOS = 0;
    public static final int DIMD_DIGITAL_PULLUP = 1;
    /**
     * DIN codes are not contiguous: 0, 1, 16 and 17 read as two one-bit flags, high bit and low
     * bit.
     */
    public static final int DIMD_DIN_STARTUP = 16;
    public static final int DIMD_DIN_INTERRUPT = 17;

    /* Digital Output State */
    public static final int DOMD_CMOS = 0;
    public static final int DOMD_PULLUP = 1;
    /**
     * Same two-flag layout as the DIN modes: 0, 1, 16 and 17.
     */
    public static final int DOMD_PULLDOWN = 16;
    public static final int DOMD_DISCONNECTED = 17;

    /**
     * Device modes.
     */
    public static final byte MODE_IDLE = 0x0;
    public static final byte MODE_WAIT = 0x1;
    public static final byte MODE_ACTIVE = 0x2;

    /**
     * Specify conditions on how to leave Active Mode and go to Idle Mode.
     */
    public static final byte ACTIVEMODE_TRIGGER_ACTIVE = 0x0;  // Quit Active Mode on next nfcv_command.
    public static final byte ACTIVEMODE_TRIGGER_TIMER = 0x1;   // Quit Active Mode after ALTIME has elapsed.
    public static final byte ACTIVEMODE_TRIGGER_DIN = 0x2;     // Quit Active Mode on next DIN rise signal.

    /**
     * Specify which measurement logg is slected at Active Mode
     */
    public static final byte MEASUREMENT_TEMP = 0x0;        // Temperature measurement & logger
    public static final byte MEASUREMENT_BATTERY = 0x1;     // Battery measurement & logger
    public static final byte MEASUREMENT_SENSOR = 0x2;      // Sensor measurement & logger
    public static final byte MEASUREMENT_RESERVED = 0x3;    // Reserved

    /**
     * Conditions on how to leave Idle mode and go to Active Mode.
     */
    public static final byte LOGEVENT_TRIGGER_TIMER = 0x0;  // Start Measurement & Logging after WAITIM has elapsed
    public static final byte LOGEVENT_TRIGGER_DIN = 0x1;    // Start Measurement & Logging on DIN rise signal
    public static final byte LOGEVENT_TRIGGER_SEXT = 0x2;   // Limit crossing starts measurement and logging

    /**
     * Application password levels
     */
    public static final int PASSWORD_LEVEL_NOT_ALLOWED = 0, PASSWORD_LEVEL_SYSTEM = 1, PASSWORD_LEVEL_APPLICATION = 2, PASSWORD_LEVEL_MEASUREMENT = 3;

    /**
     * Block size in bytes
     */
    public static final int BLOCK_SIZE = 4;
}
