/*
 * Shows an onboarding screen that offers to pair a heart-rate sensor and then moves the user on to
 * the next onboarding screen. The Yes button runs checkAndEnableBluetooth, which checks that an
 * adapter exists, asks for the Bluetooth runtime permissions on Android 12 and later, and asks the
 * user to switch Bluetooth on. Once Bluetooth is usable it opens BluetoothPairingWizardActivity
 * with request code 1010. When that activity returns, onActivityResult calls
 * startNextActivity(true); the Skip button calls startNextActivity(false). startNextActivity picks
 * team sharing, thank-you or data-sync, and a success result from that screen makes this activity
 * finish with LOGIN_OR_REGISTER_RESULT_SUCCESS. While the activity is started, a broadcast
 * receiver opens the pairing wizard as soon as Bluetooth reports STATE_ON.
 */
package com.elvalio.app.activity.onboarding

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat

import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity
import com.elvalio.app.activity.registration.ThankYouActivity
import com.elvalio.app.activity.sensors.BluetoothPairingWizardActivity
import com.elvalio.app.activity.registration.LaunchActivity
import com.elvalio.app.activity.sync.MyDataSync
import com.elvalio.app.app.ElvalioApplication
import com.elvalio.kit.app.AppBuild
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.sensors.SensorTypes
import com.elvalio.kit.util.AlertUtil
import com.google.firebase.analytics.FirebaseAnalytics

class PairHRMOnboardingActivity : BaseActivity() {
    private val TAG = "PairHRMOnboardingActivity"
    /**
     * Read from the "is_new_user_flow_flag" extra in onCreate and passed on to every next screen.
     * It decides whether the analytics event is logged and whether a user with no invite code goes
     * to ThankYouActivity (true) or MyDataSync (false).
     */
    private var isNewUserFlow: Boolean = false

    /**
     * These three launchers stay null until setUpActivityResultLauncher runs in onCreate. Each
     * call to them uses ?., so a launch made before then would do nothing.
     */
    private var teamSharingOnBoardingResultLauncher: ActivityResultLauncher<Intent>? = null
    private var thankYouActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    private var myDataSyncResultLauncher: ActivityResultLauncher<Intent>? = null

    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // Only the first permission in the result is handled
        val keys = permissions.keys.iterator()
        // Only the first entry of the result map is examined. If that permission was granted, the
        // flow continues whatever the other entries say.
        if (keys.hasNext()) {
            val key = keys.next()
            DebugLog.e(TAG, "Bluetooth Permission key: $key Value: ${permissions[key]}")
            if (permissions[key] == false) {
                // A true rationale flag means the user denied the request but can still be asked
                // again. Choosing Allow re-runs checkAndEnableBluetooth, which launches the
                // permission request once more. A false flag after a denial sends the user to the
                // app's system settings instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, key)) {
                    val title = getString(R.string.bluetooth_not_enabled)
                    val message = getString(R.string.bluetooth_permission_required_message)
                    AlertUtil.showWithCancel(
                        this,
                        title,
                        message,
                        getString(R.string.allow),
                        { dialog, _ ->
                            dialog.dismiss()
                            checkAndEnableBluetooth()
                        },
                        getString(R.string.cancel),
                        { dialog, _ ->
                            dialog.dismiss()
                        }
                    )
                } else {
                    openBluetoothPermissionSettings()
                }
            } else {
                DebugLog.i(TAG, "bluetooth $key permission authorized")
                // When permission is granted, Bluetooth is either switched on through
                // requestBluetooth or, if it is already on, the pairing wizard opens at once. The
                // adapter was already found non-null by checkAndEnableBluetooth before this
                // request was made.
                val mBluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val mBluetoothAdapter: BluetoothAdapter? = mBluetoothManager.adapter
                if (!mBluetoothAdapter!!.isEnabled) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    requestBluetooth.launch(enableBtIntent)
                } else {
                    startSensorSearchActivity()
                }
            }
        }
    }

    /**
     * A RESULT_OK here only logs. The pairing wizard is opened by mReceiver when the adapter
     * broadcasts STATE_ON, not by this callback.
     */
    private val requestBluetooth = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            DebugLog.i(TAG, "bluetooth enabled by user")
        } else {
            // On a non-OK result the real adapter state is checked again. The retry dialog appears
            // only if Bluetooth is still off, and its Allow button starts checkAndEnableBluetooth
            // over.
            val mBluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val mBluetoothAdapter: BluetoothAdapter? = mBluetoothManager.adapter
            if (!mBluetoothAdapter!!.isEnabled) {
                val title = getString(R.string.bluetooth_not_enabled)
                val message = getString(R.string.bluetooth_enable_required_message)
                AlertUtil.showWithCancel(
                    this,
                    title,
                    message,
                    getString(R.string.allow),
                    { dialog, _ ->
                        dialog.dismiss()
                        checkAndEnableBluetooth()
                    },
                    getString(R.string.cancel),
                    { dialog, _ ->
                        dialog.dismiss()
                    }
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding_activity)
        // The launchers are registered first, so they exist before the activity reaches STARTED.
        // The framework requires registerForActivityResult to be called by then.
        setUpActivityResultLauncher()
        supportActionBar?.setTitle(R.string.pair_your_hrm)
        setBackground()
        isNewUserFlow = intent.getBooleanExtra("is_new_user_flow_flag", false)
        val onboardingImage = findViewById<ImageView>(R.id.onboarding_image)
        onboardingImage.setImageResource(R.drawable.pair_hrm_onboarding)
        val description = findViewById<TextView>(R.id.onboarding_text)
        description.setText(R.string.pair_a_bluetooth_4_compatible_heart_rate_monitor)
        val yesButton = findViewById<Button>(R.id.onboarding_yes_button)
        val skipButton = findViewById<Button>(R.id.onboarding_skip_button)
        yesButton.setOnClickListener {
            checkAndEnableBluetooth()
        }
        skipButton.setOnClickListener {
            // Skipping follows the same routing as accepting; only the analytics action changes,
            // to "skip hrm".
            startNextActivity(false)
        }
    }

    override fun onStart() {
        super.onStart()
        // The receiver is active only between onStart and onStop. A STATE_ON broadcast sent while
        // the activity is stopped does not open the wizard.
        registerReceiver(
            mReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        unregisterReceiver(mReceiver)
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1010 is the request code passed in startSensorSearchActivity. Every result code,
        // including a cancel, leads on to startNextActivity(true).
        if (requestCode == 1010) {
            startNextActivity(true)
        }
    }

    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // If EXTRA_STATE is missing, the default BluetoothAdapter.ERROR matches none of the
            // branches below, so the broadcast is ignored.
            val action = intent!!.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )
                when (state) {
                    BluetoothAdapter.STATE_OFF -> DebugLog.e(TAG, "Bluetooth is off")
                    BluetoothAdapter.STATE_TURNING_OFF -> DebugLog.e(
                        TAG,
                        "Bluetooth is turning off"
                    )

                    BluetoothAdapter.STATE_ON -> {
                        DebugLog.e(TAG, "Bluetooth is on")
                        // When the user agrees to switch Bluetooth on, this branch is what carries
                        // the flow on to the pairing wizard.
                        startSensorSearchActivity()
                    }

                    BluetoothAdapter.STATE_TURNING_ON -> DebugLog.e(
                        TAG,
                        "Bluetooth is turning on"
                    )
                }
            }
        }
    }

    /**
     * There are three outcomes. With no adapter, only a toast is shown. With the adapter off,
     * permissions are checked and then an enable request is made. With the adapter on, permissions
     * are checked and then the wizard opens.
     */
    private fun checkAndEnableBluetooth() {
        val bTAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bTAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_is_not_available, Toast.LENGTH_LONG).show()
        } else if (!bTAdapter.isEnabled) {
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12
            // (S) onward. On older versions this check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    //bluetooth permissions are not granted.
                    requestMultiplePermissions.launch(
                        arrayOf(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        )
                    )
                    // Returning here hands the rest of the flow to the requestMultiplePermissions
                    // callback, which either enables Bluetooth or opens the wizard once permission
                    // is granted.
                    return
                }
            }
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            requestBluetooth.launch(enableBtIntent)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    //bluetooth permissions are not granted.
                    requestMultiplePermissions.launch(
                        arrayOf(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        )
                    )
                    return
                }
            }
            startSensorSearchActivity()
        }
    }

    private fun launchApp() {
        // The caller receives LaunchActivity's success code. All three result launchers end up
        // here when their screen reports success.
        setResult(LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS)
        finish()
    }

    private fun startNextActivity(isAccepted: Boolean) {
        val bundle = Bundle()
        if (isAccepted) {
            bundle.putString("action", "accept hrm")
        } else {
            bundle.putString("action", "skip hrm")
        }
        // The "onboard_hrm" event is logged only during the new-user flow. Its "action" value
        // records whether the sensor step was accepted or skipped.
        if (isNewUserFlow) {
            FirebaseAnalytics.getInstance(applicationContext).logEvent("onboard_hrm", bundle)
        }
        // Routing example: inviteCode "AB12" goes to TeamSharingPermissionOnBoardingActivity. A
        // null or "" code falls through to ThankYouActivity if isNewUserFlow is true, otherwise to
        // MyDataSync.
        val hasInviteExtras = !this.intent.getStringExtra("inviteCode").isNullOrEmpty()
        if (hasInviteExtras) {
            val bundle: Bundle? = intent.extras
            val code = bundle!!.getString("inviteCode", "")

            // An empty invite code is handled by the fallbacks below instead of this branch.
            if (code.isNotEmpty()) {
                val intent = Intent(applicationContext, TeamSharingPermissionOnBoardingActivity::class.java)
                intent.putExtra("is_new_user_flow_flag", isNewUserFlow)
                // The invite code is copied from this activity's extras onto the next screen's
                // intent, so that screen receives the same value.
                if (this.intent.hasExtra("inviteCode")) {
                    val extraBundle: Bundle? = this.intent.extras
                    intent.putExtra("inviteCode", extraBundle!!.getString("inviteCode"))
                }
                teamSharingOnBoardingResultLauncher?.launch(intent)
            }
        } else if(isNewUserFlow){
            val i = Intent(this, ThankYouActivity::class.java)
            i.putExtra("is_new_user_flow_flag", isNewUserFlow)
            thankYouActivityResultLauncher?.launch(i)
        } else {
            // isFromLaunchActivity is set to true for MyDataSync on this path.
            val i = Intent(this, MyDataSync::class.java)
            i.putExtra("isFromLaunchActivity", true)
            i.putExtra("is_new_user_flow_flag", isNewUserFlow)
            myDataSyncResultLauncher?.launch(i)
        }
    }

    /**
     * Each callback finishes this activity with success only for the result codes it lists. Any
     * other result code leaves the user on this screen, where they can press Yes or Skip again.
     */
    private fun setUpActivityResultLauncher() {
        teamSharingOnBoardingResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result != null && result.resultCode == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS) {
                launchApp()
            }
        }
        thankYouActivityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if ((result != null && result.resultCode == MyDataSync.SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS) || (result != null && result.resultCode == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS)) {
                launchApp()
            }
        }
        myDataSyncResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == MyDataSync.SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS || (result != null && result.resultCode == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS)) {
                launchApp()
            }
        }
    }

    private fun startSensorSearchActivity() {
        // The request code 1010 passed here is the one onActivityResult checks before moving on.
        BluetoothPairingWizardActivity.launchWithResultForSensorType(this, SensorTypes.SENSOR_TYPE_BPM, 1010)
    }

    private fun setBackground() {
        // For the BeColorado build, the background image from the layout is left unchanged.
        if (AppBuild.isBeColoradoBuild()) {
            return
        }
        val background = findViewById<ImageView>(R.id.activity_selector_view_image)
        background.setImageResource(R.drawable.elvalio_onboarding)
    }

    private fun openBluetoothPermissionSettings() {
        val title = getString(R.string.bluetooth_permission_required)
        val message = getString(R.string.bluetooth_permission_required_message)
        AlertUtil.showWithCancel(
            this,
            title,
            message,
            getString(R.string.settings),
            { dialog, _ ->
                dialog.dismiss()
                // This opens the system app-details page for this app's package. From there the
                // user can grant the Bluetooth permissions that can no longer be requested in the
                // app.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val packageName = ElvalioApplication.get().packageName
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            },
            getString(R.string.cancel),
            { dialog, _ ->
                dialog.dismiss()
            }
        )
    }
}
