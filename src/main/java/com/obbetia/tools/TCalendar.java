/*
 * Plain holder pairing a numeric id with a display name.
 */
package com.obbetia.tools;

public class TCalendar {
    public long Id;
    public String DisplayName;
}
