package com.telrerex.view.chatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.LogX;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 地图界面的简单替代：这里没有地图SDK（原来的百度地图不可用），只用文字显示经纬度。
 * 选点模式（startActivityForResult）：取LocationManager最后已知位置（GPS或网络），
 * 把本界面截图存为JPEG，返回 "纬度,经度=截图路径"（EXTRA_LOCATION）。
 * 查看模式（show=true）：显示传入的 latitude/longitude。
 */
public class MapViewActivity extends BaseActivity {

	/** 返回结果：位置消息内容 "lat,lng=<jpg路径>" */
	public static final String EXTRA_LOCATION = "location";

	private View mContainer;
	private TextView mMapView;
	private boolean isShow;
	private double latitude;
	private double longitude;
	private boolean hasLocation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_retail_store_map);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		isShow = intent.getBooleanExtra("show", false);
		if (isShow) {
			latitude = intent.getDoubleExtra("latitude", 0);
			longitude = intent.getDoubleExtra("longitude", 0);
			hasLocation = true;
			mServiceTitle.setText("位置");
			mXFunc.setVisibility(View.GONE);
		} else {
			mServiceTitle.setText("我的位置");
			mXFunc.setText("发送");
			Location location = getLastLocation();
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				hasLocation = true;
			} else {
				mXFunc.setVisibility(View.GONE);
			}
		}
		if (hasLocation) {
			mMapView.setText("纬度：" + latitude + "\n经度：" + longitude);
		} else {
			mMapView.setText("无法获取当前位置");
		}
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mContainer = findViewById(R.id.r_container);
		mMapView = (TextView) findViewById(R.id.bmapsView);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.b_func && hasLocation) {
			String path = saveSnapshot();
			if (path != null) {
				Intent data = new Intent();
				data.putExtra(EXTRA_LOCATION, latitude + "," + longitude + "=" + path);
				setResult(Activity.RESULT_OK, data);
				finish();
			} else {
				showToast("保存位置图片失败");
			}
		}
		super.onClick(v);
	}

	/**
	 * 最后已知位置，先GPS后网络
	 */
	private Location getLastLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		try {
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return location;
		} catch (Exception e) {
			LogX.e(TAG, "get location failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 本界面截图存为JPEG，返回路径
	 */
	private String saveSnapshot() {
		int width = mContainer.getWidth();
		int height = mContainer.getHeight();
		if (width <= 0 || height <= 0) {
			// 还没有布局时按固定大小布局
			width = 480;
			height = 320;
			mContainer.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			mContainer.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		mContainer.draw(canvas);

		File dir = new File(Environment.getExternalStorageDirectory() + "/zhuxun/image/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "location_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			LogX.e(TAG, "save snapshot failed: " + e.getMessage());
			return null;
		}
	}
}
