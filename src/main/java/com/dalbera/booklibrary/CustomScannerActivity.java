/*
 * Hosts a zxing-android-embedded barcode scanner with two user toggles, a multi-scan checkbox and
 * a flashlight button, whose states are kept through MainActivity's static accessors rather than
 * in this activity. onCreate reads both states back to preset the controls and the torch, and
 * wires the listeners. It then hands the DecoratedBarcodeView to a CaptureManager, which reads the
 * scan options from the launching intent and starts decoding. The remaining lifecycle callbacks
 * forward to the CaptureManager, which has to be resumed, paused, saved and destroyed in step with
 * the activity to drive the camera.
 */
package com.dalbera.booklibrary;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CustomScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {

    private DecoratedBarcodeView barcodeView;
    private CaptureManager capture;
    private CheckBox multiScanCheckBox;
    private ImageButton flashlightButton;

    /**
     * Checks whether the device declares a camera flash; onCreate hides the flashlight button when
     * it does not.
     */
    private boolean hasFlashlight() {
        return getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Torch listener callbacks
     */
    @Override
    public void onTorchOn() {

    }

    @Override
    public void onTorchOff() {

    }

    /**
     * Checkbox for Multiscan
     */
    private static void onMultiScanChanged(CompoundButton buttonView, boolean checked) {
        // The multi-scan choice is stored in MainActivity.multiScan, which onCreate reads back to
        // preset the checkbox.
        MainActivity.setMultiScan(buttonView.isChecked());
    }


    private void toggleFlashlight(View view) { // Turn scanner flashlight on or off
        // The torch state lives in MainActivity.torchOn. It is flipped first and then read, so the
        // branch acts on the new state.
        MainActivity.setTorchOn(!MainActivity.getTorchOn());
        if(MainActivity.getTorchOn()){
            barcodeView.setTorchOn();

            // The button icon is swapped together with the torch, so it shows the state just
            // stored.
            flashlightButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_flashlight_active));

        } else {
            barcodeView.setTorchOff();

            flashlightButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_flashlight));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // individuelles Layout des ScannApps zuweisen
        setContentView(R.layout.activity_custom_scanner);


        barcodeView = findViewById(R.id.zxing_barcode_scanner);


        // Build Checkbox
        multiScanCheckBox = findViewById(R.id.checkbox_multi_scan);
        // The checkbox is preset before the listener is attached on the next line, so presetting
        // it does not call onMultiScanChanged.
        multiScanCheckBox.setChecked(MainActivity.getMultiScan());
        multiScanCheckBox.setOnCheckedChangeListener((buttonView, checked) -> onMultiScanChanged(buttonView, checked));

        // Autofocus is switched on in the camera settings before the CaptureManager is created and
        // decoding starts, so the camera uses it once opened.
        barcodeView.getBarcodeView().getCameraSettings().setAutoFocusEnabled(true);


        flashlightButton = findViewById(R.id.switch_flashlight);

        // Without a flash the button is removed from the layout, but the stored torch state is
        // still applied below.
        if (!hasFlashlight()) {
            flashlightButton.setVisibility(View.GONE);
        }

        // Restores the torch from the shared state so it matches the last toggle, with the icon
        // chosen the same way as in toggleFlashlight.
        if (MainActivity.getTorchOn()){
            barcodeView.setTorchOn();
            flashlightButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_flashlight_active));
        } else {
            barcodeView.setTorchOff();
            flashlightButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_flashlight));
        }

        flashlightButton.setOnClickListener(view -> toggleFlashlight(view));

        // initializeFromIntent reads the scan options passed by the launcher and any saved state;
        // decode starts a scan whose result the CaptureManager delivers back to the launching
        // activity.
        capture = new CaptureManager(this, barcodeView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the CaptureManager release its resources after the activity's own teardown.
        capture.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key press first; the default activity handling runs only if
        // the view does not consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the CaptureManager stops the camera while the activity is in the background.
        capture.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming the CaptureManager reopens the camera and continues scanning.
        capture.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The CaptureManager adds its own state to the same bundle, which initializeFromIntent
        // reads back when the activity is recreated.
        capture.onSaveInstanceState(outState);
    }

}
