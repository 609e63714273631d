/*
 * Contract through which a host drives an SDK module. init and show hand the module the current
 * activity and a data string, and hide takes it away. The remaining methods relay the host
 * activity's life-cycle callbacks and activity results.
 */
package vn.lanbevan.sdk.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A module of the SDK (such as the event module) driven by the host activity's life cycle.
 */
public interface IModuleSDK {
    public void init(Activity activity, String data);

    public void show(Activity activity, String data);

    public void hide(Activity activity);

    public void onStart();

    public void onResume();

    public void onRestart();

    public void onPause();

    public void onStop();

    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onCreate(Bundle savedInstanceState);

    public void onSaveInstanceState(Bundle outState);

    public void onDestroy();
}
