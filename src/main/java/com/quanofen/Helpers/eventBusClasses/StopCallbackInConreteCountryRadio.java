/*
 * Holds no data; the type alone is what subscribers match on.
 */
package com.quanofen.Helpers.eventBusClasses;

public class StopCallbackInConreteCountryRadio {
}
