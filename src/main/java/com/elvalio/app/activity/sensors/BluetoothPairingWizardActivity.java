/*
 * Runs a pairing wizard that finds a Bluetooth sensor, pairs it if needed and adds it to the
 * shared SensorList. Start-up checks Bluetooth (and, on Android 12 and later, scan and connect
 * permissions), then location permission and GPS, and only then schedules a scan. A scan runs in
 * two phases held in currentScanningProcess: a Low Energy phase for the requested sensor type,
 * when an LE scanner exists, followed by a Classic phase for all devices. The scanner callbacks
 * gather results into verifiedDevices, and analyzeDevices then either offers a retry, selects the
 * single match, or lets the user pick from the list. Choosing an unpaired device starts bonding,
 * and a paired or newly bonded one is saved before the activity finishes with RESULT_OK.
 */
package com.elvalio.app.activity.sensors;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.bluetooth.BluetoothClassicHelper;
import com.elvalio.kit.bluetooth.BluetoothClassicScanner;
import com.elvalio.kit.bluetooth.BluetoothScanner;
import com.elvalio.kit.bluetooth.BluetoothScanner.ScannerId;
import com.elvalio.kit.bluetooth.SupportedDevice;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.util.AlertUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Map;

public class BluetoothPairingWizardActivity extends BaseActivity implements BluetoothScanner.BluetoothScannerListener{
	/**
	 * Request code for the runtime fine-location request, matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
	/**
	 * Request code checked in onActivityResult for the enable-Bluetooth case; Bluetooth enabling
	 * in this class is launched through requestBluetooth, not through this code.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Passed to startResolutionForResult in enableGPS, so the location-settings dialog's answer
	 * comes back to onActivityResult under this code.
	 */
	private static final int REQUEST_ENABLE_GPS = 2;
	private static final String TAG = "BluetoothPairingWizardActivity";
	/**
	 * True only when getLeScanner returned a scanner in onCreate, so the LE phase never runs with
	 * a null leScanner; the "scan non-LE devices" dialog button sets it to false for the rest of
	 * this activity's life.
	 */
	private boolean isLeSupported = false;

	//UI
	ProgressBar scanningView;
	ImageView scanningCompleteView;
	TextView scanningText;
	ListView deviceListView;
	TextView chooseAvailableSensorTextView;
	TextView tvSensorsFound;
	LinearLayout upgradeHint;
	
	//Helpers
    private BluetoothManager mBluetoothManager;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
	/**
	 * May be null when Low Energy scanning is unavailable, which is why each use outside the LE
	 * phase checks for null.
	 */
	private BluetoothScanner leScanner;
	/**
	 * Classic scanner, always created in onCreate and used unchecked everywhere, including
	 * onDestroy.
	 */
	private BluetoothScanner scanner;
	/**
	 * Public request code for callers; nothing in this class reads it.
	 */
	public final static int REQUEST_BLUETOOTH_PAIRING_REQUEST_CODE = 1010;

	/**
	 * Starts the wizard without a sensor type extra, so onCreate falls back to SENSOR_TYPE_BPM.
	 */
	public static void launch(AppCompatActivity sourceActivity){
		Intent launchIntent = new Intent(sourceActivity.getApplicationContext(), 
				BluetoothPairingWizardActivity.class);
		
		sourceActivity.startActivity(launchIntent);
	}
	
	/**
	 * Intent extra key for the sensor type that the LE phase filters on and that LE devices are
	 * saved with.
	 */
	private static final String PAIRING_WIZARD_SENSOR_TYPE = "bluetooth_pairing_wizard_sensor_type";
	/**
	 * Like launch, but the LE phase scans for the given sensor type instead of the BPM default.
	 */
	public static void launchForSensorType(AppCompatActivity sourceActivity, int sensorType){
		Intent launchIntent = new Intent(sourceActivity.getApplicationContext(), BluetoothPairingWizardActivity.class);
		launchIntent.putExtra(PAIRING_WIZARD_SENSOR_TYPE, sensorType);
		sourceActivity.startActivity(launchIntent);
	}
	
	/**
	 * Back and home set RESULT_CANCELED. Finishing after a device is added sets RESULT_OK.
	 */
	public static void launchWithResultForSensorType(AppCompatActivity sourceActivity, int sensorType, int requestCode){
		Intent launchIntent = new Intent(sourceActivity.getApplicationContext(), BluetoothPairingWizardActivity.class);
		launchIntent.putExtra(PAIRING_WIZARD_SENSOR_TYPE, sensorType);
		sourceActivity.startActivityForResult(launchIntent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_sensors_bluetooth_pairing_wizard_activity);

		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
		getSupportActionBar().setTitle(R.string.sensor_wizard);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		// The sensor type defaults to BPM both when the extra is absent and when there is no
		// intent.
		if (intent != null) currentScanningSensorType = intent.getIntExtra(PAIRING_WIZARD_SENSOR_TYPE, SensorTypes.SENSOR_TYPE_BPM);
		else currentScanningSensorType = SensorTypes.SENSOR_TYPE_BPM;


		// Passes this activity as both context and listener, so all scan and bond events arrive in
		// the callbacks near the end of this class.
		leScanner = BluetoothScanner.getLeScanner(this,this);
		if (leScanner != null) isLeSupported = true;
		scanner = new BluetoothClassicScanner(this,this);
		scanningView = (ProgressBar)findViewById(R.id.my_sensors_bluetooth_pairing_activity_scanning);
		scanningCompleteView = (ImageView)findViewById(R.id.my_sensors_bluetooth_pairing_activity_scan_complete);
		scanningText = (TextView)findViewById(R.id.my_sensors_bluetooth_pairing_activity_scan_text);
		upgradeHint = (LinearLayout)findViewById(R.id.my_sensors_bluetooth_pairing_activity_upgrade_hint);
		chooseAvailableSensorTextView = (TextView)findViewById(R.id.my_sensors_bluetooth_pairing_wizard_activity_choose_sensor_text);
		tvSensorsFound = (TextView)findViewById(R.id.my_sensors_bluetooth_pairing_wizard_activity_found);
		deviceListView = (ListView)findViewById(R.id.my_sensors_bluetooth_pairing_activity_device_listview);
		// Must exist before the adapter is set, since the adapter's getCount reads it directly.
		verifiedDevices = new ArrayList<SupportedDevice>();
		deviceListAdapter = new DevicesListAdapter();
		deviceListView.setAdapter(deviceListAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.i(TAG, "onItemClick(): user selected device");
				// The list shows verifiedDevices in order and getItemId returns the position, so
				// the clicked position indexes straight into the list.
				SupportedDevice supportedDevice = verifiedDevices.get(position);
				handleSelectedDevice(supportedDevice);
				
			}
		});

		// The upgrade hint starts hidden and nothing here shows it again; onUpgradeHintClicked
		// handles taps on it.
		upgradeHint.setVisibility(View.GONE);

		// Bluetooth is checked first. The location check may then schedule the first scan about
		// one second later, through delayStartWizard. With Bluetooth off it waits until the user
		// turns it on.
		checkAndEnableBluetooth();
		// mBluetoothManager is assigned inside checkAndEnableBluetooth, so that call must come
		// first. With no adapter at all the location check still runs; with the adapter off it is
		// skipped here and requestBluetooth's callback runs it once the user enables Bluetooth.
		if (mBluetoothManager.getAdapter() == null || mBluetoothManager.getAdapter().isEnabled()) {
			checkLocationServicesAndStartScan();
		}
	}
	

	@Override
    public void onStart() {
        super.onStart();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page views are counted on every resume, while activity tracking starts once in onCreate
		// and ends in onDestroy.
		AppAnalyticsManager.getInstance().trackPageView("/bluetoothPairingWizardActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    public void onStop() {
        super.onStop();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
		
		// Bonding and scanning are cancelled on both scanners before they are destroyed, so a
		// running scan or bond does not outlive the activity.
		cancelBondingClassic();
		scanner.cancelScan();
		scanner.destroy();
		
		if(leScanner != null){
			cancelBondingLe();
			leScanner.cancelScan();
			leScanner.destroy();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Handles results started with startActivityForResult-style calls; the GPS case comes from
		// the settings resolution in enableGPS.
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				if(resultCode == Activity.RESULT_OK){
					// Either branch shows the same toast; a refused request finishes the activity
					// with RESULT_OK.
					showToast(getString(R.string.bluetooth_now_enabled));
					startWizard();
				}
				else {
					showToast(getString(R.string.bluetooth_now_enabled));
					setResult(Activity.RESULT_OK);
					finish();
				}
			break;
			case REQUEST_ENABLE_GPS:
				// Any result code other than OK or CANCELED is ignored, leaving the wizard idle
				// until the user taps scan.
				switch (resultCode) {
					case Activity.RESULT_OK:{
						DebugLog.i(TAG, "User agreed to make required location settings changes.");
						startWizard();
						break;
					}
					case Activity.RESULT_CANCELED:{
						DebugLog.i(TAG, "User chose not to make required location settings changes.");
						// Declining the settings change brings back the location dialog, whose
						// buttons allow a retry, a Classic-only scan, or leaving.
						showGPSRequiredForLeScanDialog();
						break;
					}
				}
				break;
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
        // The home button finishes with RESULT_CANCELED, matching onBackPressed.
        case android.R.id.home:
            setResult(Activity.RESULT_CANCELED);
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // An empty grantResults array, which happens when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.d(TAG,
                        "Fine location permission granted");
                    // Try turning location back on.
                    enableGPS();
                } else {
                     showGPSRequiredForLeScanDialog();
                }
                break;
            }
        }
    }

    /**
     * Schedules startWizard one second later on the calling thread's Looper; it does nothing when
     * a scan phase is already active. The idle check happens only when scheduling, not again when
     * the runnable runs.
     */
    private void delayStartWizard(){
    	final Handler h = new Handler();
    	if(this.currentScanningProcess == -1){
	    	h.postDelayed(new Runnable() {
				@Override
				public void run() {
					startWizard();
				}
			}, 1000);
    	}
    }
	
	/**
	 * Registered as a field initializer, so it exists before the activity starts, as
	 * registerForActivityResult requires.
	 */
	private final ActivityResultLauncher<String[]> requestMultiplePermissions = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
			new ActivityResultCallback<Map<String, Boolean>>() {
				@Override
				public void onActivityResult(Map<String, Boolean> results) {
					// Only the first permission result is handled
					for(String key : results.keySet()){
						DebugLog.e(TAG, "Bluetooth Permission key: "+key+" Value: "+results.get(key));
						// A denied permission leads either to an explanation dialog, when the
						// system still allows asking again, or to a dialog that opens the app
						// settings.
						if(key != null && !results.get(key)){
							if(ActivityCompat.shouldShowRequestPermissionRationale(BluetoothPairingWizardActivity.this, key)){
								AlertUtil.showWithCancel(BluetoothPairingWizardActivity.this,
										getString(R.string.bluetooth_not_enabled),
										getString(R.string.bluetooth_permission_required_message),
										getString(R.string.allow), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												dialogInterface.dismiss();
												checkAndEnableBluetooth();
											}
										}, getString(R.string.cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												dialogInterface.dismiss();
											}
										});
							}else{
								openBluetoothPermissionSettings();

							}
						}
						else{
							DebugLog.i(TAG, "bluetooth "+key+" permission authorized");
							// Bluetooth is supported, check if it is enabled
							if (mBluetoothManager.getAdapter().isEnabled() == false) {
								Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								requestBluetooth.launch(enableBtIntent);
							}
						}
						break;
					}
				}
			});

	/**
	 * Receives the answer to every enable-Bluetooth request launched in this class.
	 */
	private ActivityResultLauncher<Intent> requestBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			// A successful enable runs the location check that onCreate held back, which starts
			// the scan.
			if(result.getResultCode() == Activity.RESULT_OK){
				DebugLog.i(TAG, "bluetooth enabled by user");
				checkLocationServicesAndStartScan();
				return;
			}else if(!mBluetoothManager.getAdapter().isEnabled()){
				AlertUtil.showWithCancel(BluetoothPairingWizardActivity.this,
						getString(R.string.bluetooth_not_enabled),
						getString(R.string.bluetooth_enable_required_message),
						getString(R.string.allow), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								checkAndEnableBluetooth();
							}
						}, getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});
			}
		}
	});

	/**
	 * Also sets mBluetoothManager, which onCreate and both result callbacks read afterwards.
	 */
	private void checkAndEnableBluetooth() {
		// Get a reference to the Bluetooth manager and its adapter.
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);


		// Without a Bluetooth adapter only a toast is shown and nothing is requested.
		if (mBluetoothManager.getAdapter() == null) {
			Toast.makeText(this, R.string.bluetooth_is_not_available, Toast.LENGTH_LONG).show();
			return;
		}
		// Bluetooth is supported, check if it is enabled
		if (mBluetoothManager.getAdapter().isEnabled() == false) {
			// If the adapter is running, the user will be prompted with
			// something like: Bluetooth device wants to turn on Bluetooth.
			// Allow? [cancel] [ allow ]
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
				if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED){
					requestMultiplePermissions.launch(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
				}else{
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					requestBluetooth.launch(enableBtIntent);
				}
			}else{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				requestBluetooth.launch(enableBtIntent);
			}

		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED){
				requestMultiplePermissions.launch(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
			}
		}
	}

	/**
	 * Reached from the location dialog's positive button. Unlike
	 * checkLocationServicesAndStartScan, it asks for the missing permission or tries to turn
	 * location on, rather than showing the dialog again.
	 */
	private void checkLocationServicesAndEnableGPS() {
		// On devices running Android >= 6.0 (Marshmallow) ensure we have
		// Manifest.permission.ACCESS_FINE_LOCATION permission. (Need to ask for it!)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
				// The answer arrives in onRequestPermissionsResult under
				// PERMISSION_REQUEST_FINE_LOCATION.
				requestPermissions(
					new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
					PERMISSION_REQUEST_FINE_LOCATION);
			} else {
				LocationManager locationManager = (LocationManager) this
						.getSystemService(Context.LOCATION_SERVICE);
				// With permission granted and the GPS provider on, the scan is scheduled;
				// otherwise enableGPS asks the Play services settings client to turn location on.
				if(locationManager != null && 
					locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					delayStartWizard();
				} else {
					enableGPS();
				}
			}
		}
		// On older devices no runtime permission is needed.
		else {
			LocationManager locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			if(locationManager != null && 
				locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				delayStartWizard();
			} else {
				enableGPS();
			}
		}
    }

	/**
	 * Checks without asking: any missing permission or a disabled GPS provider leads to the
	 * explanation dialog, and only a fully ready state schedules the scan.
	 */
	private void checkLocationServicesAndStartScan() {
		// On devices running Android >= 6.0 (Marshmallow) ensure we have
		// check Manifest.permission.ACCESS_FINE_LOCATION permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
				showGPSRequiredForLeScanDialog();
			} else {
				LocationManager locationManager = (LocationManager) this
						.getSystemService(Context.LOCATION_SERVICE);
				if(locationManager != null &&
						locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					delayStartWizard();
				} else {
					showGPSRequiredForLeScanDialog();
				}
			}
		}
		// On older devices no runtime permission is needed.
		else {
			LocationManager locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			if(locationManager != null &&
					locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				delayStartWizard();
			} else {
				showGPSRequiredForLeScanDialog();
			}
		}
	}
	
    /**
     * Checks the device location settings with a high-accuracy request, showing the system's
     * resolution dialog when they can be changed and scheduling the scan when they are already
     * met.
     */
    private void enableGPS() {
    	//FOR FUSED
    	mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    	
    	locationRequest = LocationRequest.create();
    	locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    	locationRequest.setInterval(0);
    	locationRequest.setFastestInterval(0);
    	locationRequest.setSmallestDisplacement(0);
    	
    	LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
    		.addLocationRequest(locationRequest);

    	// Asks Play services to always show the enable-location dialog when a resolution is
    	// needed.
    	builder.setAlwaysShow(true);

    	SettingsClient client = LocationServices.getSettingsClient(mFusedLocationClient.getApplicationContext());
    	Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
    	
    	task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
    	    @Override
    	    public void onSuccess(LocationSettingsResponse result) {
    	      // All location settings are satisfied. The client can initialize
    	      // location requests here.
    	   	DebugLog.i(TAG, "All location settings are satisfied.");

			// Even when the settings are satisfied, the scan is only scheduled if fine or coarse
			// location permission is held.
			if (ActivityCompat.checkSelfPermission(mFusedLocationClient.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(mFusedLocationClient.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
				delayStartWizard();
			}

    	    }
    	});
    	
    	task.addOnFailureListener(new OnFailureListener() {
    	    @Override
    	    public void onFailure(Exception e) {
    	      // The cast assumes the settings task fails with an ApiException, as the status-code
    	      // switch requires.
    	      int statusCode = ((ApiException) e).getStatusCode();
				switch (statusCode) {
					case CommonStatusCodes.RESOLUTION_REQUIRED:
						// Location settings are not satisfied, but this can be fixed
						// by showing the user a dialog.
						DebugLog.i(TAG, "Location settings are not satisfied. Show the user a dialog to "
										+ "upgrade location settings ");
						try {
							// Show the dialog by calling startResolutionForResult(),
							// and check the result in onActivityResult().
							Status status = ((ApiException) e).getStatus();
							status.startResolutionForResult(BluetoothPairingWizardActivity.this, REQUEST_ENABLE_GPS);
						} catch (IntentSender.SendIntentException sendEx) {
							// Ignore the error.
							DebugLog.i(TAG, "PendingIntent unable to execute request.");
						}
						break;

					// Here no resolution is shown, so the wizard stays idle until the user taps
					// scan.
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						// Location settings are not satisfied. However, we have no way
						// to fix the settings so we won't show the dialog.
						DebugLog.e(TAG,
								"Location settings are inadequate, and cannot be "
										+ "fixed here. Fix in Settings.");
				}
    	    }
    	});
    }
	
    /**
     * Not cancelable, so the user must choose: enable location, scan Classic devices only, or
     * leave the wizard.
     */
    private void showGPSRequiredForLeScanDialog() {
    	new AlertDialog.Builder(this)
        .setCancelable(false)
        .setTitle(R.string.we_need_some_access)
        .setMessage(R.string.google_requires_apps_using_bluetooth_low_energy_to_have_location_)
        .setPositiveButton(R.string.enable_location_services, new DialogInterface.OnClickListener() {
        	
        	@Override
            public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		checkLocationServicesAndEnableGPS();
            }
        })
        .setNegativeButton(R.string.scan_non_le_devices, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		// Turning LE off makes startWizard go straight to the Classic phase, which needs
        		// no location.
        		isLeSupported = false;
        		startWizard();
        	}
        })
    	.setNeutralButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			// Finishes without calling setResult, so a caller waiting for a result gets
    			// RESULT_CANCELED.
    			finish();
    		}
    	})
        .create()
        .show();
    }
	
	/**
	 * Shared start-of-scan state; the LE and Classic helpers then change only the label.
	 */
	private void updateViewsForScanning() {
		scanningView.setVisibility(View.VISIBLE);
		scanningCompleteView.setVisibility(View.INVISIBLE);
		scanningText.setText(getString(R.string.scanning_devices));
	}

	private void updateViewsForScanningLe() {
		scanningText.setText(R.string.scanning_low_energy_devices);
	}

	private void updateViewsForScanningClassic() {
		scanningText.setText(R.string.scanning_bluetooth_classic_devices);
	}
	
	/**
	 * Run by analyzeDevices once the Classic phase ends, which is the last phase of every scan.
	 */
	private void updateViewsForScanningComplete() {
		scanningView.setVisibility(View.INVISIBLE);
		scanningCompleteView.setVisibility(View.VISIBLE);
		scanningText.setText(getString(R.string.scan_complete_tap_to_retry));
	}

	// -1 while no scan is running
	private int currentScanningProcess = -1;
	private void setScanProcess(int value) {
		currentScanningProcess = value;
	}
	
	private static final int SCAN_PROCESS_LE = 0;
	private static final int SCAN_PROCESS_CLASSIC = 1;	
	
	private boolean isScanningLeDevices(){
		return (currentScanningProcess == SCAN_PROCESS_LE);
	}
	
	private boolean isScanningClassicDevices(){
		return (currentScanningProcess == SCAN_PROCESS_CLASSIC);
	}
	
	/**
	 * Public and taking a View, in the form used for an onClick handler set in the layout.
	 */
	public void onUpgradeHintClicked(View view) {
        Intent i = new Intent(this, MyUpgradesActivity.class);
        startActivity(i);	
	}
	
	/**
	 * Starting a scan is ignored while a phase is running, so repeated taps cannot start
	 * overlapping scans.
	 */
	public void onScanDevicesClicked(View view) {
    	if(currentScanningProcess == -1){
    		startWizard();
    	}
	}
	
	/**
	 * Does not clear verifiedDevices, so results from earlier scans stay in the list and addDevice
	 * drops only duplicates.
	 */
	private void startWizard() {
		updateViewsForScanning();
		// LE runs first when available; onDiscoveryFinished then moves on to the Classic phase, so
		// a full scan covers both.
		if(isLeSupported){
			retrieveAllBluetoothLeDevices();
		}else{
			retrieveAllBluetoothClassicDevices();
		}
	}

	/**
	 * The phase is set before the scanner starts so that the first onDeviceFound callback is
	 * already accepted.
	 */
	private void retrieveAllBluetoothLeDevices() {
		DebugLog.i(TAG, "retrieveAllBluetoothLeDevices()");
		//Set scanning mode to BLE
		setScanProcess(SCAN_PROCESS_LE);
		
		updateViewsForScanningLe();
		//Get currently paired devices that supports Bluetooth LE
		leScanner.retrievePairedDevices();
		//Set Scanner to only look for sensors of this type
		leScanner.startScanningForSensorType(currentScanningSensorType);
	}
	
	private void retrieveAllBluetoothClassicDevices() {
		DebugLog.i(TAG, "retrieveAllBluetoothClassicDevices()");
		//Set scanning mode to Bluetooth Classic
		setScanProcess(SCAN_PROCESS_CLASSIC);
		
		updateViewsForScanningClassic();
		//Get currently paired devices that supports Bluetooth Classic
		scanner.retrievePairedDevices();
		// The Classic phase does not filter by sensor type; its devices are stored with a fixed
		// sensor type of 1.
		scanner.startScanningAllDevices();
	}
	
	/**
	 * Decides by count: 0 offers a retry, exactly 1 is selected straight away, and 2 or more leave
	 * the list for the user to choose from.
	 */
	private void analyzeDevices() {
		DebugLog.i(TAG, "analyzeDevices()");
		updateViewsForScanningComplete();

		int numDevicesFound = verifiedDevices.size();
		DebugLog.i(TAG, "NumDevicesFound: " + numDevicesFound);
		
		if(numDevicesFound <= 0) {	
			onNoDevicesFound();
		}
		else if(numDevicesFound > 1) {
			onMultipleDevicesFound();
		}
		else {
			onOneDeviceFound();
		}
		
		// The reset comes after the branch, so anything started by a branch runs while the old
		// phase value is still set.
		setScanProcess(-1);	
	}

	private void onNoDevicesFound() {
		DebugLog.i(TAG, "No Devices Found!");
		// Try again restarts the full scan; the other button finishes the activity without setting
		// a result.
		AlertUtil.showWithCancel(this, getString(R.string.sensor_wizard), getString(R.string.no_devices_found),
				getString(R.string.try_again), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startWizard();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});		
	}

	private void onOneDeviceFound() {
		DebugLog.i(TAG, "One Device Found");
		// Only called when exactly one device was found, so index 0 is safe.
		SupportedDevice device = verifiedDevices.get(0);
		handleSelectedDevice(device);
	}
	
	private void onMultipleDevicesFound() {
		DebugLog.i(TAG, "More than one device found!");
		chooseAvailableSensorTextView.setVisibility(View.VISIBLE);
		chooseAvailableSensorTextView.setText(getString(R.string.choose_available_sensor));
		showToast(getString(R.string.if_the_device_you_are_looking_for_is_not_listed_please_try_again_or_manually_search));
	}

	/**
	 * Already paired devices are saved straight away; unpaired ones start bonding first, and
	 * onDeviceBonded saves them after the bond succeeds.
	 */
	private void handleSelectedDevice(SupportedDevice device) {
		//Device already paired or not?
		boolean isLeDevice = device.isLeDevice();
		if(isLeDevice){
			if(device.isPaired()){
				onPairedDeviceSelected(device);
			}else{
				startBondingLe(device.getDevice());
			}
		}else{
			if(device.isPaired()){
				onPairedDeviceSelected(device);	
			}else{
				startBondingClassic(device.getDevice());
			}	
		}		
	}

	/**
	 * Shows a cancellable progress dialog, stops the LE scan so it does not run during bonding,
	 * then starts the bond; success arrives in onDeviceBonded and failure in onBondingFailed.
	 */
	private void startBondingLe(BluetoothDevice device) {
		String message = getString(R.string.pairing_with_bluetooth_smart_device);
		AlertUtil.showProgressWithCancel(this, getString(R.string.bluetooth_low_energy_), message, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelBondingLe();
			}
		});	
		if(leScanner != null) leScanner.cancelScan();
		if(leScanner != null) leScanner.createBond(device);
	}
	
	/**
	 * Same order as the LE path: show progress, stop scanning, create the bond.
	 */
	private void startBondingClassic(BluetoothDevice device) {
		String message = BluetoothClassicHelper.getPairingMessageForDevice(device);
		AlertUtil.showProgressWithCancel(this, getString(R.string.bluetooth_pairing_), message, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelBondingClassic();
			}
		});	
		scanner.cancelScan();
		scanner.createBond(device);
	}
	
	/**
	 * Closes the progress dialog before cancelling the bond, and also runs from onDestroy.
	 */
	private void cancelBondingLe() {
		AlertUtil.dismissProgress();
		if(leScanner != null) leScanner.cancelBonding();
	}
	
	private void cancelBondingClassic() {
		AlertUtil.dismissProgress();
		scanner.cancelBonding();			
	}

	/**
	 * LE devices are saved with the wizard's sensor type, while Classic ones are saved without
	 * one, then the activity finishes with RESULT_OK.
	 */
	private void onPairedDeviceSelected(SupportedDevice device) {
		boolean isLeDevice = device.isLeDevice();
		if(isLeDevice){
			SensorList.getInstance(getApplicationContext()).createAndAddBluetoothLeDevice(device.getDevice(),currentScanningSensorType);
		}else{
			SensorList.getInstance(getApplicationContext()).createAndAddBluetoothClassicDevice(device.getDevice());
		}
		
		setResult(Activity.RESULT_OK);
		this.finish();
	}
	
	/**
	 * Provides callback methods for the BluetoothScanner
	 */
	@Override
	public void onDeviceFound(ScannerId id, BluetoothDevice device) {
		DebugLog.i(TAG, "onDeviceFound(): " + id + " Found Device: " + device);
		// Each event is taken only from the scanner that matches the current phase; events from
		// the other scanner or while idle are dropped.
		if(isScanningLeDevices()){
			if(id == ScannerId.BLUETOOTH_SCANNER_LE){
				// LE results are tagged with the requested sensor type, Classic results with the
				// fixed type 1, so the same address can appear once under each.
				addDevice(SupportedDevice.createSupportedDevice(device, true, currentScanningSensorType));
			}
		}else if(isScanningClassicDevices()){
			if(id == ScannerId.BLUETOOTH_SCANNER_CLASSIC){
				addDevice(SupportedDevice.createSupportedDevice(device, false, 1));
			}
		}else{
			DebugLog.e(TAG, "NOT ACTIVELY SCANNING");
		}
	}

	/**
	 * The end of the LE phase starts the Classic phase, and the end of the Classic phase ends the
	 * scan and evaluates the results.
	 */
	@Override
	public void onDiscoveryFinished(ScannerId id) {
		DebugLog.i(TAG, "onDiscoveryFinished(): " + id);
		if(isScanningLeDevices()){
			if(id == ScannerId.BLUETOOTH_SCANNER_LE){
				if(leScanner != null) leScanner.cancelScan();
				retrieveAllBluetoothClassicDevices();
			}
		}else if(isScanningClassicDevices()){
			if(id == ScannerId.BLUETOOTH_SCANNER_CLASSIC){
				analyzeDevices();
			}
		}else{
			DebugLog.e(TAG, "NOT ACTIVELY SCANNING");
		}
	}

	@Override
	public void onDeviceBonded(ScannerId id, BluetoothDevice device) {
		DebugLog.i(TAG, "onDeviceBonded(): " + device);
		SupportedDevice sensor = null;		
		if(id == ScannerId.BLUETOOTH_SCANNER_LE){
			sensor = SupportedDevice.createSupportedDevice(device, true, currentScanningSensorType);
		}else{
			sensor = SupportedDevice.createSupportedDevice(device, false, 1);
		}
		onPairedDeviceSelected(sensor);
	}

	@Override
	public void onBondingFailed(ScannerId id, String message) {
		// A bonding failure is logged, the progress dialog is closed and the message is shown.
		DebugLog.i(TAG, "onBondingFailed(): " + message);
		final String failureMessage = message;
		// Posted to the UI thread because the dialog and toast must be handled there, and the
		// callback thread is not known here.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertUtil.dismissProgress();
				showToast(failureMessage);
			}
		});
		
	}

	/**
	 * Found devices for the current list, in the order they were found, shared by addDevice, the
	 * adapter, the click handler and analyzeDevices.
	 */
	ArrayList<SupportedDevice> verifiedDevices;
	DevicesListAdapter deviceListAdapter;

	/**
	 * Posts to the UI thread, so list changes and notifyDataSetChanged happen on the thread the
	 * ListView reads from.
	 */
	private void addDevice(final SupportedDevice device){
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				boolean isDeviceKnown = false;
				synchronized (verifiedDevices) {
						for(int index = 0; index < verifiedDevices.size(); index++) {
							SupportedDevice verifiedDevice = verifiedDevices.get(index);
				    		// A device counts as known when both its address and sensor type
				    		// match; for example, one address found with types 3 and 3 is stored
				    		// once, but with types 3 and 1 it is stored twice.
				    		if(device.getAddress().equals(verifiedDevice.getAddress()) 
				    				&& device.getSensorType() == verifiedDevice.getSensorType()) {
				    			DebugLog.i(TAG, "addDeviceToList(): device already known!");
				    			isDeviceKnown = true;		
				    		}
				    	}
				    
		    	    // The loop does not stop at the first match, so it always walks the whole
		    	    // list; the result is the same either way.
		    	    if(!isDeviceKnown)verifiedDevices.add(device);
				}

				// The "found" label is shown as soon as the list has at least one entry.
				if(verifiedDevices.size()>0){
					tvSensorsFound.setVisibility(View.VISIBLE);
				}else{
					tvSensorsFound.setVisibility(View.INVISIBLE);
				}
				deviceListAdapter.notifyDataSetChanged();
			}
	    	
	    });	
	}
	
	/**
	 * Reads verifiedDevices directly rather than keeping its own copy, so it shows the current
	 * list whenever notifyDataSetChanged is called.
	 */
	private class DevicesListAdapter extends BaseAdapter{
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		@Override
		public int getCount() {
			return verifiedDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return verifiedDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 View row = convertView;

			 ViewHolder holder;
	         // A recycled row already carries its ViewHolder as its tag; a new row is inflated and
	         // tagged once.
	         if (convertView != null) {
	        	 holder = (ViewHolder)convertView.getTag();
	         } else {
	        	 row = inflater.inflate(R.layout.my_sensors_activity_paired_sensor_list_item, null);
	        	 holder = new ViewHolder(row);
	        	 row.setTag(holder);
	         }
	         
	         SupportedDevice device = verifiedDevices.get(position);	 
	         holder.getPrimaryText().setText(device.getName());
	         holder.getSecondaryText().setText(device.getAddress());
	         // Every field is set on each bind, so a recycled row keeps nothing from the device it
	         // showed before.
	         holder.getDetailText().setText("");
	         ImageView deviceIconImageView = holder.getImage();
	         // Both the icon and its tint are chosen from the device's sensor type, so Classic
	         // devices get the icon for the fixed type 1.
	         deviceIconImageView.setImageResource(SensorTypes.getSensorIconId(device.getSensorType()));
	         int sensorTintColor = SensorTypes.getSensorTintColor(device.getSensorType());
	         deviceIconImageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), sensorTintColor));
	         
	         // The shared row layout has a switch that the wizard list does not use.
	         holder.getSwitchButton().setVisibility(View.GONE);
	        
	         return row;
		}
	}
	 
	/**
	 * Finds each child view of one row lazily and caches it, so findViewById runs at most once for
	 * each child of a row.
	 */
	private class ViewHolder {
			private ImageView sensorImage = null;
			private TextView primaryText = null;
			private TextView secondaryText = null;
			private TextView detailText = null;
			private CompoundButton switchButton = null;
			private View row;

			public ViewHolder(View row) {
				this.row = row;
			}

			ImageView getImage() {
				if (sensorImage == null) {
					sensorImage = (ImageView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_image);
				}
				return sensorImage;
			}

			TextView getPrimaryText() {
				if (primaryText == null) {
					primaryText = (TextView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_primary_text);
				}
				return primaryText;
			}

			TextView getSecondaryText() {
				if (secondaryText == null) {
					secondaryText = (TextView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_secondary_text);
				}
				return secondaryText;
			}

			TextView getDetailText() {
				if(detailText == null) {
					detailText = (TextView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_detail_text);
				}
				return detailText;
			}

			CompoundButton getSwitchButton() {
				if(switchButton == null) {
					switchButton = (CompoundButton) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_switch);
				}
				return switchButton;
			}
		}
	
	/**
	 * Uses the application context and a long duration for every message in this class.
	 */
	private void showToast(String str) {
		 Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Set once in onCreate from the intent, then used for the LE scan filter, new LE devices and
	 * saving LE sensors.
	 */
	private int currentScanningSensorType;

	/**
	 * Shown when a Bluetooth permission is denied and the system will not ask again, leaving the
	 * app's settings page as the only place to grant it.
	 */
	private void openBluetoothPermissionSettings() {
		AlertUtil.showWithCancel(this, getString(R.string.bluetooth_permission_required), 
				getString(R.string.bluetooth_permission_required_message), getString(R.string.settings), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// NEW_TASK opens the app details page as a separate task from this activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromParts("package", ElvalioApplication.get().getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		}, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
			}
		});
	}

}
