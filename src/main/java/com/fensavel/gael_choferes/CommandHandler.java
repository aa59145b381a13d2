package com.fensavel.gael_choferes;

/** The last GNSS readings, written by GpsLocator and shown by Activ_GPS_Status. */
public class CommandHandler {
    public static volatile long lastFixTime = -1;       // epoch ms of the last fix, -1 for none
    public static volatile long lastSentenceTime = -1;  // epoch ms of the last NMEA sentence, -1 for none
    public static volatile int satellitesVisible = -1;  // -1 for no information
    public static volatile int satellitesUsed;
}
