// Stand-in for the host framework that loads this driver: only what the driver calls.
package com.tallarix.gear.device;

/** Marks a device that the host may remove at any time. */
public interface IAlwaysRemovableDevice {
}
