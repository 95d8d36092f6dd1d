/*
 * Shows a full-screen camera preview for photographing an ID, vehicle licence or vehicle body,
 * saves the shot as a JPEG and uploads it. onCreate reads the type extras, sets the prompt text,
 * hooks the surface callbacks and prepares a timestamped target file. The surface callbacks open
 * and release the camera, and initCameraParamsAndOpen picks preview and picture sizes before
 * starting the preview. Taking a picture flips the status flag and the buttons; the picture
 * callback decodes the bytes and writes them to tempFile, the finish button uploads that file, and
 * the reply arrives in OnHttpTaskComplete. The camera field is shared by all these paths and is
 * released and reopened whenever a shot is retaken.
 */
package com.belrero.gxetc.testfolder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.BaseFragmentActivity;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.ImagePreviewDto;
import com.belrero.gxetc.utils.GlideUtils;
import com.belrero.gxetc.webservice.CardInplyWS;
import com.belrero.lib.net.FastJsonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CaptureActivity extends BaseFragmentActivity implements View.OnClickListener {

	private SurfaceView surfaceview;
	private FrameLayout cameraLayout;
	private TextView tvTopTip;
	private TextView tvRight;
	private View viewLeft;
	private Button btnTakePhoto,btnFinish,btnCancel;
	private Camera camera;
	private int width,height;
	/**
	 * Besides the state above, it gates tap-to-focus and decides whether cancel means retake or
	 * leave.
	 */
	private boolean status = false;//拍摄后的状态，true表示拍摄完成，false表示未拍摄

	private Bitmap tempBitmap;

	/**
	 * These defaults apply when the intent has no extras: type 0 with user type 1 takes the
	 * generic prompt branch in initView.
	 */
	private int identificateType = 0 ;
	private int userType = 1 ;
	private ImageView imageView;
	private String mUploadImagePathAddress;// 上传图片保存路径
	/**
	 * Target of saveBitmap and of the upload; its path is set once in getFileSavePath, so every
	 * retake in one session overwrites the same file.
	 */
	private File tempFile ;
	private File mediaStorageDir ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayoutWithoutTitle(R.layout.activity_custom_camera);
		CurrApplication.getInstance().registerActivity(this);//注册Activity

		// bundleInfo must run before initView, which reads both types to choose the prompt and the
		// visible views.
		bundleInfo();
		initView();
		initCamera();

		// tempFile is only needed once a picture arrives, which takes a user tap, so preparing it
		// after the camera setup still comes in time.
		getFileSavePath();
	}


	/**
	 * 读取传入的证件类型和用户类型
	 */
	private void bundleInfo(){
		Bundle bundle = this.getIntent().getExtras() ;
		if(bundle !=null){
			identificateType = bundle.getInt("identificateType",0);
			userType = bundle.getInt("userType",1);
		}
	}

	/** 初始化view */
	private void initView() {

		surfaceview = (SurfaceView)findViewById(R.id.surfaceView);
		cameraLayout = (FrameLayout) findViewById(R.id.layout_camera);
		cameraLayout.setVisibility(View.VISIBLE);

		// 底部顶部区域
		tvTopTip = (TextView) findViewById(R.id.view_text_top);
		tvRight = (TextView) findViewById(R.id.view_right);
		viewLeft = (View) findViewById(R.id.view_left);

		btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
		btnTakePhoto.setOnClickListener(this);
		btnFinish = (Button) findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);

		// The side views stay visible only for user type 1 photographing the front (1) or back
		// (2); every other combination hides them and picks a prompt for types 0 to 5, leaving the
		// text unchanged for any other value.
		if(userType==1 && (identificateType == 1 || identificateType == 2)){
			switch (identificateType){
				case 1:
					tvTopTip.setText("请将证件正面对准方框");
					break;
				case 2:
					tvTopTip.setText("请将证件背面对准方框");
					break;
				default:
					break;
			}
		}else {
			viewLeft.setVisibility(View.GONE);
			tvRight.setVisibility(View.GONE);

			switch (identificateType){

				case 0:
					tvTopTip.setText("请将证件对准拍照区域");
					break;
				case 1:
					tvTopTip.setText("请将证件正面对准方框");
					break;
				case 2:
					tvTopTip.setText("请将证件背面对准方框");
					break;
				case 3:
					tvTopTip.setText("请将行驶证主页对准拍照区域");
					break;
				case 4:
					tvTopTip.setText("请将行驶证副页对准拍照区域");
					break;
				case 5:
					tvTopTip.setText("请将车身对准拍照区域");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 初始化调用相机
	 */
	private void initCamera() {
		// 点击屏幕自动聚焦
		surfaceview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Focus is requested only while previewing; both branches return false, so the
				// touch is never consumed.
				if (status == false && camera != null) {
					// 自动聚焦
					camera.autoFocus(autoFocusCallback);
					return false;
				}
				return false;
			}
		});

		SurfaceHolder holder = surfaceview.getHolder();
		holder.setKeepScreenOn(true);

		holder.addCallback(new MySurfaceCallback());
		holder.lockCanvas();

	}

	// 相机聚焦返回
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		// The focus result is ignored, so a failed focus does not block taking a picture.
		public void onAutoFocus(boolean arg0, Camera arg1) {
		}
	};


	/***
	 * 相机获取原创图片回调
	 */
	Camera.PictureCallback myPictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] paramArrayOfByte, Camera paramCamera) {
			// 生成相应的bitmap
			LogUtils.LogError("lenita"," onPictureTaken");
			// This runs after takePicture returns; until it does, tempBitmap stays null, so
			// pressing finish too early sends the user back to the preview.
			tempBitmap = BitmapFactory.decodeByteArray(paramArrayOfByte, 0, paramArrayOfByte.length);
			saveBitmap(tempBitmap);
		}
	};

	// 实现SurfaceHolder.Callback接口里面的方法
	final class MySurfaceCallback implements SurfaceHolder.Callback {

		public void surfaceCreated(SurfaceHolder surfaceholder) {
			initCameraParamsAndOpen();
		}

		/**
		 * Any surface change resets to the preview state and reopens the camera from scratch,
		 * releasing the old instance first so Camera.open can get the device again.
		 */
		public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j,int k) {
			status = false;
			btnTakePhoto.setVisibility(View.VISIBLE);
			btnFinish.setVisibility(View.GONE);
			if (camera != null) {
				camera.release();
			}
			camera = null;
			initCameraParamsAndOpen();
		}

		/**
		 * Releasing here frees the camera when the surface goes away, so it can be opened again
		 * later.
		 */
		public void surfaceDestroyed(SurfaceHolder surfaceholder) {

			if (camera != null) {
				camera.release();
				camera = null;
			}

		}

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.btn_take_photo: {

				// The button swap and status change happen at once, before the picture callback
				// has delivered any data.
				if (!(camera == null)) {
					tempBitmap = null;
					camera.takePicture(null, null, myPictureCallback);
					status = true;
					btnTakePhoto.setVisibility(View.GONE);
					btnFinish.setVisibility(View.VISIBLE);
				} else {
					showShortToastCenter("请重新拍摄");
					status = false;
					btnTakePhoto.setVisibility(View.VISIBLE);
					btnFinish.setVisibility(View.GONE);
					camera = null;
					// With no camera, a fresh open is tried so the next tap can succeed.
					initCameraParamsAndOpen();

				}

			}
				break;

			case R.id.btn_finish: {
				// Both the decoded bitmap and the target file must exist; otherwise the camera is
				// reopened and the user shoots again.
				if (tempBitmap == null || tempFile==null) {
					showShortToastCenter("拍照失败，请重新拍摄");
					status = false;
					btnFinish.setVisibility(View.GONE);
					btnTakePhoto.setVisibility(View.VISIBLE);
					camera.release();
					camera = null;
					initCameraParamsAndOpen();
					return;
				}
				LogUtils.LogError("lenita","tempFile path = "+tempFile.getPath());
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				ImagePreviewDto dto = new ImagePreviewDto();
				dto.setFile(tempFile);
				bundle.putSerializable("imagePreviewDto", dto);
				intent.putExtras(bundle);
				// Uploads the saved JPEG; the reply comes back in OnHttpTaskComplete tagged with
				// photoUploadCardInply.
				doAllUrlRequest(CardInplyWS.photoUploadUrl,
						CardInplyWS.postPhotoUpload(tempFile,"jpg"),CardInplyWS.photoUploadCardInply);

				break;
			}
			case R.id.btn_cancel: {

				// status true means a shot was taken, so cancel discards it and reopens the
				// preview; otherwise it closes the activity.
				if (status == true) {// 重新拍摄
					status = false;
					btnTakePhoto.setVisibility(View.VISIBLE);
					btnFinish.setVisibility(View.GONE);
					camera.release();
					camera = null;
					initCameraParamsAndOpen();
				} else {// 取消拍摄
					finish();
				}
				break;
			}
		}


	}

	// 调用相机处理
	private void initCameraParamsAndOpen() {
		// Any failure while opening or configuring leaves camera null, which the take-photo button
		// treats as a signal to reopen.
		try {
			// 调用相机打开
			camera = Camera.open(0);
			camera.setPreviewDisplay(surfaceview.getHolder());
			// 将摄像头旋转90度
			camera.setDisplayOrientation(90);
			updateCameraParameters();
			camera.startPreview();
		} catch (Exception e) {
			if (camera != null) {
				camera.release();
			}
			camera = null;
			e.printStackTrace();
		}

	}


	/**
	 * 更新摄像头参数
	 */

	private void updateCameraParameters() {
		if(camera!=null){
			Camera.Parameters camParams = camera.getParameters();
			Camera.Size size = camParams.getPreviewSize();
			// 获取预览大小
			List<Camera.Size> sizes = camParams.getSupportedPreviewSizes();
			// 设置预览大小
			Camera.Size optimalSize = getOptimalPreviewSize(sizes, (double) size.width / size.height);
			if (optimalSize != null) {
				camParams.setPreviewSize(optimalSize.width, optimalSize.height);
			}
			// 获取照片大小
			Camera.Size preSize = camParams.getPictureSize();

			List<Camera.Size> preSizes = camParams.getSupportedPictureSizes();

			// 设置照片大小
			Camera.Size optPreSize = getOptimalPictureSize(preSizes, (double) preSize.width / preSize.height);
			if (optPreSize != null) {
				camParams.setPictureSize(optPreSize.width, optPreSize.height);
			}

			// Asks the camera to rotate the JPEG output by 90 degrees so it matches the portrait
			// preview.
			camParams.setRotation(90);
			camera.setParameters(camParams);
		}
	}

	/**
	 * Sorts the given list in place by width, then scans from the widest down and returns the
	 * first exact 16:9 size with a width or height strictly between 800 and 2000. For example
	 * 3840x2160 is skipped because neither side is in range, while 1920x1080 passes since 1920*9
	 * and 1080*16 are both 17280. Returns null when nothing qualifies.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double targetRatio) {
		if (sizes == null) return null;
		Collections.sort(sizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size size1, Camera.Size size2) {
				return new Double(size1.width).compareTo(new Double(size2.width));
			}
		});

		Camera.Size optimalSize = null;

		// 从大到小查找一个16:9且大小合适的尺寸
		for (int i = sizes.size()-1; i>=0; i--) {
			Camera.Size size = sizes.get(i);
			if(800 < size.width && size.width < 2000 || 800 < size.height && size.height<2000) {
				if(size.width*9 == size.height*16) {
					optimalSize = size;
					break;
				}
			}
		}


		return optimalSize;
	}


	/**
	 * Same scan as for the preview, but for an exact 16:10 size with a side strictly between 1500
	 * and 2000, e.g. 1920x1200 (1920*10 and 1200*16 are both 19200); when none matches, it falls
	 * back to the closest ratio below.
	 */
	private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, double targetRatio) {
		if (sizes == null) return null;
		Collections.sort(sizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size size1, Camera.Size size2) {
				return new Double(size1.width).compareTo(new Double(size2.width));
			}
		});

		Camera.Size optimalSize = null;

		// 从大到小查找一个16:10且大小合适的尺寸
		for (int i = sizes.size()-1; i>=0; i--) {
			Camera.Size size = sizes.get(i);

			if(1500 < size.width && size.width < 2000 || 1500 < size.height && size.height<2000) {
				if(size.width*10 == size.height*16) {
					optimalSize = size;
					break;
				}
			}
		}

		// 找不到时取宽高比最接近1.6的尺寸
		if (optimalSize == null) {
			// The large initial gap lets the first size become the candidate; the strict
			// comparison keeps the earlier, narrower size on ties.
			double minDiff = 100.0;
			double ratio = 1.6;
			for (Camera.Size size : sizes) {
				double diff = Math.abs((float)size.width/size.height - ratio);
				if (diff < minDiff) {
					optimalSize = size;
					minDiff = diff;
				}
			}
		}

		return optimalSize;
	}


	/**
	 * Writes at full JPEG quality into tempFile; if the path was never prepared, it only logs, and
	 * write errors are logged rather than shown.
	 */
	public void saveBitmap(Bitmap bitmap) {
		if(tempFile != null){
			try {
				FileOutputStream out = new FileOutputStream(tempFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			}catch (FileNotFoundException e){
				LogUtils.LogError("lenita","saveBitmap e = "+e);
				e.printStackTrace();
			}catch(IOException e){
				LogUtils.LogError("lenita","saveBitmap e = "+e);
				e.printStackTrace();
			}
		}else {
			LogUtils.LogError("lenita","tempFile == null");
		}

	}


	private void getFileSavePath(){
		try {
			mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "gxetc");
		}catch (Exception e){
			e.printStackTrace();
			showShortToastCenter("创建gxetc文件夹失败");
			LogUtils.LogError("lenita","Error in Creating mediaStorageDir: " + mediaStorageDir);
		}

		// Creates the gxetc folder under the public Pictures directory on first use; a failure
		// only shows a toast, and tempFile is still assigned below.
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				showShortToastCenter("创建gxetc文件夹失败");
				LogUtils.LogError("lenita","failed to create directory, check if you have the WRITE_EXTERNAL_STORAGE permission");
			}
		}

		// Produces names such as IMG_yyyyMMdd_HHmmss.jpg, fixed at the time the activity is
		// created.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		tempFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");

	}





	/**
	 * Receives the JSON body of the request that s identifies. Only a "true" result for the photo
	 * upload is acted on: the server path is stored, and if imageView is set it gets a copy of the
	 * saved file decoded with the value 800.
	 */
	@Override
	public void OnHttpTaskComplete(String output, String s) {
		DialogHelper.endLoading();

		JSONObject jsonObject = JSONObject.parseObject(output);
		if("true".equals(FastJsonUtils.getString(jsonObject, "result"))){
			if(s.equals(CardInplyWS.photoUploadCardInply)){
				mUploadImagePathAddress = jsonObject.getString("path");
				try{
					Bitmap bitmap = GlideUtils.decodeFile(tempFile,800);
					if(bitmap != null && imageView != null){
						imageView.setImageBitmap(bitmap);
					}
				}catch (IOException e){
					e.printStackTrace();
				}

				LogUtils.LogError("lenita","imagePath = "+mUploadImagePathAddress);
			}

		}

	}

	@Override
	public void OnHttpFailure(String s) {

	}

	@Override
	public void OnHttpNetWork(String s) {

	}






}
