package com.garleno.djisharedlibrary.dji;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geometry2d.LineSegment;
import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.maps.LatLng;

import dji.common.error.DJIError;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionFinishedAction;
import dji.common.mission.waypoint.WaypointMissionFlightPathMode;
import dji.common.mission.waypoint.WaypointMissionGotoWaypointMode;
import dji.common.mission.waypoint.WaypointMissionHeadingMode;
import dji.common.mission.waypoint.WaypointMissionState;

/**
 * Drops reached waypoints, builds and loads a mission, uploads it, waits for READY_TO_EXECUTE,
 * then starts it. Load, upload and start errors call waypointMissionFailedToStart.
 */
class StartWaypointMissionOperation extends Operation{
    final DjiApiWrapper wrapper;
    StartWaypointMissionOperation(DjiApiWrapper wrapper, String name){super(name); this.wrapper = wrapper;}

    DJIError uploadMissionResult;
    DJIError startingMissionResult;

    ReturnValue implementation() {
        // Walks backwards so removing an entry does not shift the indices still to be visited.
        for (int i = wrapper.waypointsToStart.size() - 1; i >= 0; --i) {
            if (wrapper.waypointsToStart.get(i).reached()) {
                wrapper.waypointsToStart.get(i).notifyNotStarting();
                wrapper.waypointsToStart.remove(i);
            }
        }

        //Check if we are actually starting any more waypoints...
        if(wrapper.waypointsToStart.size() == 0){
            // Reached when every waypoint was already reached; nothing is loaded and
            // waypointMissionFailedToStart is not called.
            setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_no_waypoints_to_upload));
            return ReturnValue.FAILURE;
        }

        final WaypointMission.Builder waypointMissionBuilder = new WaypointMission.Builder();
        waypointMissionBuilder.autoFlightSpeed(wrapper.cruiseSpeed);
        waypointMissionBuilder.finishedAction(WaypointMissionFinishedAction.NO_ACTION);
        waypointMissionBuilder.headingMode(WaypointMissionHeadingMode.AUTO);
        waypointMissionBuilder.flightPathMode(WaypointMissionFlightPathMode.NORMAL);
        waypointMissionBuilder.gotoFirstWaypointMode(WaypointMissionGotoWaypointMode.POINT_TO_POINT);
        waypointMissionBuilder.setExitMissionOnRCSignalLostEnabled(false);
        waypointMissionBuilder.maxFlightSpeed(15.0f);
        if(wrapper.waypointsToStart.size() == 1){
            //A single waypoint is uploaded as two ghost waypoints along the course from the drone to it.
            final double minDistanceBetweenWaypoints = 2.0;  //meters
            // The drone and the target share one local metre frame built at the drone's position.
            final LatLngToMeters lltm = new LatLngToMeters(wrapper.latitude, wrapper.longitude);
            final Point drone = lltm.xy(wrapper.latitude, wrapper.longitude);
            final Point waypoint = lltm.xy(wrapper.waypointsToStart.get(0).position);
            final LineSegment course = new LineSegment(drone, waypoint);
            // Ghosts straddle the target by 1 m each side: a 10 m course gives 9 m and 11 m. Under
            // 3 m the first is pinned at 2 m and the second at 4 m.
            double firstSegmentDistance = course.length() - minDistanceBetweenWaypoints / 2.0;
            if(firstSegmentDistance < minDistanceBetweenWaypoints) firstSegmentDistance = minDistanceBetweenWaypoints;
            double secondSegmentDistance = firstSegmentDistance + minDistanceBetweenWaypoints;
            final LatLng firstGhostPoint = lltm.latLng(course.xy(firstSegmentDistance, 0.0));
            final LatLng secondGhostPoint = lltm.latLng(course.xy(secondSegmentDistance, 0.0));
            final dji.common.mission.waypoint.Waypoint firstGhostWaypoint = new dji.common.mission.waypoint.Waypoint(
                    firstGhostPoint.latitude, firstGhostPoint.longitude, (float)wrapper.waypointsToStart.get(0).altitude);
            waypointMissionBuilder.addWaypoint(firstGhostWaypoint);
            final dji.common.mission.waypoint.Waypoint secondGhostWaypoint = new dji.common.mission.waypoint.Waypoint(
                    secondGhostPoint.latitude, secondGhostPoint.longitude, (float)wrapper.waypointsToStart.get(0).altitude);
            waypointMissionBuilder.addWaypoint(secondGhostWaypoint);
        }else{
            // At most the first 99 waypoints are uploaded; any beyond that are not sent.
            for (int i = 0; i < wrapper.waypointsToStart.size() && i < 99; ++i) {
                final dji.common.mission.waypoint.Waypoint wp = new dji.common.mission.waypoint.Waypoint(
                        wrapper.waypointsToStart.get(i).position.latitude, wrapper.waypointsToStart.get(i).position.longitude, (float)wrapper.waypointsToStart.get(i).altitude);
                waypointMissionBuilder.addWaypoint(wp);
            }
        }
        final WaypointMission builtWaypointMission = waypointMissionBuilder.build();
        // Progress restarts at zero before loading, so a previous upload's value is not carried
        // over.
        wrapper.uploadProgress = 0.0;
        // loadMission answers synchronously; a non-null error ends the operation before any upload
        // begins.
        DJIError loadError = wrapper.missionControl.getWaypointMissionOperator().loadMission(builtWaypointMission);
        if (loadError != null) {
            setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_error_loading_mission, loadError.toString()));
            wrapper.waypointMissionFailedToStart();
            return ReturnValue.FAILURE;
        }
        // Stays true until callbackImplementation runs, on success or failure.
        wrapper.uploading = true;
        setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_uploading_mission));
        wrapper.missionControl.getWaypointMissionOperator().uploadMission(new StartWaypointMissionUploadCallback(this));
        return ReturnValue.IN_PROGRESS;
    }

    ReturnValue callbackImplementation(){
        wrapper.uploading = false;
        if(uploadMissionResult != null){
            setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_error_uploading_mission, uploadMissionResult.toString()));
            wrapper.waypointMissionFailedToStart();
            return ReturnValue.FAILURE;
        }

        //If we made it here, the mission uploaded correctly.  Wait for the mission to be ready
        //to execute before starting it.
        setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_waiting_for_mission_to_ready));
        // Polls every 500 ms for at most 20000 ms, so up to 40 checks. This blocks the thread
        // running the callback. An interrupt is ignored and still counts as a full 500 ms.
        int numberMillisecondsSinceUploadStarted = 0;
        final int numberMillisecondsUntilTimeout = 20000;//Give up waiting after 20 seconds
        final int numberMillisecondsPerCheck = 500; //Check for the ready signal twice per second.
        while (wrapper.missionControl.getWaypointMissionOperator().getCurrentState() != WaypointMissionState.READY_TO_EXECUTE &&
                numberMillisecondsSinceUploadStarted < numberMillisecondsUntilTimeout) {
            try {
                Thread.sleep(numberMillisecondsPerCheck);
            } catch (InterruptedException e) {}
            numberMillisecondsSinceUploadStarted += numberMillisecondsPerCheck;
        }
        // After a timeout the start is still attempted; any refusal comes back through
        // secondCallbackImplementation.
        setInProgressStatusDescription(StaticApp.getStr(R.string.dji_api_wrapper_starting_mission));
        wrapper.missionControl.getWaypointMissionOperator().startMission(new StartWaypointMissionStartCallback(this));
        return ReturnValue.IN_PROGRESS;
    }

    ReturnValue secondCallbackImplementation(){
        if(startingMissionResult != null){
            setFailureDescription(StaticApp.getStr(R.string.dji_api_wrapper_error_starting_mission, startingMissionResult.getDescription()));
            wrapper.waypointMissionFailedToStart();
            return ReturnValue.FAILURE;
        }

        // Recentres lltmAtNextWaypoint on the first executing waypoint, so waypointsExecuting must
        // be non-empty once the start is recorded.
        wrapper.waypointMissionSuccessfullyStarted();
        wrapper.lltmAtNextWaypoint.updateCenter(wrapper.waypointsExecuting.get(0).position.latitude, wrapper.waypointsExecuting.get(0).position.longitude);
        return ReturnValue.SUCCESS;
    }
}
