package com.telrerex.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.lidroid.xutils.BitmapUtils;
import com.telrerex.TelreRexApp;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.model.UserInfoVeiw;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.PreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * @description 个人信息：查看、修改资料和头像
 * 
 */
public class PersonalActivity extends BaseActivity {
	private static final int TASK_USER_INFO = 1;
	private static final int TASK_UPDATE = 2;
	private static final int TASK_UPLOAD = 3;
	private static final int TASK_ERROR = 9;
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_ALBUM = 2;

	private ImageView personal_portrait;
	private TextView personal_signature;
	private TextView personal_default_login_name;
	private TextView personal_telrerex_number;
	private TextView personal_mobile;
	private TextView personal_office_phone;
	private TextView personal_office_mail;
	private View r_portrait;
	private View rl_personal_signature;
	private View rl_personal_default_login_name;
	private View rl_personal_mobile;
	private View rl_personal_office_phone;
	private View rl_personal_office_mail;

	private BitmapUtils bitmapUtils;
	private UserService userService = new UserServiceImpl();
	private ExtJsonForm extJsonForm;
	private String updateKey;
	private String updateValue;
	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_personal);
		super.onCreate(savedInstanceState);
		startTask(TASK_USER_INFO);
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mServiceTitle.setText("个人信息");
		personal_portrait = (ImageView) findViewById(R.id.personal_portrait);
		personal_signature = (TextView) findViewById(R.id.personal_signature);
		personal_default_login_name = (TextView) findViewById(R.id.personal_default_login_name);
		personal_telrerex_number = (TextView) findViewById(R.id.personal_telrerex_number);
		personal_mobile = (TextView) findViewById(R.id.personal_mobile);
		personal_office_phone = (TextView) findViewById(R.id.personal_office_phone);
		personal_office_mail = (TextView) findViewById(R.id.personal_office_mail);
		r_portrait = findViewById(R.id.r_portrait);
		rl_personal_signature = findViewById(R.id.rl_personal_signature);
		rl_personal_default_login_name = findViewById(R.id.rl_personal_default_login_name);
		rl_personal_mobile = findViewById(R.id.rl_personal_mobile);
		rl_personal_office_phone = findViewById(R.id.rl_personal_office_phone);
		rl_personal_office_mail = findViewById(R.id.rl_personal_office_mail);
		bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_portrait);
		initViewData();
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		addWidgetEventListener(r_portrait);
		addWidgetEventListener(rl_personal_signature);
		addWidgetEventListener(rl_personal_default_login_name);
		addWidgetEventListener(rl_personal_mobile);
		addWidgetEventListener(rl_personal_office_phone);
		addWidgetEventListener(rl_personal_office_mail);
	}

	private void initViewData() {
		UserInfoVeiw info = TelreRexApp.infoVeiw;
		if (info == null) {
			return;
		}
		if (info.getAvatar() != null && !"".equals(info.getAvatar())) {
			bitmapUtils.display(personal_portrait, info.getAvatar());
		} else {
			personal_portrait.setImageResource(R.drawable.default_portrait);
		}
		personal_signature.setText(text(info.getSignature()));
		personal_default_login_name.setText(text(info.getDefaultLoginName()));
		personal_telrerex_number.setText(String.valueOf(info.getId()));
		personal_mobile.setText(text(info.getCellphone()));
		personal_office_phone.setText(text(info.getTelephone()));
		personal_office_mail.setText(text(info.getEmail()));
	}

	private String text(String s) {
		return s == null || "null".equals(s) ? "" : s;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.r_portrait:
			choosePicture();
			break;
		case R.id.rl_personal_signature:
			showEditDialog("个性签名", "signature", personal_signature);
			break;
		case R.id.rl_personal_default_login_name:
			showEditDialog("默认登录名", "defaultLoginName", personal_default_login_name);
			break;
		case R.id.rl_personal_mobile:
			showEditDialog("手机", "cellphone", personal_mobile);
			break;
		case R.id.rl_personal_office_phone:
			showEditDialog("办公电话", "telephone", personal_office_phone);
			break;
		case R.id.rl_personal_office_mail:
			showEditDialog("办公邮箱", "email", personal_office_mail);
			break;
		default:
			break;
		}
		super.onClick(v);
	}

	/**
	 * 修改一项资料
	 */
	private void showEditDialog(String title, final String key, TextView current) {
		final EditText editText = new EditText(this);
		editText.setText(current.getText());
		new AlertDialog.Builder(this).setTitle(title).setView(editText)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateKey = key;
						updateValue = editText.getText().toString().trim();
						startTask(TASK_UPDATE, R.string.app_in_process);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 拍照或从相册选择头像
	 */
	private void choosePicture() {
		new AlertDialog.Builder(this).setTitle("设置头像")
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
									REQUEST_CODE_CAMERA);
						} else {
							startActivityForResult(new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE_ALBUM);
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		File file = new File(getCacheDir(), "portrait.jpg");
		try {
			if (requestCode == REQUEST_CODE_CAMERA && data.getExtras() != null) {
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				OutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} else if (requestCode == REQUEST_CODE_ALBUM && data.getData() != null) {
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
					out.close();
				}
			} else {
				return;
			}
			imagePath = file.getAbsolutePath();
			startTask(TASK_UPLOAD, R.string.app_in_process);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("图片读取失败");
		}
	}

	@Override
	protected int runTask(int taskId) {
		try {
			if (taskId == TASK_USER_INFO) {
				extJsonForm = userService.getUserInfo(mContext);
				if (extJsonForm.getStatus() == 1) {
					TelreRexApp.infoVeiw = new ObjectMapper().readValue(extJsonForm.getData(),
							UserInfoVeiw.class);
				}
				return TASK_USER_INFO;
			} else if (taskId == TASK_UPDATE) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(updateKey, updateValue);
				if ("defaultLoginName".equals(updateKey)) {
					extJsonForm = userService.updateloginname(mContext, map);
				} else {
					extJsonForm = userService.updatUserInfo(mContext, map);
				}
				return TASK_UPDATE;
			} else if (taskId == TASK_UPLOAD) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("image", imagePath);
				String userId = TelreRexApp.infoVeiw != null ? String.valueOf(TelreRexApp.infoVeiw.getId())
						: PreferencesUtils.getUserId(mContext);
				extJsonForm = userService.uploadImage(mContext, map, userId);
				return TASK_UPLOAD;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return TASK_ERROR;
		}
		return super.runTask(taskId);
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == TASK_USER_INFO) {
			initViewData();
		} else if (taskId == TASK_UPDATE) {
			if (extJsonForm.getStatus() == 1) {
				UserInfoVeiw info = TelreRexApp.infoVeiw;
				if (info != null) {
					if ("signature".equals(updateKey)) {
						info.setSignature(updateValue);
					} else if ("defaultLoginName".equals(updateKey)) {
						info.setDefaultLoginName(updateValue);
					} else if ("cellphone".equals(updateKey)) {
						info.setCellphone(updateValue);
					} else if ("telephone".equals(updateKey)) {
						info.setTelephone(updateValue);
					} else if ("email".equals(updateKey)) {
						info.setEmail(updateValue);
					}
				}
				initViewData();
				setResult(RESULT_OK);
				showToast("修改成功");
			} else {
				showToast(extJsonForm.getMsg());
			}
		} else if (taskId == TASK_UPLOAD) {
			if (extJsonForm.getStatus() == 1) {
				if (TelreRexApp.infoVeiw != null && extJsonForm.getData() != null
						&& !"".equals(extJsonForm.getData())) {
					TelreRexApp.infoVeiw.setAvatar(extJsonForm.getData());
				}
				initViewData();
				setResult(RESULT_OK);
				showToast("头像上传成功");
			} else {
				showToast("头像上传失败");
			}
		} else if (taskId == TASK_ERROR) {
			showToast("网络错误");
		}
		super.notifyTaskCompleted(taskId);
	}
}
