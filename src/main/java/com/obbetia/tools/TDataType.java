/*
 * Plain holder pairing a data string with an integer type code.
 */
package com.obbetia.tools;

public class TDataType {
    public String Data;
    public int Type;
}
