package com.getcapacitor;

/**
 * Stand-in for Capacitor's BridgeActivity. The real bridge needs AndroidX, which is not served here,
 * so this is a plain Activity that shows nothing.
 */
public class BridgeActivity extends android.app.Activity {}
