/*
 * Shows a drone's live status and lets the user change some of its flight settings through
 * collapsible sections, each holding a description line, a chevron shown while collapsed, and a
 * minimize bar plus an editor shown while expanded. The render override rereads every value from
 * the shared app.djiApi object, which may be null, on each call. Only that call writes the typed
 * names back. Each onClick handler calls hideAllEdits first, so opening one section closes every
 * other. The seek bar and radio listeners are attached only after the editor has been preset, and
 * they push each change straight to app.djiApi setters.
 */
package com.garleno.djisharedlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garleno.djisharedlibrary.dji.CompassCalibrationActivity;
import com.garleno.djisharedlibrary.dji.DjiApiWrapper;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;

import dji.sdk.base.DJIDiagnostics;

import java.util.ListIterator;

public class DroneSetupActivity extends PeriodicRenderingActivity {
  /**
   * Status text and the expandable error list. The error chevron is only shown while the wrapper
   * reports at least one error.
   */
  TextView droneStatus;
  TextView droneErrors;
  LinearLayout droneErrorsList;
  RelativeLayout droneErrorsChevron;
  RelativeLayout droneErrorsMinimizeBar;

  /**
   * For each editable setting there is a description TextView, an editor control, a chevron and a
   * minimize bar. hideAllEdits and the matching onClick handler keep exactly one of chevron or
   * minimize bar visible.
   */
  TextView maxFlightAltitude;
  SeekBar maxFlightAltitudeSeekBar;
  RelativeLayout maxFlightAltitudeChevron;
  RelativeLayout maxFlightAltitudeMinimizeBar;

  TextView maxFlightRadius;
  SeekBar maxFlightRadiusSeekBar;
  RelativeLayout maxFlightRadiusChevron;
  RelativeLayout maxFlightRadiusMinimizeBar;

  TextView videoBandwidthAllocation;
  SeekBar videoBandwidthAllocationSeekBar;
  RelativeLayout videoBandwidthAllocationChevron;
  RelativeLayout videoBandwidthAllocationMinimizeBar;

  TextView lostLinkProcedure;
  RadioGroup lostLinkProcedureRadioGroup;
  RadioButton lostLinkProcedureHoverRadioButton;
  RadioButton lostLinkProcedureLandRadioButton;
  RadioButton lostLinkProcedureGoHomeRadioButton;
  RelativeLayout lostLinkProcedureChevron;
  RelativeLayout lostLinkProcedureMinimizeBar;

  TextView minGoHomeAltitude;
  SeekBar minGoHomeAltitudeSeekBar;
  RelativeLayout minGoHomeAltitudeChevron;
  RelativeLayout minGoHomeAltitudeMinimizeBar;

  /**
   * Name rows pair a description with an EditText. Non-empty text typed there is sent to the drone
   * by render, not by a save button.
   */
  TextView productModel;
  TextView productName;
  EditText productNameEditText;
  RelativeLayout productNameChevron;
  RelativeLayout productNameMinimizeBar;
  TextView flightControllerFirmwareVersion;
  TextView flightControllerSerialNumber;
  TextView remoteControllerName;
  EditText remoteControllerNameEditText;
  RelativeLayout remoteControllerNameChevron;
  RelativeLayout remoteControllerNameMinimizeBar;
  TextView remoteControllerFirmwareVersion;
  TextView remoteControllerSerialNumber;
  TextView airlinkFirmwareVersion;
  TextView airlinkSerialNumber;

  TextView compass;
  Button calibrateCompass;
  RelativeLayout compassChevron;
  RelativeLayout compassMinimizeBar;

  /**
   * imuListAndButton wraps imuList plus a button. render rebuilds imuList only while the wrapper
   * is visible.
   */
  TextView imu;
  LinearLayout imuListAndButton;
  LinearLayout imuList;
  RelativeLayout imuChevron;
  RelativeLayout imuMinimizeBar;

  /**
   * Shared application singleton whose djiApi field is the single source for every value shown and
   * every setting changed here.
   */
  DjiStaticApp app;

  /**
   * Full-width rows used for each error line and each IMU row. It is shared by all views created
   * here.
   */
  static private LinearLayout.LayoutParams expandWide = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  /**
   * Zero width with weight 1, so the accelerometer and gyroscope cells in an IMU row split the row
   * width evenly.
   */
  static private LinearLayout.LayoutParams equalWidth = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
  static {
    equalWidth.weight = 1;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before any findViewById below, or every lookup would return null.
    setContentView(R.layout.activity_drone_setup);
    // Fetched once here. djiApi inside it is still checked for null at each use, since it can be
    // absent.
    app = DjiStaticApp.getInstance();

    // Each view reference is resolved once and reused by render and the click handlers for the
    // life of the activity.
    droneStatus = findViewById(R.id.drone_status_description);
    droneErrors = findViewById(R.id.drone_errors_description);
    droneErrorsList = findViewById(R.id.drone_errors_list);
    droneErrorsChevron = findViewById(R.id.drone_errors_chevron);
    droneErrorsMinimizeBar = findViewById(R.id.drone_errors_minimize_bar);

    maxFlightAltitude = findViewById(R.id.max_flight_altitude_description);
    maxFlightAltitudeSeekBar = findViewById(R.id.max_flight_altitude_seek_bar);
    maxFlightAltitudeChevron = findViewById(R.id.max_flight_altitude_chevron);
    maxFlightAltitudeMinimizeBar = findViewById(R.id.max_flight_altitude_minimize_bar);

    maxFlightRadius = findViewById(R.id.max_flight_radius_description);
    maxFlightRadiusSeekBar = findViewById(R.id.max_flight_radius_seek_bar);
    maxFlightRadiusChevron = findViewById(R.id.max_flight_radius_chevron);
    maxFlightRadiusMinimizeBar = findViewById(R.id.max_flight_radius_minimize_bar);

    videoBandwidthAllocation = findViewById(R.id.video_bandwidth_allocation_description);
    videoBandwidthAllocationSeekBar = findViewById(R.id.video_bandwidth_allocation_seek_bar);
    videoBandwidthAllocationChevron = findViewById(R.id.video_bandwidth_allocation_chevron);
    videoBandwidthAllocationMinimizeBar = findViewById(R.id.video_bandwidth_allocation_minimize_bar);

    lostLinkProcedure = findViewById(R.id.lost_link_procedure_description);
    lostLinkProcedureRadioGroup = findViewById(R.id.lost_link_procedure_radio_group);
    lostLinkProcedureHoverRadioButton = findViewById(R.id.lost_link_procedure_hover_radio_button);
    lostLinkProcedureLandRadioButton = findViewById(R.id.lost_link_procedure_land_radio_button);
    lostLinkProcedureGoHomeRadioButton = findViewById(R.id.lost_link_procedure_go_home_radio_button);
    lostLinkProcedureChevron = findViewById(R.id.lost_link_procedure_chevron);
    lostLinkProcedureMinimizeBar = findViewById(R.id.lost_link_procedure_minimize_bar);

    minGoHomeAltitude = findViewById(R.id.min_go_home_altitude_description);
    minGoHomeAltitudeSeekBar = findViewById(R.id.min_go_home_altitude_seek_bar);
    minGoHomeAltitudeChevron = findViewById(R.id.min_go_home_altitude_chevron);
    minGoHomeAltitudeMinimizeBar = findViewById(R.id.min_go_home_altitude_minimize_bar);

    productModel = findViewById(R.id.product_model_description);
    productName = findViewById(R.id.product_name_description);
    productNameEditText = findViewById(R.id.product_name_edit_text);
    productNameChevron = findViewById(R.id.product_name_chevron);
    productNameMinimizeBar = findViewById(R.id.product_name_minimize_bar);
    flightControllerFirmwareVersion = findViewById(R.id.flight_controller_firmware_version_description);
    flightControllerSerialNumber = findViewById(R.id.flight_controller_serial_number_description);
    remoteControllerName = findViewById(R.id.remote_controller_name_description);
    remoteControllerNameEditText = findViewById(R.id.remote_controller_name_edit_text);
    remoteControllerNameChevron = findViewById(R.id.remote_controller_name_chevron);
    remoteControllerNameMinimizeBar = findViewById(R.id.remote_controller_name_minimize_bar);
    remoteControllerFirmwareVersion = findViewById(R.id.remote_controller_firmware_version_description);
    remoteControllerSerialNumber = findViewById(R.id.remote_controller_serial_number_description);
    airlinkFirmwareVersion = findViewById(R.id.airlink_firmware_version_description);
    airlinkSerialNumber = findViewById(R.id.airlink_serial_number_description);

    compass = findViewById(R.id.compass_calibration_description);
    calibrateCompass = findViewById(R.id.calibrate_compass);
    compassChevron = findViewById(R.id.compass_calibration_chevron);
    compassMinimizeBar = findViewById(R.id.compass_calibration_minimize_bar);

    imu = findViewById(R.id.imu_calibration_description);
    imuListAndButton = findViewById(R.id.imu_calibration_list_and_button);
    imuList = findViewById(R.id.imu_calibration_list);
    imuChevron = findViewById(R.id.imu_calibration_chevron);
    imuMinimizeBar = findViewById(R.id.imu_calibration_minimize_bar);

    // Hide drop-down options by default
    hideAllEdits();
  }

  /**
   * Collapses every section and detaches every edit listener, returning the screen to its resting
   * state. Each onClick handler calls it before expanding its own section, so at most one section
   * is open at a time.
   */
  private void hideAllEdits() {
    droneErrorsList.setVisibility(View.GONE);
    // The error chevron hides whenever there is nothing to expand: no wrapper, a null list or an
    // empty list.
    if (app.djiApi != null) {
      if (app.djiApi.errorsList == null || app.djiApi.errorsList.isEmpty())
        droneErrorsChevron.setVisibility(View.GONE);
      else
        droneErrorsChevron.setVisibility(View.VISIBLE);
    } else
      droneErrorsChevron.setVisibility(View.GONE);
    droneErrorsMinimizeBar.setVisibility(View.GONE);

    // The listener is removed before anything else, so later setProgress calls made while
    // presetting the bar cannot write a value to the drone. SeekBar reports programmatic changes
    // to its listener, and these listeners ignore the fromUser flag.
    maxFlightAltitudeSeekBar.setOnSeekBarChangeListener(null);
    maxFlightAltitudeSeekBar.setVisibility(View.GONE);
    maxFlightAltitudeChevron.setVisibility(View.VISIBLE);
    maxFlightAltitudeMinimizeBar.setVisibility(View.GONE);

    maxFlightRadiusSeekBar.setOnSeekBarChangeListener(null);
    maxFlightRadiusSeekBar.setVisibility(View.GONE);
    maxFlightRadiusChevron.setVisibility(View.VISIBLE);
    maxFlightRadiusMinimizeBar.setVisibility(View.GONE);

    videoBandwidthAllocationSeekBar.setOnSeekBarChangeListener(null);
    videoBandwidthAllocationSeekBar.setVisibility(View.GONE);
    videoBandwidthAllocationChevron.setVisibility(View.VISIBLE);
    videoBandwidthAllocationMinimizeBar.setVisibility(View.GONE);

    // Detaching the group listener first means the setChecked calls in onClickLostLinkProcedure
    // will not send a lost-link change.
    lostLinkProcedureRadioGroup.setOnCheckedChangeListener(null);
    lostLinkProcedureRadioGroup.setVisibility(View.GONE);
    lostLinkProcedureChevron.setVisibility(View.VISIBLE);
    lostLinkProcedureMinimizeBar.setVisibility(View.GONE);

    minGoHomeAltitudeSeekBar.setOnSeekBarChangeListener(null);
    minGoHomeAltitudeSeekBar.setVisibility(View.GONE);
    minGoHomeAltitudeChevron.setVisibility(View.VISIBLE);
    minGoHomeAltitudeMinimizeBar.setVisibility(View.GONE);

    // Clearing the text stops render from pushing it to the drone. render writes the name on every
    // call while the field is non-empty.
    productNameEditText.setText("");
    productNameEditText.setVisibility(View.GONE);
    productNameChevron.setVisibility(View.VISIBLE);
    productNameMinimizeBar.setVisibility(View.GONE);

    remoteControllerNameEditText.setText("");
    remoteControllerNameEditText.setVisibility(View.GONE);
    remoteControllerNameChevron.setVisibility(View.VISIBLE);
    remoteControllerNameMinimizeBar.setVisibility(View.GONE);

    // Compass and IMU sections have no listener to detach. Only their visibility is reset.
    calibrateCompass.setVisibility(View.GONE);
    compassChevron.setVisibility(View.VISIBLE);
    compassMinimizeBar.setVisibility(View.GONE);

    imuListAndButton.setVisibility(View.GONE);
    imuChevron.setVisibility(View.VISIBLE);
    imuMinimizeBar.setVisibility(View.GONE);
  }

  /**
   * Refreshes every description from app.djiApi on each call and leaves the views unchanged when
   * no wrapper exists. It also writes any typed names back and rebuilds the IMU list when that
   * section is open.
   */
  @Override
  protected void render() {
    // Render the drone status
    if (app.djiApi != null) {
      // Drone status
      if (!app.djiApi.isConnected())
        droneStatus.setText(StaticApp.getStr(R.string.status_disconnected));
      else if (app.djiApi.hasCompassError())
        droneStatus.setText(StaticApp.getStr(R.string.status_compass_error));
      else if (app.djiApi.imuPreheating)
        droneStatus.setText(StaticApp.getStr(R.string.status_imu_preheating));
      else if (!app.djiApi.motorsOn)
        droneStatus.setText(StaticApp.getStr(R.string.status_motors_off));
      else if (app.djiApi.goingHome)
        droneStatus.setText(StaticApp.getStr(R.string.status_going_home));
      else if (app.djiApi.isWaypointMissionExecuting())
        droneStatus.setText(StaticApp.getStr(R.string.status_waypoints));
      else if (app.djiApi.flying)
        droneStatus.setText(StaticApp.getStr(R.string.status_flying));
      else
        droneStatus.setText(StaticApp.getStr(R.string.status_motors_on));
      
      // Drone errors
      if (app.djiApi.errorsList != null)
        droneErrors.setText(StaticApp.getQuantityStr(R.plurals.format_num_drone_errors, app.djiApi.errorsList.size(), app.djiApi.errorsList.size()));
      else
        droneErrors.setText(StaticApp.getStr(R.string.unknown));
      // The chevron is only updated while the list is collapsed. When expanded, the minimize bar
      // replaces it, and showing the chevron would put both on screen.
      if (droneErrorsList.getVisibility() == View.GONE) {
        if (app.djiApi.errorsList == null || app.djiApi.errorsList.isEmpty())
          droneErrorsChevron.setVisibility(View.GONE);
        else
          droneErrorsChevron.setVisibility(View.VISIBLE);
      }

      // Lost link procedure: 0 hover, 1 land, 2 go home, 3 unknown
      if (app.djiApi.lostLinkProcedure == DjiApiWrapper.LOST_LINK_PROCEDURE_HOVER)
        lostLinkProcedure.setText(StaticApp.getStr(R.string.lost_link_procedure_hover));
      else if (app.djiApi.lostLinkProcedure == DjiApiWrapper.LOST_LINK_PROCEDURE_UNKNOWN)
        lostLinkProcedure.setText(StaticApp.getStr(R.string.unknown));
      else if (app.djiApi.lostLinkProcedure == DjiApiWrapper.LOST_LINK_PROCEDURE_LAND)
        lostLinkProcedure.setText(StaticApp.getStr(R.string.lost_link_procedure_land));
      else if (app.djiApi.lostLinkProcedure == DjiApiWrapper.LOST_LINK_PROCEDURE_GO_HOME)
        lostLinkProcedure.setText(StaticApp.getStr(R.string.lost_link_procedure_go_home));
      
      // Max flight altitude
      if (app.djiApi.maxFlightAltitude >= 0)
        maxFlightAltitude.setText(app.unitFormatter.formatDistance(app.djiApi.maxFlightAltitude));
      else
        maxFlightAltitude.setText(app.unitFormatter.formatUnknownDistance());
      
      // Max flight radius
      if (app.djiApi.maxFlightRadiusEnabled) {
        // The radius is only shown when the limit is enabled. A disabled limit reads as disabled
        // whatever radius is stored.
        if (app.djiApi.maxFlightRadius >= 0)
          maxFlightRadius.setText(app.unitFormatter.formatDistance(app.djiApi.maxFlightRadius));
        else
          maxFlightRadius.setText(app.unitFormatter.formatUnknownDistance());
      } else
        maxFlightRadius.setText(StaticApp.getStr(R.string.disabled));
      
      // Video bandwidth allocation
      if (app.djiApi.videoBandwidthAllocation >= 0 && app.djiApi.videoBandwidthAllocation <= 1) {
        // The cast truncates toward zero. For example, 0.7 gives HDMI 70 and AV 30, and 0.555
        // gives 55 and 45, so the two parts always sum to 100.
        int videoBandwidthAllocationHDMI = (int)(app.djiApi.videoBandwidthAllocation*100);
        videoBandwidthAllocation.setText(StaticApp.getStr(R.string.format_video_bandwidth_allocation_hdmi_av, videoBandwidthAllocationHDMI, 100-videoBandwidthAllocationHDMI));
      } else
        videoBandwidthAllocation.setText(StaticApp.getStr(R.string.unknown));
      
      // Min go home altitude
      if (app.djiApi.minGoHomeAltitude >= 0)
        minGoHomeAltitude.setText(app.unitFormatter.formatDistance(app.djiApi.minGoHomeAltitude));
      else
        minGoHomeAltitude.setText(app.unitFormatter.formatUnknownDistance());

      // Product model
      if (app.djiApi.getModelDisplayName() != null)
        productModel.setText(app.djiApi.getModelDisplayName());
      else
        productModel.setText(StaticApp.getStr(R.string.unknown));
      
      // Product name
      if (!productNameEditText.getText().toString().isEmpty())
        app.djiApi.setProductName(productNameEditText.getText().toString());
      // The displayed name is read right after the write above, so it shows whatever productName
      // the wrapper holds at that moment.
      if (app.djiApi.productName != null)
        productName.setText(app.djiApi.productName);
      else
        productName.setText(StaticApp.getStr(R.string.unknown));

      // Flight controller
      if (app.djiApi.flightControllerSerialNumber != null)
        flightControllerSerialNumber.setText(app.djiApi.flightControllerSerialNumber);
      else
        flightControllerSerialNumber.setText(StaticApp.getStr(R.string.unknown));
      if (app.djiApi.flightControllerFirmwareVersion != null)
        flightControllerFirmwareVersion.setText(app.djiApi.flightControllerFirmwareVersion);
      else
        flightControllerFirmwareVersion.setText(StaticApp.getStr(R.string.unknown));

      // Remote controller
      if (app.djiApi.remoteControllerName != null)
        remoteControllerName.setText(app.djiApi.remoteControllerName);
      else
        remoteControllerName.setText(StaticApp.getStr(R.string.unknown));
      // Unlike the product name, the remote controller name is displayed before the typed text is
      // sent. The label therefore reflects the wrapper's value from before this write.
      if (!remoteControllerNameEditText.getText().toString().isEmpty())
        app.djiApi.setRemoteControllerName(remoteControllerNameEditText.getText().toString());
      if (app.djiApi.remoteControllerSerialNumber != null)
        remoteControllerSerialNumber.setText(app.djiApi.remoteControllerSerialNumber);
      else
        remoteControllerSerialNumber.setText(StaticApp.getStr(R.string.unknown));
      if (app.djiApi.remoteControllerFirmwareVersion != null)
        remoteControllerFirmwareVersion.setText(app.djiApi.remoteControllerFirmwareVersion);
      else
        remoteControllerFirmwareVersion.setText(StaticApp.getStr(R.string.unknown));

      // AirLink
      if (app.djiApi.airlinkSerialNumber != null)
        airlinkSerialNumber.setText(app.djiApi.airlinkSerialNumber);
      else
        airlinkSerialNumber.setText(StaticApp.getStr(R.string.unknown));
      if (app.djiApi.airlinkFirmwareVersion != null)
        airlinkFirmwareVersion.setText(app.djiApi.airlinkFirmwareVersion);
      else
        airlinkFirmwareVersion.setText(StaticApp.getStr(R.string.unknown));

      // Compass calibration
      int compassCalibrationState = app.djiApi.getCompassCalibrationState();
      // A failed or in-progress calibration outranks a compass error, which in turn outranks the
      // normal or unknown states.
      if (compassCalibrationState == DjiApiWrapper.COMPASS_CALIBRATION_FAILED)
        compass.setText(StaticApp.getStr(R.string.compass_calibration_failed_status));
      else if (compassCalibrationState == DjiApiWrapper.COMPASS_CALIBRATION_VERTICAL || compassCalibrationState == DjiApiWrapper.COMPASS_CALIBRATION_HORIZONTAL)
        compass.setText(StaticApp.getStr(R.string.compass_calibrating));
      else if (app.djiApi.hasCompassError())
        compass.setText(StaticApp.getStr(R.string.compass_error_calibration_recommended));
      else {
        if (compassCalibrationState == DjiApiWrapper.COMPASS_CALIBRATION_UNKNOWN)
          compass.setText(StaticApp.getStr(R.string.unknown));
        else
          compass.setText(StaticApp.getStr(R.string.compass_normal));
      }

      // IMUs
      if (app.djiApi.aircraftImus.isEmpty()) {
        imu.setText(StaticApp.getStr(R.string.unknown));
        if (imuListAndButton.getVisibility() == View.VISIBLE)
          imuList.removeAllViews();
      } else {
        // Rank each sensor state by severity; a higher rank is worse
        int worstSensorState = 0;
        ListIterator<DjiApiWrapper.ImuState> imuIterator = app.djiApi.aircraftImus.listIterator();
        while (imuIterator.hasNext()) {
          DjiApiWrapper.ImuState imuState = imuIterator.next();
          // Within one IMU, the checks run in ascending order, so a single IMU can lift the rank
          // several steps. Either sensor, gyroscope or accelerometer, is enough to match a level.
          if (worstSensorState < 1 && (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_MEDIUM_BIAS || imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_MEDIUM_BIAS))
            worstSensorState = 1;
          if (worstSensorState < 2 && (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_LARGE_BIAS || imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_LARGE_BIAS))
            worstSensorState = 2;
          if (worstSensorState < 3 && (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_IN_MOTION || imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_IN_MOTION))
            worstSensorState = 3;
          if (worstSensorState < 4 && (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_WARMING_UP || imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_WARMING_UP))
            worstSensorState = 4;
          if (worstSensorState < 5 && (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_UNKNOWN || imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_UNKNOWN))
            worstSensorState = 5;
          if (worstSensorState < 6 && (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_DATA_EXCEPTION || imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_DATA_EXCEPTION))
            worstSensorState = 6;
          if (worstSensorState < 7 && (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_CALIBRATION_FAILED || imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_CALIBRATION_FAILED))
            worstSensorState = 7;
          if (worstSensorState < 8 && (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_CALIBRATING || imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_CALIBRATING))
            worstSensorState = 8;
          if (worstSensorState < 9 && (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_DISCONNECTED || imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_DISCONNECTED))
            worstSensorState = 9;
        }
        // Ranks 0 (normal bias) and 1 (medium bias) show the same normal text.
        if (worstSensorState == 0)
          imu.setText(StaticApp.getStr(R.string.imu_normal));
        else if (worstSensorState == 1)
          imu.setText(StaticApp.getStr(R.string.imu_normal));
        else if (worstSensorState == 2)
          imu.setText(StaticApp.getStr(R.string.imu_large_bias));
        else if (worstSensorState == 3)
          imu.setText(StaticApp.getStr(R.string.imu_in_motion));
        else if (worstSensorState == 4)
          imu.setText(StaticApp.getStr(R.string.imu_warming_up));
        else if (worstSensorState == 5)
          imu.setText(StaticApp.getStr(R.string.unknown));
        else if (worstSensorState == 6)
          imu.setText(StaticApp.getStr(R.string.imu_data_exception));
        else if (worstSensorState == 7)
          imu.setText(StaticApp.getStr(R.string.imu_calibration_failed_status));
        else if (worstSensorState == 8)
          imu.setText(StaticApp.getStr(R.string.imu_calibrating));
        else if (worstSensorState == 9)
          imu.setText(StaticApp.getStr(R.string.imu_sensor_disconnected));

        // While the section is open, the list is rebuilt from scratch on every render, so it
        // always mirrors the current aircraftImus.
        if (imuListAndButton.getVisibility() == View.VISIBLE) {
          imuList.removeAllViews();
          // A fresh iterator is needed because the ranking loop above has exhausted the first one.
          imuIterator = app.djiApi.aircraftImus.listIterator();
          // The index is 1-based, so the first IMU is labelled 1 in both its accelerometer and
          // gyroscope cells.
          int imuIndex = 1;
          // Read once per rebuild and reused as top and bottom padding on every cell.
          int smallPaddingPx = getResources().getDimensionPixelSize(com.garleno.sharedlibrary.R.dimen.drone_status_bar_small_padding);
          while (imuIterator.hasNext()) {
            DjiApiWrapper.ImuState imuState = imuIterator.next();
            // Each IMU gets one horizontal row: the accelerometer cell on the left and the
            // gyroscope cell on the right.
            LinearLayout imuStatusLayout = new LinearLayout(this);
            imuStatusLayout.setLayoutParams(expandWide);
            imuStatusLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView accelerometerStatus = new TextView(this);
            accelerometerStatus.setLayoutParams(equalWidth);
            accelerometerStatus.setTextColor(getResources().getColor(com.garleno.sharedlibrary.R.color.light_grey));
            accelerometerStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.garleno.sharedlibrary.R.dimen.minor_text_size));
            accelerometerStatus.setPadding(0, smallPaddingPx, 0, smallPaddingPx);
            String accelerometerState;
            // Any accelerometer state not listed, including the unknown constant, falls through to
            // the unknown label.
            if (imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_NORMAL_BIAS)
              accelerometerState = StaticApp.getStr(R.string.sensor_status_normal_bias);
            else if (imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_MEDIUM_BIAS)
              accelerometerState = StaticApp.getStr(R.string.sensor_status_medium_bias);
            else if (imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_LARGE_BIAS)
              accelerometerState = StaticApp.getStr(R.string.sensor_status_large_bias);
            else if (imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_IN_MOTION)
              accelerometerState = StaticApp.getStr(R.string.sensor_status_in_motion);
            else if (imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_WARMING_UP)
              accelerometerState = StaticApp.getStr(R.string.sensor_status_warming_up);
            else if (imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_DATA_EXCEPTION)
              accelerometerState = StaticApp.getStr(R.string.sensor_status_data_exception);
            else if (imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_CALIBRATION_FAILED)
              accelerometerState = StaticApp.getStr(R.string.sensor_status_calibration_failed);
            else if (imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_CALIBRATING)
              accelerometerState = StaticApp.getStr(R.string.sensor_status_calibrating);
            else if (imuState.accelerometerState == DjiApiWrapper.ImuState.SENSOR_STATE_DISCONNECTED)
              accelerometerState = StaticApp.getStr(R.string.sensor_status_disconnected);
            else
              accelerometerState = StaticApp.getStr(R.string.sensor_status_unknown);
            // The format resource takes the IMU index and the chosen state text.
            accelerometerStatus.setText(StaticApp.getStr(R.string.format_accelerometer_index_status, imuIndex, accelerometerState));
            imuStatusLayout.addView(accelerometerStatus);
            TextView gyroscopeStatus = new TextView(this);
            gyroscopeStatus.setLayoutParams(equalWidth);
            gyroscopeStatus.setTextColor(getResources().getColor(com.garleno.sharedlibrary.R.color.light_grey));
            gyroscopeStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.garleno.sharedlibrary.R.dimen.minor_text_size));
            gyroscopeStatus.setPadding(0, smallPaddingPx, 0, smallPaddingPx);
            String gyroscopeState;
            // The same mapping as the accelerometer above, applied to the gyroscope state.
            if (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_NORMAL_BIAS)
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_normal_bias);
            else if (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_MEDIUM_BIAS)
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_medium_bias);
            else if (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_LARGE_BIAS)
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_large_bias);
            else if (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_IN_MOTION)
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_in_motion);
            else if (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_WARMING_UP)
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_warming_up);
            else if (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_DATA_EXCEPTION)
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_data_exception);
            else if (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_CALIBRATION_FAILED)
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_calibration_failed);
            else if (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_CALIBRATING)
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_calibrating);
            else if (imuState.gyroscopeState == DjiApiWrapper.ImuState.SENSOR_STATE_DISCONNECTED)
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_disconnected);
            else
              gyroscopeState = StaticApp.getStr(R.string.sensor_status_unknown);
            gyroscopeStatus.setText(StaticApp.getStr(R.string.format_gyroscope_index_status, imuIndex, gyroscopeState));
            imuStatusLayout.addView(gyroscopeStatus);
            // The row is added only after both cells, so each row appears complete.
            imuList.addView(imuStatusLayout);
            ++imuIndex;
          }
        }
      }
    }
  }

  /**
   * Toggles the error list. Opening it builds one reason line and one solution line per
   * DJIDiagnostics entry. The list is built only when opened, so later errors appear only after
   * collapsing and reopening.
   */
  public void onClickDroneErrors(View v) {
    if (droneErrorsList.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      // With no wrapper or no errors, the section stays collapsed, because hideAllEdits already
      // ran.
      if (app.djiApi != null && app.djiApi.errorsList != null && !app.djiApi.errorsList.isEmpty()) {
        // Previous entries are removed so reopening does not duplicate them.
        droneErrorsList.removeAllViews();
        ListIterator<DJIDiagnostics> errorsList = app.djiApi.errorsList.listIterator();
        getResources().getDimensionPixelSize(com.garleno.sharedlibrary.R.dimen.drone_status_bar_large_padding);
        int smallPaddingPx = getResources().getDimensionPixelSize(com.garleno.sharedlibrary.R.dimen.drone_status_bar_small_padding);
        while (errorsList.hasNext()) {
          DJIDiagnostics error = errorsList.next();
          TextView reasonTextView = new TextView(this);
          reasonTextView.setLayoutParams(expandWide);
          // The reason is white in the larger text size. The solution below it is light grey in
          // the smaller size.
          reasonTextView.setTextColor(getResources().getColor(com.garleno.sharedlibrary.R.color.white));
          reasonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.garleno.sharedlibrary.R.dimen.major_text_size));
          reasonTextView.setText(error.getReason());
          reasonTextView.setPadding(0, smallPaddingPx, 0, smallPaddingPx);
          droneErrorsList.addView(reasonTextView);
          TextView solutionTextView = new TextView(this);
          solutionTextView.setLayoutParams(expandWide);
          solutionTextView.setTextColor(getResources().getColor(com.garleno.sharedlibrary.R.color.light_grey));
          solutionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.garleno.sharedlibrary.R.dimen.minor_text_size));
          solutionTextView.setText(error.getSolution());
          // The solution has no top padding, so it sits directly under its reason.
          solutionTextView.setPadding(0, 0, 0, smallPaddingPx);
          droneErrorsList.addView(solutionTextView);
        }
        // The list, chevron and bar only change after the rows are built, and only in the
        // non-empty case.
        droneErrorsList.setVisibility(View.VISIBLE);
        droneErrorsChevron.setVisibility(View.GONE);
        droneErrorsMinimizeBar.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Seek bar progress maps to altitude with an offset of 20, so progress 0 is 20 and progress 100
   * is 120. Every change, including programmatic ones, is sent to the drone.
   */
  SeekBar.OnSeekBarChangeListener maxFlightAltitudeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (app.djiApi != null)
        app.djiApi.setMaxFlightAltitude(progress+20);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
  };

  /**
   * Opens the altitude editor preset to the current value. Because hideAllEdits has detached the
   * listener, the preset does not write back.
   */
  public void onClickMaxFlightAltitude(View v) {
    if (maxFlightAltitudeSeekBar.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      // The bar is only preset for altitudes from 20 to 500, reversing the +20 offset, so 120
      // becomes progress 100. Outside that range, the bar keeps its previous position.
      if (app.djiApi != null && app.djiApi.maxFlightAltitude >= 20 && app.djiApi.maxFlightAltitude <= 500)
        maxFlightAltitudeSeekBar.setProgress(app.djiApi.maxFlightAltitude-20);
      // The listener is attached only after the preset, so the first value sent is a real user
      // change.
      maxFlightAltitudeSeekBar.setOnSeekBarChangeListener(maxFlightAltitudeSeekBarChangeListener);
      maxFlightAltitudeSeekBar.setVisibility(View.VISIBLE);
      maxFlightAltitudeChevron.setVisibility(View.GONE);
      maxFlightAltitudeMinimizeBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Progress p maps to radius p*5+15, so 0 is 15 and 97 is 500. Progress 1598 is treated as the
   * off-scale stop: it stores 8000 and disables the limit, while 1597 also gives 8000 but with the
   * limit enabled.
   */
  SeekBar.OnSeekBarChangeListener maxFlightRadiusSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (app.djiApi != null) {
        if (progress == 1598) { // 8000 m or above
          app.djiApi.setMaxFlightRadius(8000);
          app.djiApi.setMaxFlightRadiusEnabled(false);
        } else {
          app.djiApi.setMaxFlightRadius(progress*5+15);
          app.djiApi.setMaxFlightRadiusEnabled(true);
        }
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
  };

  /**
   * Opens the radius editor preset from the wrapper, treating a disabled limit as the off-scale
   * stop at 1598.
   */
  public void onClickMaxFlightRadius(View v) {
    if (maxFlightRadiusSeekBar.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      if (app.djiApi != null && app.djiApi.maxFlightRadiusEnabled) {
        // Integer division snaps to the step below. For example, 500 gives (500-15)/5 = 97, which
        // maps back to 500, while 502 also gives 97. A radius outside 15..8000 leaves the bar
        // where it was.
        if (app.djiApi.maxFlightRadius >= 15 && app.djiApi.maxFlightRadius <= 8000)
          maxFlightRadiusSeekBar.setProgress((app.djiApi.maxFlightRadius-15)/5);
      } else // Disabled; level is effectively off-scale
        maxFlightRadiusSeekBar.setProgress(1598);
      // The listener is attached after setProgress for the same reason as the altitude editor.
      maxFlightRadiusSeekBar.setOnSeekBarChangeListener(maxFlightRadiusSeekBarChangeListener);
      maxFlightRadiusSeekBar.setVisibility(View.VISIBLE);
      maxFlightRadiusChevron.setVisibility(View.GONE);
      maxFlightRadiusMinimizeBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Progress is a percentage given to HDMI. For example, 70 becomes 0.7.
   */
  SeekBar.OnSeekBarChangeListener videoBandwidthAllocationSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (app.djiApi != null)
        app.djiApi.setVideoBandwidthAllocation(progress/100.0f);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
  };

  /**
   * Opens the bandwidth editor preset to the current HDMI percentage.
   */
  public void onClickVideoBandwidthAllocation(View v) {
    if (videoBandwidthAllocationSeekBar.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      if (app.djiApi != null) {
        // Truncation matches render, so the bar and the description show the same percentage.
        int videoBandwidthAllocationPercent = (int)(app.djiApi.videoBandwidthAllocation*100);
        // An out-of-range fraction leaves the bar where it was.
        if (videoBandwidthAllocationPercent >= 0 && videoBandwidthAllocationPercent <= 100)
          videoBandwidthAllocationSeekBar.setProgress(videoBandwidthAllocationPercent);
      }
      // The listener is attached only after the preset, so opening the section sends nothing.
      videoBandwidthAllocationSeekBar.setOnSeekBarChangeListener(videoBandwidthAllocationSeekBarChangeListener);
      videoBandwidthAllocationSeekBar.setVisibility(View.VISIBLE);
      videoBandwidthAllocationChevron.setVisibility(View.GONE);
      videoBandwidthAllocationMinimizeBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Maps the checked button's id to the matching lost-link constant. Any other id, such as a
   * cleared group, sends nothing.
   */
  RadioGroup.OnCheckedChangeListener lostLinkProcedureCheckChangeListener = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedButtonId) {
      if (app.djiApi != null) {
        if (checkedButtonId == R.id.lost_link_procedure_hover_radio_button)
          app.djiApi.setLostLinkProcedure(DjiApiWrapper.LOST_LINK_PROCEDURE_HOVER);
        else if (checkedButtonId == R.id.lost_link_procedure_land_radio_button)
          app.djiApi.setLostLinkProcedure(DjiApiWrapper.LOST_LINK_PROCEDURE_LAND);
        else if (checkedButtonId == R.id.lost_link_procedure_go_home_radio_button)
          app.djiApi.setLostLinkProcedure(DjiApiWrapper.LOST_LINK_PROCEDURE_GO_HOME);
      }
    }
  };

  /**
   * Opens the lost-link options with the button matching the wrapper's current procedure checked.
   * When there is no wrapper or the value is unrecognised, all three buttons are cleared.
   */
  public void onClickLostLinkProcedure(View v) {
    if (lostLinkProcedureRadioGroup.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      // The setChecked calls here happen while the group listener is detached by hideAllEdits, so
      // presetting the buttons sends no change.
      if (app.djiApi == null) {
        lostLinkProcedureHoverRadioButton.setChecked(false);
        lostLinkProcedureLandRadioButton.setChecked(false);
        lostLinkProcedureGoHomeRadioButton.setChecked(false);
      } else if (app.djiApi.lostLinkProcedure == DjiApiWrapper.LOST_LINK_PROCEDURE_HOVER) {
        lostLinkProcedureHoverRadioButton.setChecked(true);
        lostLinkProcedureLandRadioButton.setChecked(false);
        lostLinkProcedureGoHomeRadioButton.setChecked(false);
      } else if (app.djiApi.lostLinkProcedure == DjiApiWrapper.LOST_LINK_PROCEDURE_LAND) {
        lostLinkProcedureHoverRadioButton.setChecked(false);
        lostLinkProcedureLandRadioButton.setChecked(true);
        lostLinkProcedureGoHomeRadioButton.setChecked(false);
      } else if (app.djiApi.lostLinkProcedure == DjiApiWrapper.LOST_LINK_PROCEDURE_GO_HOME) {
        lostLinkProcedureHoverRadioButton.setChecked(false);
        lostLinkProcedureLandRadioButton.setChecked(false);
        lostLinkProcedureGoHomeRadioButton.setChecked(true);
      } else {
        lostLinkProcedureHoverRadioButton.setChecked(false);
        lostLinkProcedureLandRadioButton.setChecked(false);
        lostLinkProcedureGoHomeRadioButton.setChecked(false);
      }
      // Attached last, so only a user tap on a button reaches setLostLinkProcedure.
      lostLinkProcedureRadioGroup.setOnCheckedChangeListener(lostLinkProcedureCheckChangeListener);
      lostLinkProcedureRadioGroup.setVisibility(View.VISIBLE);
      lostLinkProcedureChevron.setVisibility(View.GONE);
      lostLinkProcedureMinimizeBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The same +20 offset as the max altitude editor: progress 0 sends 20.
   */
  SeekBar.OnSeekBarChangeListener minGoHomeAltitudeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (app.djiApi != null)
        app.djiApi.setMinGoHomeAltitude(progress+20);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
  };

  /**
   * Opens the minimum go-home altitude editor. It presets the bar only for 20..500 and attaches
   * the listener afterwards, as the max altitude editor does.
   */
  public void onClickMinGoHomeAltitude(View v) {
    if (minGoHomeAltitudeSeekBar.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      if (app.djiApi != null && app.djiApi.minGoHomeAltitude >= 20 && app.djiApi.minGoHomeAltitude <= 500)
        minGoHomeAltitudeSeekBar.setProgress(app.djiApi.minGoHomeAltitude-20);
      minGoHomeAltitudeSeekBar.setOnSeekBarChangeListener(minGoHomeAltitudeSeekBarChangeListener);
      minGoHomeAltitudeSeekBar.setVisibility(View.VISIBLE);
      minGoHomeAltitudeChevron.setVisibility(View.GONE);
      minGoHomeAltitudeMinimizeBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Toggles the product name field. It opens empty, and render sends anything typed into it as the
   * new name.
   */
  public void onClickProductName(View v) {
    if (productNameEditText.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      // hideAllEdits already cleared the text, so the field opens blank and render sends nothing
      // until the user types.
      productNameEditText.setText("");
      productNameEditText.setVisibility(View.VISIBLE);
      productNameChevron.setVisibility(View.GONE);
      productNameMinimizeBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Toggles the remote controller name field, which works like the product name field.
   */
  public void onClickRemoteControllerName(View v) {
    if (remoteControllerNameEditText.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      remoteControllerNameEditText.setText("");
      remoteControllerNameEditText.setVisibility(View.VISIBLE);
      remoteControllerNameChevron.setVisibility(View.GONE);
      remoteControllerNameMinimizeBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Toggles the section that reveals the calibrate button. It changes no drone setting.
   */
  public void onClickCompass(View v) {
    if (calibrateCompass.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      calibrateCompass.setVisibility(View.VISIBLE);
      compassChevron.setVisibility(View.GONE);
      compassMinimizeBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Opens the compass calibration screen as a new activity on top of this one, passing no extras.
   */
  public void onClickCalibrateCompass(View v) {
    Intent i = new Intent(this, CompassCalibrationActivity.class);
    startActivity(i);
  }

  /**
   * Toggles the IMU section. Its row list is filled by the next render, not here.
   */
  public void onClickImu(View v) {
    if (imuListAndButton.getVisibility() == View.VISIBLE)
      hideAllEdits();
    else {
      hideAllEdits();
      imuListAndButton.setVisibility(View.VISIBLE);
      imuChevron.setVisibility(View.GONE);
      imuMinimizeBar.setVisibility(View.VISIBLE);
    }
  }

  public void onClickCalibrateImu(View v) {
    Toast.makeText(this, StaticApp.getStr(R.string.not_yet_implemented_toast), Toast.LENGTH_SHORT).show();
  }
}
