/*
 * Starts the Capacitor web bridge with the alarm plugin exposed to web code.
 */
package cl.bradevo.app;

import android.os.Bundle;

import cl.bradevo.app.alarm.AlarmPlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge from plugins already
        // registered.
        registerPlugin(AlarmPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
