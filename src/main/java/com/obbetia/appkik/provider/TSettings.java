/*
 * Holds one settings record in memory: a type code, a refresh time, ten text and four numeric
 * parameters, matching the settings table columns in count.
 */
package com.obbetia.appkik.provider;

public class TSettings {
  /**
   * These are the values the type code can take.
   */
  public static final long TYPE_APPLICATION = 1;
  public static final long TYPE_TWITTER = 2;
  public static final long TYPE_FACEBOOK = 3;
  public static final long TYPE_FIRST_USE = 4;

  public long Type;
  public long LastRefresh;
  public String SParam1;
  public String SParam2;
  public String SParam3;
  public String SParam4;
  public String SParam5;
  public String SParam6;
  public String SParam7;
  public String SParam8;
  public String SParam9;
  public String SParam10;
  public long LParam1;
  public long LParam2;
  public long LParam3;
  public long LParam4;


  public TSettings(long type) {
    this.Type = type;
  }
  
}
