/*
 * Shows the about screen: it inflates its layout, makes the layout's toolbar the action bar and
 * turns on the up arrow.
 */
package com.ixsania.colonycounter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class ActivityAboutList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_list);

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar)
                findViewById(R.id.about_list_toolbar);
        // The toolbar must be the support action bar before getSupportActionBar can return it for
        // the up-button setting below.
        setSupportActionBar(toolbar);

        // Setup up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
