/*
 * An empty event class; its type alone is the signal.
 */
package com.solnevia.android.event;

public class ProfileEvent {
}
