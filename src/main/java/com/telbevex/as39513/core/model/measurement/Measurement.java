package com.telbevex.as39513.core.model.measurement;

/**
 * One decoded log entry. Channels that were not logged stay at 0.
 */
public class Measurement
{
    public double temperature;  // Celsius degrees
    public double battery;      // Volts
    public double externalSensor; // Unit according sensor
    public long timestamp;
}
