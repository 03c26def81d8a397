/*
 * Connects to a DJI product and wires the shared DjiApiWrapper to it: it stores the product,
 * remote controller, flight controller, compass, batteries, air link and mission control, and
 * registers the wrapper's callbacks on them. implementation() asks the SDK to start a connection
 * and returns IN_PROGRESS. The result then comes from callbackImplementation(), run through
 * Operation.executeCallback(), or at once when no connection was started. A missing component
 * marks failure, but the later steps still run, so everything the SDK does return gets wired. The
 * wrapper's battery lists persist across calls and are grown or trimmed to the current battery
 * count.
 */
package com.garleno.djisharedlibrary.dji;

import com.garleno.sharedlibrary.R;

import dji.common.battery.BatteryState;
import dji.common.error.DJIError;
import dji.common.mission.waypoint.WaypointMissionDownloadEvent;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.sdk.base.DJIDiagnostics;
import dji.sdk.battery.Battery;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.waypoint.WaypointMissionOperatorListener;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;

import java.util.List;

import static com.garleno.sharedlibrary.StaticApp.getStr;

/**
 * The same instance may be connected more than once. The listener and battery bookkeeping it keeps
 * let a later call replace earlier registrations instead of stacking them.
 */
class ConnectToProductOperation extends Operation
{
    /**
     * The wrapper whose fields receive the product's components and whose callbacks and listeners
     * are registered on them.
     */
    final DjiApiWrapper djiApiWrapper;
    // The waypoint operator listener added by the last connect, removed before a retry adds a new one
    private WaypointMissionOperatorListener preparationProgressHandler = null;

    ConnectToProductOperation(DjiApiWrapper djiApiWrapper, String name)
    {
        super(name);
        this.djiApiWrapper = djiApiWrapper;
    }

    @Override
    ReturnValue implementation()
    {
        // A connection that already succeeded is not restarted. forceExecute() clears the success
        // flag first, so it does reconnect.
        if(successful())
            return ReturnValue.SUCCESS;

        // A true result means the SDK is connecting and the outcome arrives later. The operation
        // stays in progress until callbackImplementation() is run through executeCallback().
        if(DJISDKManager.getInstance().startConnectionToProduct())
        {
            setInProgressStatusDescription(getStr(R.string.dji_api_wrapper_started_connecting));
            return ReturnValue.IN_PROGRESS;
        }
        else
        {
            // When no connection was started, the product's current state is checked right away,
            // and that check's result becomes this operation's result.
            return callbackImplementation();
        }
    }

    ReturnValue callbackImplementation()
    {
        // Failures do not return early. Each check sets its own description and later ones
        // overwrite earlier ones, so the reported text is that of the last failed check. For
        // example, with no air link and no mission control, the mission control message is shown.
        boolean failure = false;
        djiApiWrapper.djiProduct = DJISDKManager.getInstance().getProduct();
        if(djiApiWrapper.djiProduct == null)
        {
            setFailureDescription(getStr(R.string.dji_api_wrapper_disconnected_from_controller));
            failure = true;
        }
        else
        {
            djiApiWrapper.djiProductModel = djiApiWrapper.djiProduct.getModel();
            // The wrapper's product listener is registered on every call, on whichever product is
            // current.
            djiApiWrapper.djiProduct.setBaseProductListener(djiApiWrapper.djiBaseProductListener);
            if(djiApiWrapper.djiProduct instanceof Aircraft)
            {
                Aircraft djiAircraft = (Aircraft)djiApiWrapper.djiProduct;
                djiApiWrapper.remoteController = djiAircraft.getRemoteController();
                // Everything below needs a connected remote controller. Without one, only the
                // controller-disconnected failure is reported and nothing further is wired.
                if(djiApiWrapper.remoteController != null && djiApiWrapper.remoteController.isConnected())
                {
                    // A disconnected aircraft marks failure, but setup continues so that
                    // components the SDK still returns get their callbacks.
                    if(!djiAircraft.isConnected())
                    {
                        // The drone is currently disconnected.
                        setFailureDescription(getStr(R.string.dji_api_wrapper_disconnected_from_drone));
                        failure = true;
                    }

                    djiApiWrapper.flightController = djiAircraft.getFlightController();
                    if(djiApiWrapper.flightController == null)
                    {
                        setFailureDescription(getStr(R.string.dji_api_wrapper_couldnt_initialize_flight_controller));
                        failure = true;
                    }
                    else
                    {
                        FlightController.OnboardSDKDeviceDataCallback djiReceiveDataCallback = new FlightController.OnboardSDKDeviceDataCallback()
                        {
                            @Override
                            public void onReceive(byte[] bytes)
                            {
                            }
                        };
                        djiApiWrapper.flightController.setOnboardSDKDeviceDataCallback(djiReceiveDataCallback);

                        // get compass data
                        djiApiWrapper.compass = djiApiWrapper.flightController.getCompass();
                        if(djiApiWrapper.compass == null)
                        {
                            setFailureDescription(getStr(R.string.dji_api_wrapper_couldnt_initialize_compass));
                            failure = true;
                        }

                        // get IMU data
                        djiApiWrapper.flightController.setIMUStateCallback(djiApiWrapper.imuStateCallback);
                    }

                    List<Battery> batteries = djiAircraft.getBatteries();
                    if(batteries == null)
                    {
                        setFailureDescription(getStr(R.string.dji_api_wrapper_couldnt_get_battery_information));
                        failure = true;
                    }
                    else
                    {
                        // Battery information for each slot
                        for(int i=djiApiWrapper.aircraftBatteryInfoSlots.size(); i<batteries.size(); ++i)
                        {
                            // Slots and their callbacks only grow, starting from the current slot
                            // count. With 2 slots and 3 batteries only index 2 is added, and a
                            // later call with 1 battery keeps all 3 slots.
                            djiApiWrapper.aircraftBatteryInfoSlots.add(djiApiWrapper.new AircraftBatteryInfo());
                            // The anonymous class takes its index through init() because the loop
                            // variable changes and cannot be captured. Each callback therefore
                            // always updates the slot at the index it was created for.
                            BatteryState.Callback batteryStateUpdateCallback = new BatteryState.Callback()
                            {
                                int indexOfBattery;

                                BatteryState.Callback init(int index)
                                {
                                    indexOfBattery = index;
                                    return this;
                                }

                                @Override
                                public void onUpdate(final BatteryState batteryState)
                                {
                                    djiApiWrapper.aircraftBatteryInfoSlots.get(indexOfBattery).updateBatteryStateDJI(batteryState, indexOfBattery);
                                }
                            }.init(i);
                            djiApiWrapper.batteryStateUpdateCallbacks.add(batteryStateUpdateCallback);
                        }

                        // A callback is set again only when the battery at an index is a different
                        // object from the one recorded there. An unchanged battery is not
                        // re-registered on each connect.
                        for(int i=0; i<batteries.size(); ++i)
                        {
                            Battery bat = batteries.get(i);
                            if(djiApiWrapper.djiBatteriesWithCallbacksSet.size()>i)
                            {
                                if(djiApiWrapper.djiBatteriesWithCallbacksSet.get(i) != bat) // if we are trying to overwrite, that means it's potentially a different one
                                {
                                    bat.setStateCallback(djiApiWrapper.batteryStateUpdateCallbacks.get(i));
                                    djiApiWrapper.djiBatteriesWithCallbacksSet.set(i,bat);
                                }
                            }
                            else
                            {
                                bat.setStateCallback(djiApiWrapper.batteryStateUpdateCallbacks.get(i));
                                djiApiWrapper.djiBatteriesWithCallbacksSet.add(bat);
                            }
                        }
                        // aircraftBatteries mirrors the current battery count: this loop appends
                        // slots for new indices and the next removes from the end. For example,
                        // with 3 entries and 2 batteries, index 2 is removed while its slot stays
                        // in aircraftBatteryInfoSlots.
                        for(int i=djiApiWrapper.aircraftBatteries.size(); i<batteries.size(); ++i)
                            djiApiWrapper.aircraftBatteries.add(djiApiWrapper.aircraftBatteryInfoSlots.get(i));
                        for(int i=djiApiWrapper.aircraftBatteries.size()-1; i>=batteries.size(); --i)
                            djiApiWrapper.aircraftBatteries.remove(i);
                    }

                    // A missing air link is reported with the same drone-disconnected text as a
                    // disconnected aircraft.
                    djiApiWrapper.airLink = djiAircraft.getAirLink();
                    if(djiApiWrapper.airLink != null)
                    {
                        djiApiWrapper.airLink.setUplinkSignalQualityCallback(djiApiWrapper.uplinkSignalInformationCallback);
                        djiApiWrapper.airLink.setDownlinkSignalQualityCallback(djiApiWrapper.downlinkSignalInformationCallback);
                    }
                    else
                    {
                        setFailureDescription(getStr(R.string.dji_api_wrapper_disconnected_from_drone));
                        failure = true;
                    }

                    djiApiWrapper.missionControl = DJISDKManager.getInstance().getMissionControl();
                    if(djiApiWrapper.missionControl == null)
                    {
                        setFailureDescription(getStr(R.string.dji_api_wrapper_couldnt_initialize_mission_control));
                        failure = true;
                    }
                    else
                    {
                        djiApiWrapper.missionControl.addListener(djiApiWrapper.missionProgressStatusCallback);
                        if(preparationProgressHandler != null)
                            djiApiWrapper.missionControl.getWaypointMissionOperator().removeListener(preparationProgressHandler);
                        // Only execution start and finish are handled. Each sets the wrapper's
                        // missionInProgress flag and passes the start or finish player to
                        // onSpeakerPlay, together with the battery slots and speaker state; the
                        // other events are ignored.
                        preparationProgressHandler = new WaypointMissionOperatorListener()
                        {
                            @Override
                            public void onDownloadUpdate(WaypointMissionDownloadEvent waypointMissionDownloadEvent)
                            {

                            }

                            @Override
                            public void onUploadUpdate(WaypointMissionUploadEvent waypointMissionUploadEvent)
                            {

                            }

                            @Override
                            public void onExecutionUpdate(WaypointMissionExecutionEvent waypointMissionExecutionEvent)
                            {

                            }

                            @Override
                            public void onExecutionStart()
                            {
                                djiApiWrapper.missionInProgress = true;
                                djiApiWrapper.onSpeakerPlay(djiApiWrapper.missionStartedPlayer,djiApiWrapper.aircraftBatteryInfoSlots, djiApiWrapper.speakerQueue, djiApiWrapper.speakerCurrentlySpeaking);
                            }

                            @Override
                            public void onExecutionFinish(DJIError djiError)
                            {
                                djiApiWrapper.missionInProgress = false;
                                djiApiWrapper.onSpeakerPlay(djiApiWrapper.missionFinishedPlayer,djiApiWrapper.aircraftBatteryInfoSlots, djiApiWrapper.speakerQueue, djiApiWrapper.speakerCurrentlySpeaking);
                            }
                        };
                        djiApiWrapper.missionControl.getWaypointMissionOperator().addListener(preparationProgressHandler);
                    }

                    // Each diagnostics update replaces the wrapper's errorsList, so only the
                    // latest list is kept.
                    djiAircraft.setDiagnosticsInformationCallback(new DJIDiagnostics.DiagnosticsInformationCallback()
                    {
                        @Override
                        public void onUpdate(List<DJIDiagnostics> djiDiagnostics)
                        {
                            djiApiWrapper.errorsList = djiDiagnostics;
                        }
                    });
                }
                else
                {
                    // The remote controller is not connected
                    setFailureDescription(getStr(R.string.dji_api_wrapper_disconnected_from_controller));
                    failure = true;
                }
            }
            else
            {
                // The connected product is not an aircraft
                setFailureDescription(getStr(R.string.dji_api_wrapper_connected_product_is_not_a_drone));
                failure = true;
            }
        }

        // Only the Valid flags are reset. The component fields assigned above keep whatever the
        // SDK returned, including null.
        if(failure)
        {
            // Clear all values which were unset as a result of disconnection
            djiApiWrapper.lostLinkProcedureValid                  = false;
            djiApiWrapper.minGoHomeAltitudeValid                  = false;
            djiApiWrapper.maxFlightAltitudeValid                  = false;
            djiApiWrapper.maxFlightRadiusValid                    = false;
            djiApiWrapper.maxFlightRadiusEnabledValid             = false;
            djiApiWrapper.productNameValid                        = false;
            djiApiWrapper.flightControllerSerialNumberValid       = false;
            djiApiWrapper.flightControllerFirmwareVersionValid    = false;
            djiApiWrapper.remoteControllerNameValid               = false;
            djiApiWrapper.remoteControllerSerialNumberValid       = false;
            djiApiWrapper.remoteControllerFirmwareVersionValid    = false;
            djiApiWrapper.airlinkFirmwareVersionValid             = false;
            djiApiWrapper.airlinkSerialNumberValid                = false;
            djiApiWrapper.videoBandwidthAllocationValid           = false;

            // executeCallback() records this as failed, with the last description set above.
            return ReturnValue.FAILURE;
        }
        // Reached only when every check above passed.
        return ReturnValue.SUCCESS;
    }
}
