/*
 * Runs the app through Capacitor's BridgeActivity, adding no behaviour of its own.
 */
package com.melsarel.app55ace;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
