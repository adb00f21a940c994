/*
 * Decodes the measurement log in a tag's memory into Measurement records and gives min, max and
 * average per channel plus first and last timestamps. The constructor calls parse, which walks a
 * bit pointer from the end of the application blocks to the end of logged data, reading each
 * enabled channel, optional DIN bits, padding and a timing field in a fixed order. Codes become
 * units through the SystemMemory converters, and the list is filled once, at construction.
 */
package com.telbevex.as39513.core.model.measurement;

import android.support.annotation.NonNull;
import android.util.Log;

import com.telbevex.as39513.core.Constants;
import com.telbevex.as39513.core.model.AS39513;

import java.util.ArrayList;

/**
 * Collection of Measurement
 */
public class Measurements extends ArrayList<Measurement>
{
    /**
     * Constants for measurement aggregation
     */
    private final int AGGREGATE_TEMPERATURE = 0, AGGREGATE_BATTERY = 1, AGGREGATE_EXTERNAL_SENSOR = 2;

    public Measurements(AS39513 nfcv)
    {
        parse(nfcv);
    }

    public double avgTemperature()
    {
        return avg(AGGREGATE_TEMPERATURE);
    }

    public double minTemperature()
    {
        return min(AGGREGATE_TEMPERATURE);
    }

    public double maxTemperature()
    {
        return max(AGGREGATE_TEMPERATURE);
    }

    public double avgBattery()
    {
        return avg(AGGREGATE_BATTERY);
    }

    public double minBattery()
    {
        return min(AGGREGATE_BATTERY);
    }

    public double maxBattery()
    {
        return max(AGGREGATE_BATTERY);
    }

    public double avgExternalSensor()
    {
        return avg(AGGREGATE_EXTERNAL_SENSOR);
    }

    public double minExternalSensor()
    {
        return min(AGGREGATE_EXTERNAL_SENSOR);
    }

    public double maxExternalSensor()
    {
        return max(AGGREGATE_EXTERNAL_SENSOR);
    }

    public Long startTime()
    {
        // Both return 0 when the list is empty; otherwise the first or last record, which parse
        // appends in memory order.
        return isEmpty() ? 0L : get(0).timestamp;
    }

    public Long endTime()
    {
        return isEmpty() ? 0 : get(size() - 1).timestamp;
    }

    /**
     * avg, min and max all return 0 for an empty list rather than NaN or an infinity.
     */
    private double avg(int aggregation_type)
    {
        double result = 0;
        if (!isEmpty())
        {
            double sum = 0;
            for (Measurement measurement: this)
                sum += value(measurement, aggregation_type);
            result = sum / size();
        }
        return result;
    }

    private double min(int aggregation_type)
    {
        double result = 0;
        if (!isEmpty())
        {
            double min = Double.MAX_VALUE;
            for (Measurement measurement: this)
                min = Math.min(value(measurement, aggregation_type), min);
            result = min;
        }
        return result;
    }

    private double max(int aggregation_type)
    {
        double result = 0;
        if (!isEmpty())
        {
            // Starts at the most negative double, because Double.MIN_VALUE is the smallest
            // positive value and would win over all-negative readings.
            double max = -Double.MAX_VALUE;
            for (Measurement measurement: this)
                max = Math.max(value(measurement, aggregation_type), max);
            result = max;
        }
        return result;
    }

    /**
     * An unknown aggregation type yields 0.
     */
    private double value(Measurement measurement, int aggregation_type)
    {
        double value = 0;
        switch (aggregation_type)
        {
            case AGGREGATE_TEMPERATURE:
                value = measurement.temperature;
                break;
            case AGGREGATE_BATTERY:
                value = measurement.battery;
                break;
            case AGGREGATE_EXTERNAL_SENSOR:
                value = measurement.externalSensor;
                break;
        }
        return value;
    }

    private void parse(AS39513 nfcv)
    {
        // Parsing needs a nonzero measurement count, at least one enabled channel and hasData();
        // the channel check also means each pass reads at least 8 bits, so the loop below always
        // advances.
        if (nfcv.systemMemory.MEASCNT.get() > 0 && (nfcv.systemMemory.TSMEAS.getBoolean() |
                nfcv.systemMemory.BVMEAS.getBoolean() | nfcv.systemMemory.EXMEAS.getBoolean()) &&
                nfcv.appMeasurementMemory.hasData())
        {
            long startTimestamp = nfcv.systemMemory.STIME.get() + nfcv.systemMemory.LOGDEL.get();
            long currentTimestamp = startTimestamp;
            MemoryPointer ptr = new MemoryPointer();

            // The pointer indexes getData() directly, so logging starts right after the
            // application blocks, e.g. 4 blocks put it at byte 16.
            ptr.byte_idx = nfcv.appMeasurementMemory.appBlocks() * Constants.BLOCK_SIZE;
            ptr.bit_idx = 0;

            MemoryPointer end = new MemoryPointer();
            // A nonzero MEASPTR marks the end: bits 2 to 11 give the byte and the low two bits
            // count 2-bit steps, so 161 gives byte 40, bit 2; zero means read up to dataSize().
            if (nfcv.systemMemory.MEASPTR.get() != 0)
            {
                end.byte_idx = (nfcv.systemMemory.MEASPTR.get() >> 2) & 0x3FF;
                end.bit_idx = (nfcv.systemMemory.MEASPTR.get() & 0x03) << 1;
            } else
            {
                end.byte_idx = nfcv.appMeasurementMemory.dataSize();
                end.bit_idx = 0;
            }

            while (ptr.compareTo(end) < 0)
            {
                Measurement measurement = new Measurement();

                // Channels must be read in this order, temperature, battery, sensor, because they
                // sit back to back in the bit stream.
                if (nfcv.systemMemory.TSMEAS.getBoolean())
                {
                    int code = readMeasurement(nfcv.appMeasurementMemory.getData(), nfcv.systemMemory.LOGMD.get(), nfcv.systemMemory.LOGFMT.get(), ptr);
                    code = code & 0x3FF; // keep only the 10-bit code
                    measurement.temperature = nfcv.systemMemory.codeToCelsius(code);
                }

                if (nfcv.systemMemory.BVMEAS.getBoolean())
                {
                    int code = readMeasurement(nfcv.appMeasurementMemory.getData(), nfcv.systemMemory.LOGMD.get(), nfcv.systemMemory.LOGFMT.get(), ptr);
                    code = code & 0x3FF; // keep only the 10-bit code
                    measurement.battery = nfcv.systemMemory.codeToVoltage(code);
                }

                if (nfcv.systemMemory.EXMEAS.getBoolean())
                {
                    int code = readMeasurement(nfcv.appMeasurementMemory.getData(), nfcv.systemMemory.LOGMD.get(), nfcv.systemMemory.LOGFMT.get(), ptr);
                    code = code & 0x3FF; // keep only the 10-bit code
                    measurement.externalSensor = nfcv.systemMemory.codeToExternalSensor(code);
                }

                // The two DIN bits are consumed only to keep the pointer in step.
                if (nfcv.systemMemory.DLOG.getBoolean())
                {
                    // Log DIN state, not being used
                    readBits(nfcv.appMeasurementMemory.getData(), 2, ptr);
                }

                if (nfcv.systemMemory.ADJUST.getBoolean())
                {
                    // Skip pad bits
                    alignToByte(ptr);
                }

                switch(nfcv.systemMemory.LOGMD.get())
                {
                    case Constants.LOGMD_DENSE:
                        // LogInt is the time between two values
                        currentTimestamp += nfcv.systemMemory.LOGINT.get();
                        // The first record is stamped STIME + LOGDEL + LOGINT, not the start
                        // itself.
                        measurement.timestamp = currentTimestamp;
                        break;

                    case Constants.LOGMD_INTERRUPT:
                        // Interrupt mode stores a 30-bit delta since the previous record plus 2
                        // status bits, 32 bits in all.
                        int rtc = readBits(nfcv.appMeasurementMemory.getData(), 30, ptr);
                        readBits(nfcv.appMeasurementMemory.getData(), 2, ptr); // Ignore status
                        currentTimestamp += rtc;
                        measurement.timestamp = currentTimestamp;
                        break;

                    case Constants.LOGMD_NORMAL_LIMIT:
                    case Constants.LOGMD_CROSSING:
                        // These modes store a 16-bit counter, so time is absolute from the start:
                        // counter 5 with LOGINT 60 gives start + 300.
                        int meas_counter = readBits(nfcv.appMeasurementMemory.getData(), 16, ptr);
                        currentTimestamp = startTimestamp + meas_counter * nfcv.systemMemory.LOGINT.get();
                        measurement.timestamp = currentTimestamp;
                        break;
                }

                add(measurement);
            }
        }
    }

    private int readMeasurement(byte data[], int log_mode, int measurement_format, MemoryPointer ptr)
    {
        int value;
        // Dense 8-bit codes are shifted onto the 10-bit scale, so 0x80 becomes 0x200.
        if (log_mode == Constants.LOGMD_DENSE && measurement_format == Constants.LOGFMT_8BIT)
            value = readBits(data, 8, ptr) << 2;
        else
            value = readBits(data, 10, ptr);

        return value;
    }

    /**
     * Reads length bits least significant first, crossing bytes as needed and advancing ptr. From
     * bit 6, a 10-bit read takes the top 2 bits of one byte as bits 0-1 and the whole next byte as
     * bits 2-9, ending at bit 0 two bytes on.
     */
    private int readBits(byte data[], int length, MemoryPointer ptr)
    {
        int result = 0;
        int idx = 0;

        while (idx < length)
        {
            int bits_remaining_in_byte = 8 - ptr.bit_idx;
            int bits_to_read = Math.min(bits_remaining_in_byte, length - idx);
            // Past the end of data the missing bits read as zero and an error is logged, but the
            // pointer still advances so the caller's loop ends.
            if (ptr.byte_idx < data.length)
            {
                int val = (data[ptr.byte_idx] & 0xFF) >> ptr.bit_idx;
                val &= mask(bits_to_read);
                result |= val << idx;
            }
            else
            {
                Log.e(Constants.LOGTAG, "Trying to read outside memory boundaries");
            }
            idx += bits_to_read;

            // Moving to the next byte only once it is used up keeps bit_idx within 0 to 7.
            if (bits_to_read < bits_remaining_in_byte)
            {
                ptr.bit_idx += bits_to_read;
            }
            else
            {
                ptr.bit_idx = 0;
                ptr.byte_idx++;
            }
        }

        return result;
    }

    /**
     * Skips ahead only when part of the current byte has been read.
     */
    private void alignToByte(MemoryPointer ptr)
    {
        if (ptr.bit_idx != 0)
        {
            ptr.byte_idx++;
            ptr.bit_idx = 0;
        }
    }

    private int mask(int num_bits)
    {
        // Callers here pass at most 8 bits, well within an int shift.
        return (1 << num_bits) - 1;
    }

    private class MemoryPointer implements Comparable<MemoryPointer>
    {
        int byte_idx;
        int bit_idx;

        @Override
        public int compareTo(@NonNull MemoryPointer o)
        {
            // Orders by byte, then by bit within the byte.
            return this.byte_idx != o.byte_idx? Integer.valueOf(byte_idx).compareTo(o.byte_idx) :
                    Integer.valueOf(bit_idx).compareTo(o.bit_idx);
        }
    }
}
