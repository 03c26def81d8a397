/*
 * Tests the Operation state machine through a subclass whose SDK answer the test sets, and checks
 * the waypoint arrival rule against a simulated aircraft. In the first two tests, execute() sends
 * a request only when the prerequisites have succeeded and no run is under way; settle() then ends
 * the run through executeCallback(), and the status strings are checked after it. The waypoint
 * test calls DjiApiWrapper.manage() while idling the Robolectric main looper, first until a
 * location exists and then while the mission runs. Its steps must go in this order: location,
 * waypoints added, mission started, then managing.
 */
package com.garleno.djisharedlibrary.dji;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.waypoints.Waypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import dji.sdk.products.Simulation;

import static com.garleno.sharedlibrary.StaticApp.getStr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the drone link rests on: the Operation state machine and the waypoint arrival radius.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {

    /** An operation whose SDK answer the test gives; it counts the requests it sends. */
    private static class AnsweredOperation extends Operation {
        /**
         * Incremented only in implementation(), so it counts the execute() calls that actually
         * sent a request.
         */
        int requests = 0;
        /**
         * The result callbackImplementation() reports; until settle() changes it, a run stays in
         * progress.
         */
        ReturnValue answer = ReturnValue.IN_PROGRESS;

        AnsweredOperation(String name) {
            super(name);
        }

        @Override
        ReturnValue implementation() {
            requests++;
            // Always in progress here, so the outcome comes only from a later settle().
            return ReturnValue.IN_PROGRESS;
        }

        @Override
        ReturnValue callbackImplementation() {
            if (answer == ReturnValue.FAILURE) {
                // The failure text the failed-status formats embed, so statuses read e.g. with "no
                // link".
                setFailureDescription("no link");
            }
            return answer;
        }

        void settle(ReturnValue result) {
            answer = result;
            // Runs the callback path as an SDK answer would, so the operation leaves its
            // in-progress state with this result.
            executeCallback();
        }
    }

    @Test
    public void prerequisitesHoldAnOperationBackUntilTheWholeChainSucceeded() {
        AnsweredOperation register = new AnsweredOperation("register");
        AnsweredOperation connect = new AnsweredOperation("connect");
        AnsweredOperation takeoff = new AnsweredOperation("takeoff");
        connect.addPrerequisite(register);
        takeoff.addPrerequisite(connect);

        takeoff.execute();
        // connect, the direct prerequisite, is the one named in the status, although register is
        // unrun too.
        assertEquals(0, takeoff.requests);
        assertFalse(takeoff.inProgress());
        assertEquals(getStr(R.string.format_unsuccessful_prerequisite, "connect", getStr(R.string.not_yet_executed)),
                takeoff.executeAndGetStatus());

        register.execute();
        register.settle(Operation.ReturnValue.SUCCESS);
        takeoff.execute();
        // register succeeded but connect has not run, so takeoff still sends nothing.
        assertEquals(0, takeoff.requests);

        connect.execute();
        connect.settle(Operation.ReturnValue.SUCCESS);
        takeoff.execute();
        assertEquals(1, takeoff.requests);
        assertTrue(takeoff.inProgress());
    }

    @Test
    public void aRunInProgressIsNotRepeatedAndAFailedRunIsRetried() {
        AnsweredOperation takeoff = new AnsweredOperation("takeoff");
        takeoff.execute();
        takeoff.execute();
        // The second execute() found the first run still in progress and sent no request.
        assertEquals(1, takeoff.requests);
        assertTrue(takeoff.lastExecutionWasAlreadyInProgress());
        assertEquals(getStr(R.string.already_in_progress), takeoff.executeAndGetStatus());

        takeoff.settle(Operation.ReturnValue.FAILURE);
        assertTrue(takeoff.failed());
        assertFalse(takeoff.inProgress());
        assertEquals(getStr(R.string.format_failed_status, "no link"), takeoff.getStatus());

        takeoff.execute();
        // After a failure execute() sends again; while retrying, the status keeps the last failure
        // text.
        assertEquals(2, takeoff.requests);
        assertFalse(takeoff.lastExecutionWasAlreadyInProgress());
        assertEquals(getStr(R.string.format_failed_status_retrying, "no link"), takeoff.getStatus());

        takeoff.settle(Operation.ReturnValue.SUCCESS);
        assertTrue(takeoff.successful());
        assertFalse(takeoff.failed());
        assertEquals(getStr(R.string.success), takeoff.getStatus());
    }

    @Test
    public void aWaypointIsReachedWithinTwoMetres() {
        DjiApiWrapper api = new DjiApiWrapper();
        // Up to 40 rounds of 50 ms looper time, 2 s in all, for the simulation to report a
        // location.
        for (int i = 0; i < 40 && !api.hasRelevantUasLocation(); i++) {
            api.manage();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(api.hasRelevantUasLocation());

        // The aircraft stands at home. Offsets (east, north, up) of 1.2, 1.0, 1.0 m are 1.85 m
        // away; 1.5, 1.5, 0 m are 2.12 m away.
        StaticApp app = StaticApp.getInstance();
        app.waypointsManager.addWaypoint(offset(api, 1.2, 1.0), api.altitude + 1.0);
        app.waypointsManager.addWaypoint(offset(api, 1.5, 1.5), api.altitude);
        ArrayList<Waypoint> waypoints = app.waypointsManager.getWaypointsToStartExecution();
        api.waypointsToStart = waypoints;
        // Hands over the list and marks the mission started; the aircraft is not moved, as the
        // last assertion checks, so arrival is judged from distance alone.
        api.waypointMissionSuccessfullyStarted();
        for (int i = 0; i < 10; i++) {
            api.manage();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, api.getNumWaypointsReached());
        assertTrue(waypoints.get(0).reached());
        assertFalse(waypoints.get(1).reached());
        assertEquals(Simulation.homeLatitude(), api.latitude, 1e-9);
    }

    private static LatLng offset(DjiApiWrapper api, double east, double north) {
        // The radius 6371000 m times π/180 gives about 111195 m per degree of latitude; a degree
        // of longitude shrinks by cos(latitude), so at 60° one metre east is about 1/55597 degree.
        double metresPerDegree = Math.toRadians(6371000);
        return new LatLng(api.latitude + north / metresPerDegree,
                api.longitude + east / (metresPerDegree * Math.cos(Math.toRadians(api.latitude))));
    }
}
