/*
 * Loads the layout, then gives its list a vertical LinearLayoutManager and a new ManualAdapter;
 * nothing is kept between creations, so every creation builds the list afresh.
 */
package com.garleno.sharedlibrary.manual;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.garleno.sharedlibrary.R;

/**
 * Shows the manual's pages, one image each, in a scrolling list.
 */
public class ManualActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        RecyclerView recyclerView = findViewById(R.id.manual_page_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ManualAdapter());
    }
}
