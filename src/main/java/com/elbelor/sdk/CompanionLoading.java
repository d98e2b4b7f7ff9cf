/*
 * Two-value state, Ready or Start, with no fields or behaviour.
 */
package com.elbelor.sdk;

public enum CompanionLoading {
    Ready,
    Start;
}
