package com.garleno.sharedlibrary.offline_map_management;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the stored offline regions, one row each. A row opens the region in
 * OfflineMapViewerActivity and can delete it; a running download shows its progress in its row.
 * The list is read again about once a second, because a region started on
 * SpecifyRegionBoundsActivity is created after that screen has finished.
 */
public class OfflineMapManagerActivity extends PeriodicRenderingActivity {
    //State
    ArrayList<OfflineMap> offlineMaps = new ArrayList<>();
    long lastListTime = 0;

    //Widgets
    LinearLayout mapList;
    TextView noMaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Basic GUI setup.
        setContentView(R.layout.activity_offline_map_manager);

        // Widget initialization.
        mapList = findViewById(R.id.offline_map_list);
        noMaps = findViewById(R.id.offline_no_maps);
    }

    @Override
    protected void onResume() {
        super.onResume();
        listRegions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Running downloads stop updating the views of a closed screen. While it is only paused
        // (under the viewer or the bounds screen) its rows stay bound, as they are not rebuilt on
        // return unless the regions changed.
        for (OfflineMap offlineMap : offlineMaps) {
            if (offlineMap.download != null) {
                offlineMap.download.bindViews(null, null);
            }
        }
    }

    protected void render() {
        if (System.currentTimeMillis() - lastListTime > 1000) {
            listRegions();
        }
    }

    private void listRegions() {
        lastListTime = System.currentTimeMillis();
        OfflineManager.getInstance(this).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                updateList(offlineRegions);
            }

            @Override
            public void onError(String error) {
                // The rows stay as they are until the next listing.
            }
        });
    }

    /**
     * Regions already listed keep their OfflineMap, so a delete in progress stays marked. The rows
     * are only rebuilt when the set of regions changed, or when there is none, so the note shows.
     */
    private void updateList(OfflineRegion[] offlineRegions) {
        HashMap<Long, OfflineMap> previousMaps = new HashMap<>();
        for (OfflineMap offlineMap : offlineMaps) {
            previousMaps.put(offlineMap.region.getID(), offlineMap);
        }

        boolean changed = offlineRegions.length != offlineMaps.size() || offlineRegions.length == 0;
        ArrayList<OfflineMap> newMaps = new ArrayList<>(offlineRegions.length);
        for (OfflineRegion offlineRegion : offlineRegions) {
            OfflineMap offlineMap = previousMaps.get(offlineRegion.getID());
            if (offlineMap == null) {
                offlineMap = new OfflineMap(offlineRegion);
                changed = true;
            }
            newMaps.add(offlineMap);
        }

        if (changed) {
            offlineMaps = newMaps;
            buildRows();
        }
    }

    private void buildRows() {
        mapList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (OfflineMap offlineMap : offlineMaps) {
            View row = inflater.inflate(R.layout.offline_map_row, mapList, false);
            bindRow(row, offlineMap);
            mapList.addView(row);
        }
        noMaps.setVisibility(offlineMaps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void bindRow(final View row, final OfflineMap offlineMap) {
        ((TextView) row.findViewById(R.id.offline_map_title)).setText(offlineMap.title);
        ((TextView) row.findViewById(R.id.offline_map_description)).setText(offlineMap.description);
        TextView message = row.findViewById(R.id.offline_map_message);
        ProgressBar progress = row.findViewById(R.id.offline_map_progress);
        Button delete = row.findViewById(R.id.offline_map_delete);

        // Only a download of this run is linked; its message stays after it ends, and the bar
        // only while it runs. A region being deleted shows that instead.
        if (offlineMap.deleting) {
            showDeleting(message, delete);
        } else if (offlineMap.download != null) {
            message.setVisibility(View.VISIBLE);
            progress.setVisibility(offlineMap.download.downloading ? View.VISIBLE : View.GONE);
            offlineMap.download.bindViews(message, progress);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!offlineMap.deleting) {
                    StaticVariables.selectedMap = offlineMap;
                    Intent intent = new Intent(OfflineMapManagerActivity.this, OfflineMapViewerActivity.class);
                    startActivity(intent);
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteRegion(row, offlineMap);
            }
        });
    }

    private void showDeleting(TextView message, Button delete) {
        message.setVisibility(View.VISIBLE);
        message.setText(StaticApp.getStr(R.string.label_offline_deleting));
        delete.setVisibility(View.GONE);
    }

    private void deleteRegion(final View row, final OfflineMap offlineMap) {
        offlineMap.deleting = true;
        // The download would otherwise keep writing its progress over the deleting message.
        if (offlineMap.download != null) {
            offlineMap.download.bindViews(null, null);
            row.findViewById(R.id.offline_map_progress).setVisibility(View.GONE);
        }
        showDeleting((TextView) row.findViewById(R.id.offline_map_message), (Button) row.findViewById(R.id.offline_map_delete));

        offlineMap.region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
            @Override
            public void onDelete() {
                listRegions();
            }

            @Override
            public void onError(String error) {
                offlineMap.deleting = false;
                Toast.makeText(OfflineMapManagerActivity.this, StaticApp.getStr(R.string.label_offline_delete_failed, error), Toast.LENGTH_LONG).show();
                // The rows are built again, so this one gets its delete button back.
                buildRows();
            }
        });
    }

    public void onClickAddRegion(View view) {
        Intent intent = new Intent(this, SpecifyRegionBoundsActivity.class);
        startActivity(intent);
    }
}
