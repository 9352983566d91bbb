/*
 * Callback that delivers a single int result.
 */
package com.jalveria.mop;

interface IntCallback {
    void onResult( int value );
}
