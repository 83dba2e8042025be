/*
 * Checks for a newer app build on demand: the check button starts task 1, which asks
 * userService.userVersion for the version record with clientType "2". On a status-1 reply the JSON
 * data is parsed into a VersionView, and if its version string differs from the installed version
 * name a dialog offers the update. Accepting starts DownloadFileService with the record's URI and
 * a file name cut from it.
 */
package com.telrerex.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.model.VersionView;
import com.telrerex.server.DownloadFileService;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.DialogUtils;
import com.telrerex.util.VersionUtils;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class UpdateActivity extends BaseActivity {

	private Button backBtn;// 返回button
	private Button updateBtn;// 更新button

	private ExtJsonForm extJsonForm;

	private UserService userService = new UserServiceImpl();
	private String error = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_update);
		super.onCreate(savedInstanceState);
		initListeners();
	}

	@Override
	protected void initWidgetProperty() {
		backBtn = (Button) findViewById(R.id.update_back);
		updateBtn = (Button) findViewById(R.id.update_chkbtn);
	}

	private void initListeners() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdateActivity.this.finish();
			}
		});
		updateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startTask(1, R.string.app_in_process);
			}
		});
	}

	@Override
	protected int runTask(int taskId) {
		// Returns 1 once a reply arrives and 2 with error set on any exception;
		// notifyTaskCompleted branches on these codes.
		if (taskId == 1) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("clientType", "2");
				extJsonForm = userService.userVersion(mContext, _map);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				return 2;
			}
			return 1;
		}
		return super.runTask(taskId);
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			if (extJsonForm.getStatus() == 1) {
				final VersionView versionView = getVersion(extJsonForm.getData());
				// 服务端版本号与当前版本不同时提示更新
				if (versionView != null && !versionView.getVersionNum().equals(VersionUtils.getVersionName(mContext))) {
					DialogUtils.showDialog(this, "软件更新", "软件有新版本了，是否更新", "取消",
							"更新", false, new DialogUtils.OnClickLeftListener() {

								@Override
								public void onClick() {
								}
							}, new DialogUtils.OnClickRightListener() {

								@Override
								public void onClick() {
									downloadFiles(versionView.getUri(),
											getFileName(versionView.getUri()));
								}
							});
				}
			}

		} else if (taskId == 2) {
			Log.i("syso", "---->" + error);
		}

		super.notifyTaskCompleted(taskId);
	}

	/**
	 * Any parse failure is printed and swallowed, so callers get null for bad or missing JSON.
	 */
	private VersionView getVersion(String json) {
		VersionView versionView = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			versionView = objectMapper
					.readValue(json, VersionView.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionView;
	}

	/**
	 * The download runs in DownloadFileService, which receives the URL and file name as the "url"
	 * and "fileName" extras.
	 */
	public void downloadFiles(String filePath, String filename) {
		Intent i = new Intent(this, DownloadFileService.class);
		i.putExtra("url", filePath);
		i.putExtra("fileName", filename);
		startService(i);
	}

	/**
	 * Returns the text after the last slash, e.g. "a/b/app.apk" splits into three parts and gives
	 * "app.apk"; a path with no slash gives one part and returns "".
	 */
	public static String getFileName(String path) {
		String fileName = "";
		String[] paths = path.split("/");
		if (paths.length > 1) {
			fileName = paths[paths.length - 1];
		}
		return fileName;
	}

}
