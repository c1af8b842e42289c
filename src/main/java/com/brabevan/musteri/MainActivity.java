/*
 * Registers the update plugin before super.onCreate, so the Capacitor bridge built there includes
 * it.
 */
package com.brabevan.musteri;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ApkUpdaterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
