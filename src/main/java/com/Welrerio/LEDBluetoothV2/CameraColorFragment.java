/*
 * Samples camera preview frames, takes the softened color of each frame's center pixel, shows it
 * and sends it as an RGB command to the selected devices. In auto mode every frame is sent. In
 * manual mode a frame is sent only while the pick button is held, which the touch listener and
 * frame handler share through isPickingColor. onResume opens the camera and attaches a fresh
 * SurfaceView and CameraPreview, and onPause tears them down again, so the two calls must stay
 * paired.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Common.AppLog;
import com.Welrerio.LEDBluetoothV2.View.ImagePreviewView;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;
import com.lanlevio.camera.CameraPreview;
import com.lanlevio.camera.ImageUtils;
import com.aurora.LEDBlue.R;

import java.util.ArrayList;

public class CameraColorFragment extends Fragment {
	CameraColorFragment self = this;
	String[] deviceUniIds;
	int deviceType = 0;
	/**
	 * The default of 255 matters when no arguments arrive: sendRgbCommand then takes its
	 * version-2-or-later branch.
	 */
	int minDeviceVersion = 255;
	private Camera camera;
	private CameraPreview cameraPreview;
	private SurfaceView surfaceView;
	private TextView noCameraText;
	private RelativeLayout cameraLayout;
	private ImagePreviewView imagePreview;
	private LinearLayout previewContainer;
	private SegmentedRadioGroup modeGroup;
	private RGBView rgbView;
	private TextView colorText;
	private Display display;
	private int previewSize = 500;

	@Override
	@SuppressLint("all")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 从activity传过来的Bundle
		Bundle bundle = getArguments();
		if (bundle != null) {
			ArrayList<String> deviceIDs = bundle.getStringArrayList("DeviceUniIDs");
			// A presized array passed to toArray is filled and returned, so both lines leave
			// deviceUniIds holding the list's strings.
			deviceUniIds = new String[deviceIDs.size()];
			deviceUniIds = deviceIDs.toArray(deviceUniIds);
			deviceType = bundle.getInt("DeviceType");
			minDeviceVersion = bundle.getInt("MinDeviceVersion");
		}
		display = getActivity().getWindowManager().getDefaultDisplay();
		// This must run before bindViews, which sizes the image preview from previewSize; a
		// 1080-pixel-wide display gives 540.
		previewSize = display.getWidth() / 2;
		View view = LayoutInflater.from(self.getActivity()).inflate(
				R.layout.fragment_camera, null);
		bindViews(view);
		// The request is made only when the permission is missing. The camera is still opened in
		// onResume, and if that open fails the no-camera text is shown instead.
		requestCameraPermission();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The screen stays on while the camera runs, and may sleep again once this tab pauses.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		startCamera();
	}
	
	@Override
	public void onPause() {
        // Sampling stops first so no frame is processed against a camera that is about to be
        // released.
        if(cameraPreview != null){
        	cameraPreview.stopSampling();
        	cameraPreview = null;
        }
        if (camera != null){
        	// The preview callback is cleared before stopPreview and release, and the field is
        	// nulled so the next onPause skips this block if startCamera found no camera.
        	camera.setPreviewCallback(null);
        	camera.stopPreview();
        	camera.release();
        	camera = null;
        }
        if(surfaceView != null){
			// Removing the surface lets the next onResume add a new one without stacking views in
			// the container.
			previewContainer.removeView(surfaceView);
        	surfaceView = null;
		}
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/* 发送给灯泡RGB数据 */
	private boolean isPickingColor = false;
	private void sendRgbCommand(int r, int g, int b) {
		// An all-black color is sent as 1,1,1, so the command never carries three zero channels.
		if ((r == 0) && (g == 0) && (b == 0)) {
			r = 1;
			g = 1;
			b = 1;
		}
		byte[] byCommand = null;
		// Types 19 and 68 use one encoding whatever the firmware version. Other types depend on
		// minDeviceVersion: type 3 gets the triple command below version 2 and the six-byte
		// command from version 2. Type 84 is handled only below version 2, and types not listed
		// leave byCommand null.
		if (deviceType == 19) {
			byCommand = LedCommandCodec.buildSixByteCommand(r, g, b);
		} else if (deviceType == 68) {
			byCommand = LedCommandCodec.buildTailedAltCommand(r, g, b, 0, (byte)0xF0);
		} else {
			if(minDeviceVersion < 2)
			{
				if(deviceType == 84)
					byCommand = LedCommandCodec.buildEighteenCommand(r, g, b);
				else if(deviceType == 3)
					byCommand = LedCommandCodec.buildTripleCommand(r, g, b);
				else if(deviceType == 20 || deviceType == 21
						|| deviceType == 35 || deviceType == 52
						|| deviceType == 245 || deviceType == 36
						|| deviceType == 22 || deviceType == 227)
					byCommand = LedCommandCodec.buildLevelCommand(r, g, b);
			}
			else
			{
				if(deviceType == 3)
					byCommand = LedCommandCodec.buildSixByteCommand(r, g, b);
				else if(deviceType == 20 || deviceType == 21
						|| deviceType == 52 || deviceType == 245
						|| deviceType == 35 || deviceType == 36
						|| deviceType == 22 || deviceType == 227)
					byCommand = LedCommandCodec.buildSixteenCommand(r, g, b);
			}
		}
		// A null command or a missing device list sends nothing.
		if (byCommand != null && deviceUniIds != null) {
			ConnectionManager.getInstance().sendToAll(deviceUniIds, byCommand);
		}
	}
	
	private void handlePreviewFrame(Bitmap bmp) {
        // The center pixel is used, for example (320, 240) in a 640 by 480 frame.
        int color = ImageUtils.softenColor(bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2));
		colorText.setBackgroundColor(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        rgbView.setRgb(red, green, blue);
		// Auto mode sends on every sampled frame, while manual mode sends only while
		// isPickingColor is set by the pick button.
		if (modeGroup.getCheckedRadioButtonId() == R.id.fragment_camera_radioAuto) {
			sendRgbCommand(red, green, blue);
		} else if (modeGroup.getCheckedRadioButtonId() == R.id.fragment_camera_radioManual && isPickingColor) {
			sendRgbCommand(red, green, blue);
		}
	}

	/**
	 * Camera.open() opens the first back-facing camera and returns null if there is none. Failures
	 * such as a camera held by another app are caught here, so callers only need to test for null.
	 */
	public static Camera openCamera() {
        try {
            return Camera.open();
        } catch (Exception e) {
            AppLog.log("摄像头不可用（正被占用或不存在）");
            return null;
        }
    }
	
	private void requestCameraPermission(){
		// This assumes the host activity is a LEDControlTabFragmentActivityBase. 111 is the
		// request code passed along with the permission rationale string.
		LEDControlTabFragmentActivityBase parentActivity = (LEDControlTabFragmentActivityBase)self.getActivity();
		if(!parentActivity.hasPermission(Manifest.permission.CAMERA)){
			parentActivity.requestPermissionIfNeeded(Manifest.permission.CAMERA,
					self.getActivity().getString(R.string.permission_camere), 111, null);
		}
	}
	
	private void startCamera(){
		camera = openCamera();
		// With no camera, the preview layout is hidden and nothing is attached, so onPause has nothing
		// to release.
		if(camera == null){
			// 显示不可用摄像头提示
			noCameraText.setVisibility(View.VISIBLE);
			cameraLayout.setVisibility(View.GONE);
			return;
		}
		noCameraText.setVisibility(View.GONE);
		cameraLayout.setVisibility(View.VISIBLE);
		surfaceView = new SurfaceView(getActivity());
		previewContainer.addView(surfaceView);
		cameraPreview = new CameraPreview(camera);
		// CameraPreview receives the surface callbacks, so it can bind the camera once the surface
		// exists.
		surfaceView.getHolder().addCallback(cameraPreview);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Each sampled bitmap is routed to handlePreviewFrame. Errors reported by the preview are
		// ignored.
		cameraPreview.setFrameListener(new CameraPreview.FrameListener() {
			@Override
			public void onFrame(CameraPreview preview, Bitmap bmp, int width, int height) {
				handlePreviewFrame(bmp);
			}

			@Override
			public void onError(CameraPreview preview, Exception err) {
			}
        });
        cameraPreview.startSampling();
	}
	
	/* 绑定Views */
	private void bindViews(View parent) {
		cameraLayout = (RelativeLayout) parent.findViewById(R.id.fragment_camera_relativeLayout);
		previewContainer = (LinearLayout) parent.findViewById(R.id.fragment_camera_layoutContainer);
		imagePreview = (ImagePreviewView) parent.findViewById(R.id.fragment_camera_imagePreviewView1);
		// previewSize has already been set from the display width in onCreateView.
		imagePreview.setSize(previewSize, previewSize);
		noCameraText = (TextView) parent.findViewById(R.id.fragment_camera_tvNotCamera);
		modeGroup = (SegmentedRadioGroup) parent.findViewById(R.id.fragment_camera_segmentedRadioGroup1);
		rgbView = (RGBView) parent.findViewById(R.id.fragment_camera_rbgView1);
		colorText = (TextView) parent.findViewById(R.id.fragment_camera_tvColor);
		// 默认选择手动挑选
		modeGroup.check(R.id.fragment_camera_radioManual);
		Button colorButton = (Button)parent.findViewById(R.id.fragment_camera_btnColorPix);
		colorButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Pressing starts manual sending, which handlePreviewFrame checks on each
					// frame.
					isPickingColor = true;
					break;
				case MotionEvent.ACTION_UP:
					isPickingColor = false;
					// Color.alpha(255) is the alpha byte of 0x000000FF, which is 0, so the swatch
					// background becomes fully transparent on release.
					colorText.setBackgroundColor(Color.alpha(255));
					break;
				case MotionEvent.ACTION_MOVE:
				default:
					break;
				}
				// Returning false leaves the touch unconsumed, so the button's normal press
				// handling still runs.
				return false;
			}
		});
	}
}
