/*
 * Drives Wi-Fi setup of a plug from a scanned QR code. A 12-character code names the plug's access
 * point, the user enters home network credentials, and the phone joins that access point. A chain
 * of asynchronous callbacks then runs, each step started from the previous one's success and
 * usually after a Handler delay: it reads the device's dsn, sends it the home credentials, polls
 * its Wi-Fi status, rejoins home and registers the device before closing the activity. The fields
 * ssid, password, apSsid and deviceDsn carry state between these steps, so each must be set before
 * the step that reads it.
 */
package com.example.bill_hu.xpower.fragments;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.example.bill_hu.xpower.activity.WiFiActivity;
import com.example.bill_hu.xpower.errors.VolleyErrorMapper;
import com.example.bill_hu.xpower.cloud.DeviceManager;
import com.example.bill_hu.xpower.cloud.LoadingDialog;
import com.example.bill_hu.xpower.cloud.MessageDialog;
import com.example.bill_hu.xpower.cloud.WifiDialog;
import com.example.bill_hu.xpower.cloud.WifiProvisioner;
import com.example.bill_hu.xpower.callback.ResponseCallback;
import com.example.bill_hu.xpower.callback.ResultCallback;
import com.google.zxing.Result;
import com.powertech.xpower.R;

import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class WiFiProvQRScanFragment extends android.support.v4.app.DialogFragment implements ZXingScannerView.ResultHandler, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    private Toolbar toolbar;
    private FrameLayout scanContainer;
    private TextView noQrcodeText;
    private LoadingDialog loadingDialog;
    private ZXingScannerView scannerView;
    /**
     * Built fresh in each onCreateView; it handles both the phone's network switching and the HTTP
     * requests to the plug, and onDestroyView cancels its requests.
     */
    private WifiProvisioner wifiHelper;
    /**
     * Shared instance from getInstance; it performs the cloud-side add, list and property calls
     * that follow provisioning.
     */
    private DeviceManager deviceManager;

    /**
     * Home network credentials, assigned in startProvisioning; showError, showMessage and the
     * onError handlers read them to put the phone back on the home network.
     */
    String ssid;
    String password;
    /**
     * Name of the plug's access point, set in handleResult before the first connect;
     * joinHomeNetwork compares the current network against it.
     */
    String apSsid;
    /**
     * Device identifier parsed in startProvisioning; confirmDevice and finishBinding both send it,
     * so it must be set before status polling reaches case 2.
     */
    String deviceDsn;

    public WiFiProvQRScanFragment() {
        // Required empty public constructor
    }


    /**
     * Handles a Volley failure in the later cloud steps. It maps the error to text through
     * VolleyErrorMapper and then behaves like showMessage.
     */
    private void showError(VolleyError error) {
        Log.d("WiFiProvQRScanFragment", "" + error);
        // WifiInfo.getSSID reports the name wrapped in double quotes, so a network named Home is
        // compared as "\"Home\"". The phone rejoins home only when it is not already there.
        if (!wifiHelper.getConnectionInfo().getSSID().equals("\"" + ssid + "\"")) {
            wifiHelper.connectToNetwork(ssid, password, 1, 30, null);
        }
        final MessageDialog dialog = MessageDialog.newInstance(0, VolleyErrorMapper.getInstance().toErrorMessage(error));
        dialog.show(getFragmentManager(), "dialog");
        dialog.setListener(new MessageDialog.MessageDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Map<String, String> info) {
                // Confirm ends the whole activity, while cancel only closes the dialog and leaves
                // this screen in place.
                dialog.dismiss();
                getActivity().finish();
            }
        });
    }

    /**
     * Called once the phone is on the plug's access point. It stores the home credentials in
     * fields so that error paths can reach them, then asks the plug for its device info.
     */
    private void startProvisioning(String ssid, final String password) {
        this.ssid = ssid;
        this.password = password;

        // A success here reads "dsn". A body without it throws JSONException, which ends the
        // setup with its message shown.
        wifiHelper.fetchDeviceInfo(new ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                // This failure returns to scanning rather than finishing. The phone rejoins home,
                // the camera preview resumes, and the dialog has no listener, so the activity
                // stays open.
                loadingDialog.dismiss();
                wifiHelper.connectToNetwork(WiFiProvQRScanFragment.this.ssid, WiFiProvQRScanFragment.this.password, 1, 30, null);
                scannerView.resumeCameraPreview(WiFiProvQRScanFragment.this);
                final MessageDialog dialog = MessageDialog.newInstance(0, VolleyErrorMapper.getInstance().toErrorMessage(error));
                dialog.show(getFragmentManager(), "dialog");
            }

            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    deviceDsn = json.getString("dsn");

                    // A one-second pause passes before the home credentials are sent to the plug.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            joinHomeNetwork(ssid, password);
                        }
                    }, 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    showMessage(e.getMessage());
                }
            }
        });
    }

    /**
     * Polls the plug for its connection state and reschedules itself once a second until the
     * status reaches 2 or 3. A failure or unparsable body stops the loop through showError or
     * showMessage.
     */
    private void queryWifiStatus() {
        this.wifiHelper.fetchWifiStatus(new ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showError(error);
            }

            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject status = new JSONObject(body);
                    switch (status.getInt("wifi")) {
                        // Statuses 0 and 1 both repeat the query after 1000 ms. Values other than
                        // 0 to 3 reach the default case, which schedules nothing further.
                        case 0:
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    queryWifiStatus();
                                }
                            }, 1000);
                            break;
                        case 1:
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    queryWifiStatus();
                                }
                            }, 1000);
                            break;
                        // Connect successfully
                        case 2:
                            loadingDialog.dismiss();
                            // The same loading dialog is reused, with its text switched to the
                            // confirming message.
                            loadingDialog.showLoading(getString(R.string.process_confirming), false, null);
                            // The phone must be back on the home network before the cloud calls
                            // that follow. The five-second wait after a successful join comes
                            // before addDevice is sent.
                            wifiHelper.connectToNetwork(ssid, password, 1, 30, new ResultCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            confirmDevice();
                                        }
                                    }, 5000);
                                }

                                @Override
                                public void onFailure(String message) {
                                    loadingDialog.dismiss();
                                    showMessage(message);
                                }
                            });
                            break;
                        // Failed
                        case 3:
                            loadingDialog.dismiss();
                            showMessage(getString(R.string.wifi_pass_error));
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    showMessage(e.getMessage());
                }
            }
        });
    }

    /**
     * First of three chained cloud calls: addDevice, then fetchDevices, then fetchProperties. Each
     * one starts only from the previous one's success, and any error ends in showError.
     */
    private void confirmDevice() {
        this.deviceManager.addDevice(deviceDsn, new ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showError(error);
            }

            @Override
            public void onSuccess(String body) {
                // The device list body is not read; reaching onSuccess is enough to move on.
                checkDeviceStatus();
            }
        });
    }

    private void checkDeviceStatus() {
        this.deviceManager.fetchDevices(new ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showError(error);
            }

            @Override
            public void onSuccess(String body) {
                finishBinding();
            }
        });
    }

    private void finishBinding() {
        this.deviceManager.fetchProperties(deviceDsn, new ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                showError(error);
            }

            @Override
            public void onSuccess(String body) {
                loadingDialog.dismiss();
                // The activity closes only after the property fetch succeeds, with the loading
                // dialog already dismissed.
                getActivity().finish();
            }
        });
    }

    /**
     * Sends the home credentials to the plug. On success it waits one second and then polls
     * status, because the poll goes to the plug and needs the phone on apSsid.
     */
    private void joinHomeNetwork(String ssid, String password) {
        wifiHelper.sendWifiCredentials(ssid, password, new ResponseCallback() {
            @Override
            public void onError(VolleyError error) {
                loadingDialog.dismiss();
                // This mirrors the onError in startProvisioning: rejoin home, resume scanning, and
                // show a dialog that does not finish the activity.
                wifiHelper.connectToNetwork(WiFiProvQRScanFragment.this.ssid, WiFiProvQRScanFragment.this.password, 1, 30, null);
                scannerView.resumeCameraPreview(WiFiProvQRScanFragment.this);
                final MessageDialog dialog = MessageDialog.newInstance(0, VolleyErrorMapper.getInstance().toErrorMessage(error));
                dialog.show(getFragmentManager(), "dialog");
            }

            @Override
            public void onSuccess(String body) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (wifiHelper.getConnectionInfo().getSSID().equals("\"" + apSsid + "\"")) {
                            queryWifiStatus();
                        } else {
                            // If the phone has left the plug's network, it reconnects to apSsid
                            // with a null password before polling. A failed reconnect ends in
                            // showMessage.
                            wifiHelper.connectToNetwork(apSsid, null, 0, 30, new ResultCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    queryWifiStatus();
                                }

                                @Override
                                public void onFailure(String message) {
                                    loadingDialog.dismiss();
                                    showMessage(message);
                                }
                            });
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Shows a plain text error. Like showError, it first rejoins home if needed, and confirming
     * finishes the activity.
     */
    private void showMessage(String message) {
        Log.d("WiFiProvQRScanFragment", message);
        if (!wifiHelper.getConnectionInfo().getSSID().equals("\"" + ssid + "\"")) {
            wifiHelper.connectToNetwork(ssid, password, 1, 30, null);
        }
        final MessageDialog dialog = MessageDialog.newInstance(0, message);
        dialog.show(getFragmentManager(), "dialog");
        dialog.setListener(new MessageDialog.MessageDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Map<String, String> info) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
    }

    public static WiFiProvQRScanFragment newInstance() {
        return new WiFiProvQRScanFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_prov_qrscan, container, false);
        // These helpers are created before anything below uses them, so wifiHelper is ready for
        // the Wi-Fi and camera checks.
        this.loadingDialog = new LoadingDialog(getContext());
        this.deviceManager = DeviceManager.getInstance(getContext());
        this.wifiHelper = new WifiProvisioner(getContext());

        // The toolbar belongs to the host activity, not this fragment's layout, so its title and
        // back button are shared with other screens.
        toolbar = getActivity().findViewById(R.id.toolbar);
        scanContainer = view.findViewById(R.id.zxing_view);
        noQrcodeText = view.findViewById(R.id.no_qrcode_tx);
        toolbar.setTitle(R.string.wifi_qrscan);
        noQrcodeText.setVisibility(View.INVISIBLE);

        // With Wi-Fi off, a dialog offers to finish the activity. Setup still continues below, so
        // the scanner is built either way.
        if (!wifiHelper.isWifiEnabled()) {
            final MessageDialog dialog = MessageDialog.newInstance(0, getString(R.string.wifi_no_open));
            dialog.show(getFragmentManager(), "dialog");
            dialog.setListener(new MessageDialog.MessageDialogListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(Map<String, String> info) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });
        }

        if (!wifiHelper.hasCameraPermission()) {
            // Request code 0; the answer arrives in onRequestPermissionsResult, which hands it to
            // EasyPermissions.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        }

        this.scannerView = new ZXingScannerView(getActivity());
        scanContainer.addView(scannerView);
        scannerView.setResultHandler(this);
        scannerView.setAutoFocus(true);

        // The camera starts 300 ms after the view is built, and the manual-selection link appears
        // at 600 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                scannerView.startCamera();
            }
        }, 300);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                noQrcodeText.setVisibility(View.VISIBLE);
            }
        }, 600);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        noQrcodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the way out for users without a code: it pushes the network-list
                // fragment onto the host activity.
                WiFiActivity.getInstance().pushFragment(WifiScanFragment.newInstance());
            }
        });

        return view;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Once permission is granted, the camera is restarted after the same 300 ms delay used at
        // creation.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                scannerView.setAutoFocus(true);
                scannerView.startCamera();
            }
        }, 300);
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.d("WiFiProvQRScanFragment", "ZXing : " + rawResult.getText());
        // Any code whose length is not exactly 12 is rejected with a warning. Confirming resumes
        // the preview so the user can scan again.
        if (rawResult.getText().length() != 12) {
            final MessageDialog dialog = MessageDialog.newInstance(0, getString(R.string.scan_qr_warning));
            dialog.show(getFragmentManager(), "dialog");
            dialog.setListener(new MessageDialog.MessageDialogListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(Map<String, String> info) {
                    dialog.dismiss();
                    scannerView.resumeCameraPreview(WiFiProvQRScanFragment.this);
                }
            });
        } else {
            // The plug's network name comes from the last six characters, upper-cased. For
            // example, "A1B2C3d4e5f6" becomes "SmartPlug-D4E5F6".
            final String plugSsid = "SmartPlug-" + rawResult.getText().substring(6, 12).toUpperCase();

            final WifiDialog dialog = WifiDialog.newInstance();
            dialog.show(getFragmentManager(), "dialog");
            // Back presses and outside touches cannot close this dialog, so it ends only through
            // its own buttons.
            dialog.setCancelable(false);
            dialog.setListener(new WifiDialog.WifiDialogListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                    scannerView.resumeCameraPreview(WiFiProvQRScanFragment.this);
                }

                @Override
                public void onConfirm(final Map<String, String> info) {
                    dialog.dismiss();
                    loadingDialog.showLoading(getString(R.string.process_loading), false, null);
                    // The entered home credentials are saved before any network switching, under
                    // the keys "ssid" and "pass" from the dialog's map.
                    wifiHelper.savePreference(info.get("ssid"), info.get("pass"));
                    // apSsid is set before the connect attempt, because joinHomeNetwork later
                    // checks the current network against it.
                    apSsid = plugSsid;
                    wifiHelper.connectToNetwork(plugSsid, null, 0, 15, new ResultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // One second after joining the plug's network, provisioning
                                    // starts with the credentials the user entered.
                                    startProvisioning(info.get("ssid"), info.get("pass"));
                                }
                            }, 1000);
                        }

                        @Override
                        public void onFailure(String message) {
                            loadingDialog.dismiss();
                            // If joining the plug's network fails, the user is sent back to
                            // scanning, and the dialog does not finish the activity.
                            scannerView.resumeCameraPreview(WiFiProvQRScanFragment.this);
                            final MessageDialog dialog = MessageDialog.newInstance(0, message);
                            dialog.show(getFragmentManager(), "dialog");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A settings dialog is shown only when the denial is permanent. An ordinary denial does
        // nothing here.
        if (pub.devrel.easypermissions.EasyPermissions.somePermissionPermanentlyDenied(WiFiProvQRScanFragment.this, perms)) {
            new pub.devrel.easypermissions.AppSettingsDialog.Builder(WiFiProvQRScanFragment.this)
                    .setTitle(R.string.camera_permissions_title
                    )
                    .setRationale(R.string.camera_permissions_rationale
                    )
                    .setPositiveButton(R.string.settings
                    )
                    .build()
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions sorts the result into grants and denials and calls onPermissionsGranted
        // or onPermissionsDenied on this fragment.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preview is resumed each time the fragment returns to the foreground, relying on the
        // scanner built in onCreateView.
        scannerView.resumeCameraPreview(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The camera is released and the provisioner's outstanding requests are cancelled when the
        // view goes away.
        scannerView.stopCamera();
        wifiHelper.cancelRequests();
    }
}
