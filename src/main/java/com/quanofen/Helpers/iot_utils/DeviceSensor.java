package com.quanofen.Helpers.iot_utils;

/**
 * The device sensor MyApp can hold; nothing in the app reads it yet.
 */
public class DeviceSensor {
}
