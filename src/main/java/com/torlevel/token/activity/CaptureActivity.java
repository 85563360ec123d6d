/*
 * Scans camera preview frames for a QR code and confirms it with the server before moving on to
 * choosing a passport. onResume requests camera permission and then opens the camera, or swaps in
 * an error layout; onPause releases the camera, so each resume opens it again. onPreviewFrame
 * decodes each frame unless busy is set. The first readable code sets busy and starts a CheckTask.
 * On success the task opens PassportsActivity with the code and finishes. On failure it shows a
 * dialog, and dismissing that dialog clears busy so scanning resumes.
 */
package com.torlevel.token.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torlevel.token.R;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.helper.DialogFactory;
import com.torlevel.token.network.QRCodeRequest;
import com.torlevel.token.util.NetworkCheckUtil;
import com.torlevel.token.util.rxpermissions.RxPermissions;

import io.reactivex.functions.Consumer;

/**
 * 扫描二维码登录：从相机预览中识别二维码，向服务器确认后选择登录的通行证
 */
public class CaptureActivity extends BaseActivity implements Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";

	private Camera camera;
	private SurfaceView mPreviewView;
	/** 正在识别或向服务器确认时不处理新的预览帧 */
	private boolean busy = false;
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.tx_title)).setText(getString(R.string.capture_qrcode_title));
		mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Permission is requested on every resume because the camera is released in onPause; a
		// refusal replaces the layout with the error screen.
		new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean isGranted) throws Exception {
				if (isGranted) {
					openCamera();
				} else {
					showCameraError();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before release so no frame arrives for a released camera.
			// Setting the field to null lets openCamera open it again on the next resume.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	public void back(View view) {
		finish();
	}

	private void openCamera() {
		// Returns early if the camera is already held, so a repeated resume does not open it
		// twice.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(mPreviewView.getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.d(TAG, "无法打开相机", e);
			camera = null;
		}
		// Camera.open returns null when the device has no back-facing camera, and any exception
		// above also leaves null, so both cases reach the error screen.
		if (camera == null) {
			showCameraError();
		}
	}

	private void showCameraError() {
		// The new layout has its own title view, so the title is set again after swapping.
		setContentView(R.layout.activity_captureerror);
		((TextView) findViewById(R.id.tx_title)).setText(getString(R.string.capture_qrcode_title));
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// While a code is being checked, frames are dropped so only one CheckTask runs at a time.
		if (busy) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			Log.d(TAG, "识别到二维码：" + text);
			busy = true;
			new CheckTask().execute(text);
		}
	}

	/**
	 * Reads a QR code from the luminance plane of a preview frame; null when there is none.
	 */
	private static String decode(byte[] data, int width, int height) {
		// The luminance plane comes first in the preview bytes: a 640 by 480 frame gives 307200
		// luminance bytes. The crop is the whole frame, with no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// A ReaderException means this frame held no readable code, so null tells the caller
			// to wait for the next frame.
			return null;
		}
	}

	/**
	 * 向服务器确认二维码，成功后选择登录的通行证；失败时提示，关闭提示后继续扫描
	 */
	private class CheckTask extends AsyncTask<String, Void, QRCodeRequest.QRCodeResponse> {
		private String token;

		@Override
		protected QRCodeRequest.QRCodeResponse doInBackground(String... params) {
			// The scanned text is kept in the task so onPostExecute can pass it on.
			token = params[0];
			return new QRCodeRequest().request("check", token);
		}

		@Override
		protected void onPostExecute(QRCodeRequest.QRCodeResponse response) {
			// The constant is compared first, so a null state cannot throw; a null response skips
			// straight to the failure path.
			if (response != null && StateCode.SUCC.getCode().equals(response.getState())) {
				Bundle bundle = new Bundle();
				bundle.putString("flag", "capture");
				bundle.putString("QRCode", token);
				// The number extra is copied from the intent that opened this screen, and is null
				// if that intent had none.
				bundle.putString("number", getIntent().getStringExtra("number"));
				startActivity(new Intent(CaptureActivity.this, PassportsActivity.class).putExtras(bundle));
				finish();
				return;
			}
			int message;
			// The message is chosen in this order: with no network the network hint wins even if a
			// response arrived; with network but a null response the request-failed text shows;
			// otherwise the server rejected the code.
			if (!NetworkCheckUtil.checkNetworkState(CaptureActivity.this)) {
				message = R.string.capture_net_check;
			} else if (response == null) {
				message = R.string.capture_request_fail;
			} else {
				message = R.string.capture_not_exist;
			}
			mAlertDialog = DialogFactory.alertDialog(CaptureActivity.this, getString(R.string.app_tips), getString(message));
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// busy is cleared only on dismissal, so frames stay ignored while the dialog
					// is up.
					busy = false;
				}
			});
			mAlertDialog.show();
		}
	}
}
