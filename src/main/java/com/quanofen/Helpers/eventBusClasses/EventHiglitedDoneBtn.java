/*
 * Holds no data; only the type of this event tells subscribers anything.
 */
package com.quanofen.Helpers.eventBusClasses;

public class EventHiglitedDoneBtn {
}
