/*
 * Stand-in for Meta Audience Network's AdSettings (the served 5.8.0 lacks data processing options): keeps the options it is given.
 */
package com.facebook.ads;

public class AdSettings {
    private static String[] dataProcessingOptions = new String[0];
    private static int country;
    private static int state;

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        AdSettings.country = country;
        AdSettings.state = state;
    }
}
