/*
 * Full-screen dialog that helps the user grant location access and shows how to enable it.
 * display() creates and shows the dialog under TAG; onCreate picks a light or dark style, onStart
 * stretches the window to fill the screen and sets a slide animation, and onCreateView wires the
 * location, close and info buttons. The location button either asks for background location
 * directly or sends the user to this app's system settings page, depending on the Android version
 * and what is already granted. When the dialog goes away, onDismiss forwards to the single
 * listener registered through addOnDismissListener.
 */
package com.elvalio.app.view;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.elvalio.app.R;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;

public class PermissionSettingsDialog extends DialogFragment {

    /**
     * Used both as the fragment tag passed to show() and as the log tag.
     */
    public static final String TAG = "example_dialog";

    /* Create a new dialog and show it with the given fragment manager. */
    public static PermissionSettingsDialog display(FragmentManager fragmentManager) {
        // Returns the instance so the caller can register a dismiss listener on it; show() commits
        // its fragment transaction asynchronously, so the dialog's view is not built yet when this
        // returns.
        PermissionSettingsDialog settingsDialog = new PermissionSettingsDialog();
        settingsDialog.show(fragmentManager, TAG);
        return settingsDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load the appropriate dialog theme for the current app theme
        if (FDTheme.isDarkTheme()) {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog_Dark);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog_Light);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns null when the fragment is not being used as a dialog, and the window
        // settings are skipped then. MATCH_PARENT on both sides makes the dialog cover the whole
        // screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.permission_settings_dialog, container, false);

        view.findViewById(R.id.location_permission_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Newer than Android 10: if fine location is granted and the system says a
                // rationale should be shown for background location, background location is
                // requested in place; otherwise the app settings page opens. On exactly Android 10
                // the settings page always opens. Below Android 10 settings open only when fine
                // location is missing, and when it is granted the tap does nothing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if ((ActivityCompat.checkSelfPermission(getActivity(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) &&
                            shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                        /*
                         * Fine location is already granted; ask for the
                         * background location permission as well.
                         */
                        String backgroundPermission = "android.permission.ACCESS_BACKGROUND_LOCATION";

                        // Issued on the host activity, so the result arrives in that activity's
                        // onRequestPermissionsResult with request code 2, not in this fragment.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{backgroundPermission},
                                2);
                    } else {
                        // Opens the system app-details screen; the "package" scheme URI built from
                        // the application's package name selects which app it shows, and
                        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.fromParts("package",
                                ElvalioApplication.get().getPackageName(),
                                null));
                        startActivity(intent);
                    }
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts("package",
                            ElvalioApplication.get().getPackageName(),
                            null));
                    startActivity(intent);
                } else {
                    // Before Android 10 there is no separate background location permission, so
                    // only a missing fine location grant leads to settings.
                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.fromParts("package",
                                ElvalioApplication.get().getPackageName(),
                                null));
                        startActivity(intent);
                    }
                }
            }
        });

        view.findViewById(R.id.iv_close_permission_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.iv_location_permission_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help page URL is the device config's base URL for the location-and-gps path,
                // followed by "?" and the config's embed parameters; it is logged at error level
                // and opened in WebViewActivity with a localized title.
                String url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("fitness-sensors/location-and-gps");
                url += "?" + DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();
                DebugLog.e(TAG, "fitness-sensors/location-and-gps URL:", url);
                WebViewActivity.launch(getActivity(), getString(R.string.how_to_enable_location), url);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal path, including the close button's dismiss() call.
        if (dismissListener != null) {
            dismissListener.onDismissListener();
        }
    }

    private DismissListener dismissListener = null;

    /**
     * Only one listener is kept; a later call replaces the earlier one, and passing null leaves
     * dismissal unreported.
     */
    public void addOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface DismissListener {
        public void onDismissListener();
    }
}
