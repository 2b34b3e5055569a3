/*
 * Shows a list of this app's screens and opens the one the user taps. Each class in SCREENS
 * becomes a row titled with its manifest label, in array order, so a row's position is also its
 * index into SCREENS. A screen class missing from the manifest stops onCreate with an exception.
 */
package com.zaldenex.freemusic2018tiuk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher and the screens' parent: lists the screens by their manifest labels. */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** The screens in the build, in list order. */
    static final Class<?>[] SCREENS = {
            Audio439152.class,
            Audio439153.class,
            Audio439141.class,
            Audio439150.class,
            Audio439096.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        ArrayAdapter<CharSequence> titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (Class<?> screen : SCREENS) {
            try {
                // loadLabel gives the activity's own label, or the application's label when the
                // activity has none.
                titles.add(getPackageManager().getActivityInfo(new ComponentName(this, screen), 0).loadLabel(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(screen.getName() + " is not in the manifest", e);
            }
        }
        list.setAdapter(titles);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter was filled in SCREENS order, so the tapped position indexes the same class
        // directly.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
