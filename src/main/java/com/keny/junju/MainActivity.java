package com.keny.junju;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run first, because it reads config.xml and sets launchUrl.
        super.onCreate(savedInstanceState);
        // launchUrl is set from the content tag of res/xml/config.xml
        loadUrl(launchUrl);
    }
}
