// Stand-in for the printer SDK's Bluetooth service (no registry serves the SDK).
package com.zj.btsdk;

/**
 * Stand-in for the printer SDK's Bluetooth service (the SDK is not served by any registry): the
 * app only declares fields of this type and never calls it.
 */
public class BluetoothService {
}
