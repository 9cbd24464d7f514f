/*
 * Holds one pin pair, from and to, and is Serializable.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class WiringStruct implements Serializable {
    public int fromPin;
    public int toPin;
}
