/*
 * Lets a user reach a patient's emergency data either by typing a code or by scanning a QR code
 * with the back camera. Camera start depends on the runtime CAMERA permission. A hidden button is
 * clicked by code at view creation to run the permission flow, and both the permission result and
 * a return from the app settings screen lead to startCamera. The barcode detector reports to
 * onBarcodeDetected. A typed code goes to EmergencyManager.fetchPatient and a scanned one, Base64
 * decoded from the URL's last path segment, to refreshPatient; both answer through onLoaded, which
 * opens ConsultationActivity, or onError. The preview is stopped in onPause, restarted in onResume
 * and released in onDestroy.
 */
package fr.lanrero.lanrero.views;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ValidationUtils;
import fr.lanrero.lanrero.utils.barcode.BarcodeCameraSource;
import fr.lanrero.lanrero.utils.barcode.BarcodeProcessor;
import fr.lanrero.lanrero.utils.barcode.BarcodeResultProcessor;
import fr.lanrero.lanrero.utils.barcode.CameraSourcePreview;

import java.io.IOException;

public class QrCodeFragment extends BasePermissionFragment
        implements View.OnClickListener,
        AlertDialogFragment.ConfirmDialogListener,
        EmergencyManager.LoadCallback,
        BarcodeProcessor.ResultListener {

    private static final String TAG = "QrCodeFragment";

    /**
     * Host activity, cast at view creation; used for the toolbar, loading, errors and blocking
     * operations.
     */
    private AbsActivity activity;
    /**
     * Takes focus before the keyboard is hidden, so the code field does not keep it.
     */
    private EditText editFake;
    private TextInputLayout codeLayout;
    private CameraSourcePreview preview;
    private Button cameraPermissionButton;
    /**
     * Null until the preview has a size and the source is built, and set back to null if starting
     * it fails.
     */
    private BarcodeCameraSource cameraSource;

    /**
     * Set once a permission request has been denied; after that, a button click takes the
     * rationale or settings path instead of a plain first request.
     */
    private boolean cameraPermissionAsked = false;
    private String url;
    /**
     * Raw value of the last scanned barcode, or null if nothing was scanned; onError hands it to
     * account creation on error_400_69.
     */
    private String qrUrl;

    public static QrCodeFragment newInstance() {
        return new QrCodeFragment();
    }

    public QrCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_qr, container, false);
        activity = (AbsActivity) getActivity();
        setHasOptionsMenu(true);

        activity.showToolbarTitle(R.string.qr_code_flash_title);

        this.editFake = view.findViewById(R.id.editFake);

        this.codeLayout = view.findViewById(R.id.tilCodePatient);

        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        this.preview = view.findViewById(R.id.preview);
        this.preview.setVisibility(View.GONE);

        this.cameraPermissionButton = view.findViewById(R.id.btnCameraPermission);
        this.cameraPermissionButton.setOnClickListener(this);
        this.cameraPermissionButton.setVisibility(View.GONE);
        // Runs the button's permission flow at once, so the camera starts on first display when
        // the permission is already held or the device predates Android M.
        this.cameraPermissionButton.performClick();

        return view;
    }

    @Override
    protected void loadItems() {
    }

    private void startCamera() {
        this.preview.setVisibility(View.VISIBLE);

        // Barcode detection needs Google Play services; when they are unavailable, the library's
        // error dialog is shown and no camera source is built.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 0);
            dlg.show();
        } else {
            BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getContext()).build();
            // The MultiProcessor gets a tracker from BarcodeResultProcessor for each detected
            // barcode, and results come back to this fragment as the ResultListener.
            MultiProcessor.Builder barcodeFactory = new MultiProcessor.Builder(new BarcodeResultProcessor(this));
            barcodeDetector.setProcessor(barcodeFactory.build());

            // The requested preview size is the view's own size, e.g. 1080 x 1440, so the source
            // is built only once that size is known.
            if (this.preview.getWidth() == 0) {
                // Wait for the preview to be laid out so its size is known
                this.preview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        BarcodeCameraSource.Builder builder = new BarcodeCameraSource.Builder(getContext(), barcodeDetector)
                                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                                .setRequestedPreviewSize(preview.getWidth(), preview.getHeight())
                                .setRequestedFps(15.0f)
                                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                        cameraSource = builder.build();
                        startCameraSource();

                        // Removed after one run so later layout changes do not build a second
                        // camera source.
                        preview.removeOnLayoutChangeListener(this);
                    }
                });
            } else {
                BarcodeCameraSource.Builder builder = new BarcodeCameraSource.Builder(getContext(), barcodeDetector)
                        .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                        .setRequestedPreviewSize(preview.getWidth(), preview.getHeight())
                        .setRequestedFps(15.0f)
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                cameraSource = builder.build();
                startCameraSource();
            }
        }
    }

    /**
     * Does nothing while no source exists, so an onResume that comes before the camera is set up
     * is harmless. On IOException the source is released and cleared, so later resumes skip it,
     * and error_1012 is shown.
     */
    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                this.preview.start(this.cameraSource);
            } catch (IOException e) {
                Log.e(TAG, "startCameraSource-Unable to start camera source", e);
                this.cameraSource.release();
                this.cameraSource = null;
                activity.showError(ErrorCode.error_1012);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // 200 is the request code passed with every CAMERA permission request in this class.
            case 200:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: start the camera
                    cameraPermissionButton.setVisibility(View.GONE);
                    startCamera();
                } else {
                    // Permission denied: show the button to ask again
                    cameraPermissionButton.setVisibility(View.VISIBLE);
                    cameraPermissionAsked = true;
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 114 marks the return from the app settings screen; a false result from
        // requestPermissionIfNeeded starts the camera, and otherwise the permission button is
        // shown again.
        if (requestCode == 114) {
            if (!requestPermissionIfNeeded(Manifest.permission.CAMERA, 200)) {
                cameraPermissionButton.setVisibility(View.GONE);
                startCamera();
            } else {
                cameraPermissionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts a source stopped in onPause; before one is built this does nothing.
        startCameraSource();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                this.editFake.requestFocus();
                AppUtils.hideKeyboard(getContext(), this.editFake);

                // Any earlier error is cleared on each tap so a now valid code does not keep the
                // old message.
                this.codeLayout.setError(null);
                this.codeLayout.setErrorEnabled(false);

                // Trimmed, so a code of only spaces counts as blank and is rejected with
                // error_400_19 without any request.
                final String code = this.codeLayout.getEditText().getText().toString().trim();

                boolean hasError = false;
                if (!ValidationUtils.isNotBlank(code)) {
                    codeLayout.setErrorEnabled(true);
                    codeLayout.setError(getString(R.string.error_400_19));
                    hasError = true;
                }

                if (!hasError) {
                    activity.showLoading();
                    EmergencyManager.getInstance().fetchPatient(code, this);
                }

                break;
            case R.id.btnCameraPermission:
                // Below Android M, permissions are granted at install, so the flow falls through
                // to startCamera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!this.cameraPermissionAsked) {
                        // First attempt: when a request is needed, a blocking operation begins and
                        // the outcome arrives in onRequestPermissionsResult; otherwise the code
                        // falls through to startCamera.
                        boolean permissionNeeded = requestPermissionIfNeeded(Manifest.permission.CAMERA, 200);
                        if (permissionNeeded) {
                            activity.beginBlockingOperation();
                            break;
                        }
                    } else {
                        if (requestPermissionIfNeeded(Manifest.permission.CAMERA, 200)) {
                            // After a denial, if the system still allows asking, the request is
                            // made again; if not, a dialog explains and leads to the settings
                            // screen.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                                activity.beginBlockingOperation();
                                requestPermissionIfNeeded(Manifest.permission.CAMERA, 200);
                            }
                            else {
                                AlertDialogFragment dialogFragment = AlertDialogFragment
                                        .newInstance(R.style.DialogTheme, true,
                                                getString(R.string.alert_title_camera_permission),
                                                getString(R.string.alert_msg_camera_permission),
                                                null,
                                                getString(R.string.alert_no_camera_permission),
                                                getString(R.string.alert_yes_camera_permission));
                                // The tag is what onDialogDismissed matches to open the settings
                                // screen.
                                dialogFragment.setTargetFragment(this, 0);
                                dialogFragment.show(getFragmentManager(), "TAG_DIALOG_CAMERA_PERMISSION");
                            }
                            break;
                        }
                    }
                }

                startCamera();
                break;
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {

    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        // Dismissing the camera dialog opens this app's details page in system settings; the
        // return comes back with code 114.
        if (dialog.getTag().equals("TAG_DIALOG_CAMERA_PERMISSION")) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 114);
        }
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {

    }

    @Override
    public void onLoaded(CountryCodes.eVisibility visibility) {
        this.activity.hideLoading();

        Intent intent = new Intent(getContext(), ConsultationActivity.class);
        // The visibility travels as its ordinal, so the receiving activity must map it back with
        // the same enum order.
        intent.putExtra("EXTRA_EVISIBILITY", visibility.ordinal());
        this.startActivity(intent);
    }

    @Override
    public void onError(ErrorCode error) {
        this.activity.hideLoading();

        Log.e(TAG, "KLE test ");

        // error_400_69 sends the user to account creation with the last scanned value, which is
        // null if nothing was scanned; the error is still shown afterwards.
        if(error == ErrorCode.error_400_69){
            Intent intent = new Intent(getContext(), CreateAccountFromQRCodeActivity.class);
            url = qrUrl;
            intent.putExtra("url", url);
            this.startActivity(intent);
        }
        this.activity.showError(error);
    }

    @Override
    public void bindListeners() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview is null only if the view was never created.
        if (this.preview != null) {
            this.preview.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.preview != null) {
            this.preview.release();
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {

        // Stored before any check so that onError can pass it on later.
        qrUrl = barcode.rawValue;

        Log.e(TAG, "KLE test");

        // A value that does not contain the app's QR URL string is rejected with error_400_68, and
        // no lookup is made.
        if (!barcode.rawValue.contains(getString(R.string.qr_url))) {
            this.activity.showError(ErrorCode.error_400_68);
        } else {
            AppUtils.vibrate(getContext(), 150L);
            // The patient code is the Base64 encoded last path segment of the URL
            String[] tokens = barcode.rawValue.split("/");
            // Takes the text after the last slash; a value ending in a slash gives the segment
            // before it, because split drops trailing empty strings.
            String base64String = tokens[tokens.length - 1];
            byte[] bytes;
            try {
                bytes = Base64.decode(base64String, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                // Not Base64: no patient code in this URL, rejected like a foreign one.
                this.activity.showError(ErrorCode.error_400_68);
                return;
            }
            // The bytes become text with the platform default charset.
            String code = new String(bytes);

            // The decoded code goes to refreshPatient, and the answer comes back through the same
            // onLoaded and onError as a typed code.
            this.activity.showLoading();
            EmergencyManager.getInstance().refreshPatient(code, this);
        }
    }
}
