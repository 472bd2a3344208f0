/*
 * Holds the fixed set of licence states as plain enum constants, with no data or behaviour.
 */
package com.telteno.ms.settings;

/**
 * The licence state that the update server reported last.
 */
public enum ServiceState {
    Undefined,
    Subscribed,
    Resigned,
    Valid,
    Trial,
    Free,
    Expired
}
