/*
 * A field-less event; listeners act on its arrival only.
 */
package com.solnevia.android.event;

public class PushUnreadCountEvent {
}
