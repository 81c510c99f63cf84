/*
 * Starts the web bridge with the run-detector plugin and passes both the launch intent and later
 * re-delivered intents to it.
 */
package dev.velrarix.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate, which starts the bridge that loads registered plugins.
    registerPlugin(RunDetectorPlugin.class);
    super.onCreate(savedInstanceState);
    RunDetectorPlugin.handleIntent(this, getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    RunDetectorPlugin.handleIntent(this, intent);
  }
}
