/*
 * A plain record for a separator: id, list position and previous value, with either a numeric or a
 * string value.
 */
package com.obbetia.widget;

public class Separator {
  public int Id;
  public int Position;
  public long Value;
  public String sValue;
  public int Previous;
  
  public Separator(int a_Id, int a_Position, long a_Value, int a_Previous) {
    Id = a_Id;
    Position = a_Position;
    Value = a_Value;
    Previous = a_Previous;
  }
  public Separator(int a_Id, int a_Position, String a_sValue, int a_Previous) {
    Id = a_Id;
    Position = a_Position;
    sValue = a_sValue;
    Previous = a_Previous;
  }

}
