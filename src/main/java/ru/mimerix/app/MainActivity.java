/*
 * Hosts the app's web bridge and registers the LampaPhone plugin before the bridge is created.
 */
package ru.mimerix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Плагин регистрируется до super.onCreate(), чтобы мост подключил его при создании.
        registerPlugin(LampaPhone.class);

        super.onCreate(savedInstanceState);
    }
}
