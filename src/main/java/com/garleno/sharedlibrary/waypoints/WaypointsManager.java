/*
 * Keeps the ordered list of planned waypoints for the aircraft and turns map taps into add or move
 * actions on an undo stack, while two displayers draw markers and connecting trails from that same
 * shared list. Marker and trail clicks change selection and activation flags directly and then
 * redraw. The periodic notifyUasState call stores the aircraft's position, altitude and yaw, drops
 * reached waypoints from the front of the list and decides whether the aircraft is flying an
 * activated stretch. That stored state feeds the flight-time and drop-count estimates, which model
 * each leg as a turn followed by an accelerate, cruise and decelerate profile.
 */
package com.garleno.sharedlibrary.waypoints;

import android.graphics.Bitmap;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.undo.UndoableActionStack;

import java.util.ArrayList;
import java.util.ListIterator;

public class WaypointsManager {

    /**
     * Turn rate in radians per time unit used for the turning part of each leg; a half turn of π
     * radians costs π / (0.4π) = 2.5.
     */
    private static double uasTurnRate = Math.PI * 0.4;
    /**
     * Acceleration applied both when speeding up to and slowing down from cruise speed in
     * timeToFlyBetweenPositions.
     */
    private static double uasAccelerationRate = 2f;
    /**
     * Caps on signed vertical velocity; descent is negative because it is compared with a vertical
     * component that is negative when the leg goes down.
     */
    private static double uasMaxAscentRate = 3f;
    private static double uasMaxDescentRate = -3f;

    Map currentMap = null;

    /**
     * Flight order: index 0 is the next target, since reached waypoints are removed from the front
     * and index 0 decides uasActivated. Both displayers receive this same list instance, so it
     * must be mutated in place, never replaced.
     */
    ArrayList<WaypointInfo> waypoints = new ArrayList<WaypointInfo>();

    UndoableActionStack undoableActionStack = new UndoableActionStack();

    private boolean uasActivated = false;

    private LatLng uasLocation = null;
    private double uasAltitude = 0f;
    private double uasYaw = 0f;

    WaypointMarkerDisplayer waypointMarkerDisplayer;
    WaypointTrailDisplayer waypointTrailDisplayer;
    /**
     * Starts at the current static count so that only signals raised after construction trigger a
     * redraw in notifyUasState.
     */
    private long previousSignalCount = Waypoint.signalCount;

    /**
     * Both callbacks change WaypointInfo flags in the shared list and then call redrawWaypoints so
     * the displayers pick up the change.
     */
    public WaypointsManager(Bitmap activatedIcon, Bitmap unactivatedIcon) {
        //Creation procedure for the waypoint icons.
        waypointMarkerDisplayer = new WaypointMarkerDisplayer(waypoints,
                activatedIcon,
                unactivatedIcon,
                new OnWaypointClickCallback() {
                    @Override
                    boolean onWaypointClickCallback(WaypointInfo waypoint) {
                        if (waypoint.selected) {
                            //Tapping a selected waypoint will deselect it.
                            WaypointsManager.this.deselectAllWaypoints();
                        }
                        else {
                            //Starting (or executing) waypoints should not be selectable.
                            WaypointsManager.this.deselectAllWaypoints();
                            if (!waypoint.executing && !waypoint.starting) {
                                waypoint.selected = true;
                            }
                        }
                        WaypointsManager.this.redrawWaypoints();
                        return true;
                    }
                }
        );

        waypointTrailDisplayer = new WaypointTrailDisplayer(
                waypoints,
                new OnWaypointConnectionClickCallback() {
                    @Override
                    public void onWaypointConnectionClickCallback(WaypointInfo bWaypoint) {
                        // Activation toggling is gated by an app-wide flag and bypasses the undo
                        // stack, so it cannot be undone.
                        StaticApp staticApp = StaticApp.getInstance();
                        if (staticApp.waypointActivationEnabled) {
                            //Starting and executing waypoints cannot be toggled.
                            boolean toggleable = !bWaypoint.starting && !bWaypoint.executing;
                            if (toggleable) {
                                bWaypoint.activated = !bWaypoint.activated;
                                WaypointsManager.this.redrawWaypoints();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Clicks clear every selection before setting one, so at most one waypoint is selected through
     * the marker callback.
     */
    private void deselectAllWaypoints() {
        for (int i=0; i<waypoints.size(); ++i) {
            waypoints.get(i).selected = false;
        }
    }

    public boolean isUasActivated() {
        return uasActivated;
    }

    //Called whenever map drawings need to be refreshed.
    void redrawWaypoints() {
        waypointTrailDisplayer.update();
        waypointMarkerDisplayer.update();
    }

    /**
     * The stored location, altitude and yaw are the starting point for timeToComplete and
     * getNumDrops, so those estimates reflect the last call here.
     */
    public void notifyUasState(LatLng uasLocation, double uasAltitude, double uasYaw, boolean waypointsBeingPrepared, boolean waypointsExecuting) {
        this.uasLocation = uasLocation;
        this.uasAltitude = uasAltitude;
        this.uasYaw = uasYaw;
        waypointTrailDisplayer.notifyUasLocation(uasLocation);

        //Removes waypoints that have been reached.
        for (int i=0; waypoints.size()>0; ++i) {
            WaypointInfo wp = waypoints.get(i);
            if (wp.reached) {
                waypoints.remove(i);
                // Purges the removed waypoint's add action and its move actions from the undo
                // stack, so undo and redo no longer act on a waypoint that is gone from the list.
                undoableActionStack.removeAllDoneActionsUpToAndIncluding(wp.actionThatAddedThisWaypoint);
                for (ListIterator<MoveWaypointAction> iter = wp.actionsThatMovedThisWaypoint.listIterator(); iter.hasNext();) {
                    undoableActionStack.removeAction(iter.next());
                }
                wp.actionsThatMovedThisWaypoint.clear();
                --i;
            }
            else {
                break;
            }
        }

        // The aircraft counts as activated only while a mission is executing and the first
        // remaining waypoint is activated; otherwise it is always reported as not activated.
        if (waypointsExecuting && !waypoints.isEmpty()) {
            uasActivated = waypoints.get(0).activated;
        }
        else {
            uasActivated = false;
        }

        // Redraws only when the static Waypoint.signalCount has grown since the last redraw
        // triggered here.
        if (Waypoint.signalCount > previousSignalCount) {
            redrawWaypoints();
            previousSignalCount = Waypoint.signalCount;
        }
    }

    public void onMapClick(LatLng latLng) {
        WaypointInfo selectedWaypoint = null;
        for (int i=waypoints.size()-1; i>=0; --i) { //go backwards, so that if waypoints overlap, the most recently created one is the one selected.
            WaypointInfo waypoint = waypoints.get(i);
            if (waypoint.selected) {
                selectedWaypoint = waypoints.get(i);
                break;
            }
        }
        // With nothing selected, a tap adds a waypoint at altitude 0; otherwise it moves the
        // selected one, both as undoable actions.
        if (selectedWaypoint == null) {
            addWaypoint(latLng, 0);
        }
        else {
            undoableActionStack.doNewAction(new MoveWaypointAction(selectedWaypoint, latLng, this));
        }
    }

    public void addWaypoint(LatLng position, double altitude) {
        undoableActionStack.doNewAction(new AddWaypointAction(position, altitude, this));
    }

    public void undo() {
        undoableActionStack.undo();
    }
    public void redo() {
        undoableActionStack.redo();
    }
    public boolean undoAvailable() {
        return undoableActionStack.undoAvailable();
    }
    public String formatUndoText() {
        return undoableActionStack.formatUndoText();
    }
    public boolean redoAvailable() {
        return undoableActionStack.redoAvailable();
    }
    public String formatRedoText() {
        return undoableActionStack.formatRedoText();
    }

    public void clear() {
        undoableActionStack.doNewAction(new ClearAction(this));
    }

    /**
     * Copies each WaypointInfo into a new Waypoint in list order; an empty list returns an empty
     * result without redrawing.
     */
    public ArrayList<Waypoint> getWaypointsToStartExecution() {
        ArrayList<Waypoint> ret = new ArrayList<Waypoint>();

        if (!waypoints.isEmpty()) {
            for (int i=0; i<waypoints.size(); ++i) {
                WaypointInfo wpi = waypoints.get(i);
                Waypoint wp = new Waypoint(wpi);
                ret.add(wp);
            }
            redrawWaypoints();
        }

        return ret;
    }

    /**
     * Estimates the time for one leg: the turn from the starting yaw toward the horizontal
     * direction of travel, plus a straight-line move over the 3D distance.
     */
    private double timeToFlyBetweenPositions(LatLng start, double startAltitude, double startYaw, LatLng end, double endAltitude, double cruiseSpeed) {
        LatLngToMeters lltm = new LatLngToMeters(start);
        double x = lltm.x(end);
        double y = lltm.y(end);
        double z = endAltitude - startAltitude;
        double distance = Math.sqrt(x*x + y*y + z*z);

        double timeToYaw = 0;
        {
            // Converts yaw in degrees to a math angle in radians: yaw 0 gives π/2 (along +y) and
            // yaw 90 gives 0 (along +x).
            double mathStartYaw = Math.PI / 2 - Math.PI * startYaw / 180f;
            double startYawX = Math.cos(mathStartYaw);
            double startYawY = Math.sin(mathStartYaw);
            double horizontalDistance = Math.sqrt(x*x + y*y);
            //No turn is needed without horizontal movement.
            double yawDifference = horizontalDistance > 0 ? Math.acos(Math.max(-1, Math.min(1, (x*startYawX + y*startYawY) / horizontalDistance))) : 0;
            timeToYaw = yawDifference / uasTurnRate;
        }

        double timeToComplete;

        if (distance <= 0f) {
            //No time to fly if there's no distance to fly.
            timeToComplete = timeToYaw;
        }
        else {
            // Vertical share of the cruise speed. E.g. speed 10 over a 100 distance rising by 50
            // gives 5, above the cap of 3, so the speed is scaled by 0.6 to 6.
            double cruiseVelocityZ = cruiseSpeed * z / distance;
            if (cruiseVelocityZ > uasMaxAscentRate) {
                double scalar = uasMaxAscentRate / cruiseVelocityZ;
                cruiseSpeed *= scalar;
            }
            else if (cruiseVelocityZ < uasMaxDescentRate) {
                // For a steep descent both values are negative, so the scalar is positive and
                // below 1.
                double scalar = uasMaxDescentRate / cruiseVelocityZ;
                cruiseSpeed *= scalar;
            }

            // Trapezoidal profile. With speed 6 and acceleration 2, it takes 3 to reach speed over
            // 0.5·2·3² = 9; for a 100 distance, 82 is cruised in about 13.67, giving 6 + 13.67
            // plus the turn.
            double timeToAccelerate = cruiseSpeed / uasAccelerationRate;
            double distanceToAccelerate = 0.5f * uasAccelerationRate * timeToAccelerate * timeToAccelerate;
            if (2f * distanceToAccelerate < distance) {
                if (cruiseSpeed > 0f) {
                    double distanceToCruise = distance - 2f * distanceToAccelerate;
                    double timeToCruise = distanceToCruise / cruiseSpeed;
                    timeToComplete = timeToYaw + 2f*timeToAccelerate + timeToCruise;
                }
                else {
                    // A zero cruise speed with positive distance leaves 0 acceleration distance,
                    // so the leg never finishes and takes infinite time.
                    timeToComplete = Double.POSITIVE_INFINITY;
                }
            }
            else {
                // Too short to reach cruise speed: accelerate over half the distance and brake
                // over the other half. E.g. distance 10 with acceleration 2 gives √5 ≈ 2.24 per
                // half, about 4.47 in all.
                distanceToAccelerate = distance / 2f;
                timeToAccelerate = Math.sqrt(2f * distanceToAccelerate / uasAccelerationRate);
                timeToComplete = timeToYaw + 2f*timeToAccelerate;
            }
        }

        return timeToComplete;
    }

    /**
     * Inverse of the yaw conversion above: a target straight along +y gives atan2 = π/2, so 90 −
     * 90 = 0 degrees.
     */
    private double calculateYawTowardsEnd(LatLng start, LatLng end) {
        LatLngToMeters lltm = new LatLngToMeters(start);
        double x = lltm.x(end);
        double y = lltm.y(end);

        double mathYaw = Math.atan2(y, x);
        return 90f - 180f * mathYaw/Math.PI;
    }

    /**
     * Sums the legs from the aircraft to waypoint 0 and then between consecutive waypoints, each
     * leg starting with the heading of the previous leg. Without a known location the first leg is
     * skipped and the stored yaw starts the next leg.
     */
    public double timeToComplete(double cruiseSpeed) {
        double timeToComplete = 0f;
        double startingYaw = uasYaw;

        if (uasLocation != null && !waypoints.isEmpty()) {
            timeToComplete += timeToFlyBetweenPositions(uasLocation, uasAltitude, startingYaw, waypoints.get(0).position, waypoints.get(0).altitude, cruiseSpeed);
            startingYaw = calculateYawTowardsEnd(uasLocation, waypoints.get(0).position);
        }
        for (int i=1; i<waypoints.size(); ++i) {
            timeToComplete += timeToFlyBetweenPositions(waypoints.get(i-1).position, waypoints.get(i-1).altitude, startingYaw, waypoints.get(i).position, waypoints.get(i).altitude, cruiseSpeed);
            startingYaw = calculateYawTowardsEnd(waypoints.get(i-1).position, waypoints.get(i).position);
        }

        return timeToComplete;
    }

    /**
     * Each leg ending at an activated waypoint adds its time to a running total. A non-activated
     * waypoint closes the run, which adds ceil(total / timeBetweenDrops) drops; e.g. legs of 7 and
     * 6 with interval 4 give ceil(3.25) = 4.
     */
    public int getNumDrops(double cruiseSpeed, double timeBetweenDrops) {
        int numDrops = 0;
        double timeAlongActivatedSequence = 0f;
        double startingYaw = uasYaw;

        //Sums the drops needed over each contiguous sequence of activated waypoints.
        if (uasLocation != null && !waypoints.isEmpty()) {
            if (waypoints.get(0).activated) {
                timeAlongActivatedSequence = timeToFlyBetweenPositions(uasLocation, uasAltitude, startingYaw, waypoints.get(0).position, waypoints.get(0).altitude, cruiseSpeed);
            }
            startingYaw = calculateYawTowardsEnd(uasLocation, waypoints.get(0).position);
        }
        for (int i=1; i<waypoints.size(); ++i) {
            if (waypoints.get(i).activated) {
                timeAlongActivatedSequence += timeToFlyBetweenPositions(waypoints.get(i-1).position, waypoints.get(i-1).altitude, startingYaw, waypoints.get(i).position, waypoints.get(i).altitude, cruiseSpeed);
            }
            else {
                double numDropsDouble = timeAlongActivatedSequence / timeBetweenDrops;
                // Very large or infinite totals, such as from a zero cruise speed or a zero
                // interval, return Integer.MAX_VALUE instead of casting.
                if (numDropsDouble > Integer.MAX_VALUE - 1) {
                    return Integer.MAX_VALUE;
                }
                else {
                    numDrops += (int)Math.ceil(numDropsDouble);
                    // A negative sum means the int addition wrapped, so the count is saturated at
                    // Integer.MAX_VALUE.
                    if (numDrops < 0) {
                        return Integer.MAX_VALUE;
                    }
                }
                timeAlongActivatedSequence = 0f;
            }
            startingYaw = calculateYawTowardsEnd(waypoints.get(i-1).position, waypoints.get(i).position);
        }
        //The path may end on an activated sequence that still needs to be counted.
        double numDropsDouble = timeAlongActivatedSequence / timeBetweenDrops;
        if (numDropsDouble > Integer.MAX_VALUE - 1) {
            return Integer.MAX_VALUE;
        }
        else {
            numDrops += (int)Math.ceil(numDropsDouble);
            if (numDrops < 0) {
                return Integer.MAX_VALUE;
            }
        }

        return numDrops;
    }

    /**
     * Changes altitudes directly, with no undo action and no redraw; the backward loop order has
     * no effect on the result.
     */
    public void setAltitudeOfAllNonexecutingWaypoints(double altitude) {
        for (int i=waypoints.size()-1; i>=0; --i) {
            if (!waypoints.get(i).executing) {
                waypoints.get(i).altitude = altitude;
            }
        }
    }

    public void setAltitudeOfAllWaypoints(double altitude) {
        for (int i=0; i<waypoints.size(); ++i) {
            waypoints.get(i).altitude = altitude;
        }
    }

    /**
     * Attaches both displayers to the given map.
     */
    public void setMap(Map map) {
        this.currentMap = map;
        waypointMarkerDisplayer.drawOnMap(map);
        waypointTrailDisplayer.drawOnMap(map);
    }

    public void removeDrawing() {
        currentMap = null;
        waypointMarkerDisplayer.removeDrawing();
        waypointTrailDisplayer.removeDrawing();
    }

}
