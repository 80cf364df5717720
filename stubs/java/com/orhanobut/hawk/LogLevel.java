package com.orhanobut.hawk;

/**
 * Replacement for Hawk 1.x's log level; accepted by HawkBuilder and ignored.
 */
public enum LogLevel {
    FULL
}
