/*
 * Stand-in for React Native's ReactActivity: the activity that hosts the JavaScript app. It hands
 * the application's React host the activity while it is shown and forwards activity results.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

public class ReactActivity extends Activity {
  private ReactHost host() {
    return ((ReactApplication) getApplication()).getReactHost();
  }

  @Override
  protected void onResume() {
    super.onResume();
    host().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    host().onHostPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    host().onHostDestroy(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    host().onActivityResult(this, requestCode, resultCode, data);
  }
}
