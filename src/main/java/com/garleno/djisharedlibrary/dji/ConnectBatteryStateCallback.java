package com.garleno.djisharedlibrary.dji;

import dji.common.battery.BatteryState;

class ConnectBatteryStateCallback implements BatteryState.Callback {
    final ConnectOperation operation;
    int index;
    /**
     * This sets the slot index after construction and returns this, so creation and setup fit in
     * one expression.
     */
    BatteryState.Callback init(int a_index) {
        index=a_index;
        return this;
    }
    ConnectBatteryStateCallback(ConnectOperation operation) {
        this.operation=operation;
    }
    @Override
    public void onUpdate(BatteryState djiState) {
        try {
            //Do NOT let wrapper.aircraftBatteryInfoSlots.size() change while this code is executing since that will cause the slot at index to be something different than we expect
            if(index<operation.wrapper.aircraftBatteryInfoSlots.size()) {
                // An index at or past the slot count skips the update instead of throwing.
                DjiApiWrapper.AircraftBatteryInfo bState=operation.wrapper.aircraftBatteryInfoSlots.get(index);
                // The timestamp records when the update arrived here, not when the battery
                // measured it.
                bState.timestamp=System.currentTimeMillis();
                bState.energyPercentRemaining=djiState.getChargeRemainingInPercent();
                bState.batteryTemperature =djiState.getTemperature();
                bState.currentDraw=djiState.getCurrent();
                bState.voltage =djiState.getVoltage();
                bState.fullChargeEnergy = djiState.getFullChargeCapacity();
                bState.lifetimeRemainingPercent = djiState.getLifetimeRemaining();
                bState.numberOfDischarges = djiState.getNumberOfDischarges();
            }
        } catch(Exception ex) {
            //Update failed (probably because wrapper.aircraftBatteryInfoSlots.size() changed)
            //Do nothing
        }
    }
}
