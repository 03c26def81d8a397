/*
 * Passes waypoint mission events from the DJI mission operator into the wrapper state held by the
 * connect operation. Upload events turn the last uploaded index into a progress fraction and a
 * percentage status line. Execution events notify each reached waypoint in order and move the
 * next-waypoint map marker. Start and finish events go to the wrapper's mission start and stop
 * methods, and download events are ignored.
 */
package com.garleno.djisharedlibrary.dji;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.waypoints.Waypoint;

import dji.common.error.DJIError;
import dji.common.mission.waypoint.WaypointMissionDownloadEvent;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.sdk.mission.waypoint.WaypointMissionOperatorListener;

class ConnectWaypointMissionListener implements WaypointMissionOperatorListener {
    final ConnectOperation operation;
    ConnectWaypointMissionListener(ConnectOperation operation) {
        this.operation=operation;
    }
    @Override
    public void onDownloadUpdate(@NonNull WaypointMissionDownloadEvent waypointMissionDownloadEvent) {
        // Download updates are ignored.
    }
    @Override
    public void onUploadUpdate(@NonNull WaypointMissionUploadEvent waypointMissionUploadEvent) {
        try {
            int lastUploadedWaypointNumber= waypointMissionUploadEvent.getProgress().uploadedWaypointIndex + 1;
            // A one-waypoint list is divided by two, so uploading index 0 gives 1 / 2f = 0.5 (50%)
            // and not 100%.
            if(operation.wrapper.waypointsToStart.size()==1) {
                operation.wrapper.uploadProgress = lastUploadedWaypointNumber / 2f;
            } else {
                // The float cast prevents integer division: with four waypoints and
                // uploadedWaypointIndex 2, progress is 3 / 4 = 0.75.
                operation.wrapper.uploadProgress = (float) lastUploadedWaypointNumber / operation.wrapper.waypointsToStart.size();
            }
            // The int cast truncates, so a progress of 0.755 is shown as 75.
            String statusText= StaticApp.getStr(R.string.dji_api_wrapper_uploading_mission_percent, (int)(operation.wrapper.uploadProgress * 100.0));
            operation.setInProgressStatusDescription(statusText);
        } catch(Exception ex) {
            //Ignore failures while reporting upload progress
        }
    }
    @Override
    public void onExecutionUpdate(@NonNull WaypointMissionExecutionEvent waypointMissionExecutionEvent) {
        // The target index is used as the count of waypoints already passed: target index 2 means
        // waypoints 0 and 1 have been reached.
        int djiReportedWaypointsReached=waypointMissionExecutionEvent.getProgress().targetWaypointIndex;
        // Events that arrive when no mission is executing, or that report more waypoints than the
        // list holds, are ignored. The loop catches up on skipped indices and notifies each
        // waypoint once, and its second bound keeps the index inside the list.
        if(operation.wrapper.waypointMissionExecuting && djiReportedWaypointsReached<=operation.wrapper.waypointsExecuting.size()) {
            //Execute reached waypoint callbacks until we get in sync with the DJI API
            while(operation.wrapper.numWaypointsReached<djiReportedWaypointsReached && operation.wrapper.numWaypointsReached<operation.wrapper.waypointsExecuting.size()) {
                //Notify the waypoint that it was reached.
                operation.wrapper.waypointsExecuting.get(operation.wrapper.numWaypointsReached).notifyReached();

                //Iterate reached
                operation.wrapper.numWaypointsReached++;
            }
            // After the last waypoint is reached, the marker stays where it was.
            if(operation.wrapper.numWaypointsReached<operation.wrapper.waypointsExecuting.size()) {
                //If not done, then update map marker to show the next waypoint being flown to.
                operation.wrapper.lltmAtNextWaypoint.updateCenter(operation.wrapper.waypointsExecuting.get(operation.wrapper.numWaypointsReached).position.latitude, operation.wrapper.waypointsExecuting.get(operation.wrapper.numWaypointsReached).position.longitude);
            }
        }
    }
    @Override
    public void onExecutionStart() {
        // With an empty executing list, no successful start is reported and no marker is moved.
        if(!operation.wrapper.waypointsExecuting.isEmpty()) {
            operation.wrapper.waypointMissionSuccessfullyStarted();
            //Update the map marker to show the next waypoint being flown to.
            operation.wrapper.lltmAtNextWaypoint.updateCenter(operation.wrapper.waypointsExecuting.get(0).position.latitude, operation.wrapper.waypointsExecuting.get(0).position.longitude);
        }
    }
    @Override
    public void onExecutionFinish(@Nullable DJIError djiError) {
        // This runs with or without djiError, and the error is never checked.
        operation.wrapper.waypointMissionStoppedExecuting();
    }
}
