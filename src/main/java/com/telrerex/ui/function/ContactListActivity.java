package com.telrerex.ui.function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.db.TelreRexCommonDbHelper;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.PingYinUtil;
import com.telrerex.vo.AddrBookItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @description 选择联系人(多选)，返回 ids/texts/values(逗号分隔)
 * 
 */
public class ContactListActivity extends BaseActivity {

	public static final String VALUES = "values";
	public static final String TEXTS = "texts";
	public static final String IDS = "ids";

	private ListView listView;
	private EditText et_seek;
	private ListDataAdapter listDataAdapter;
	private String ids = "";
	private List<AddrBookItem> listAll = new ArrayList<AddrBookItem>();
	private List<AddrBookItem> listData = new ArrayList<AddrBookItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, because initWidgetProperty looks up views in
		// it.
		setContentView(R.layout.activity_contact_list);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		if (mServiceTitle != null) {
			mServiceTitle.setText("选择联系人");
		}
		mXFunc.setVisibility(View.VISIBLE);
		mXFunc.setText("确定");
		et_seek = (EditText) findViewById(R.id.et_seek);
		listView = (ListView) findViewById(R.id.listView);
		listDataAdapter = new ListDataAdapter(mContext);
		listView.setAdapter(listDataAdapter);
		// ids holds comma-separated addrBookIDs to preselect; a missing or null extra leaves
		// nothing selected.
		if (getIntent().hasExtra(IDS) && getIntent().getStringExtra(IDS) != null) {
			ids = getIntent().getStringExtra(IDS);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AddrBookItem item = listDataAdapter._listData.get(position);
				// The item object is shared with listAll, so the check survives later filtering.
				item.isCheck = !item.isCheck;
				listDataAdapter.notifyDataSetChanged();
			}
		});
		et_seek.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString());
			}
		});
		// Task 1 loads friends whose remark is null or empty.
		startTask(1); // 查询好友
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.b_func) {
			returnSelected();
		}
		super.onClick(v);
	}

	/**
	 * 返回选中的联系人
	 */
	private void returnSelected() {
		// Walks listAll, not the filtered list, so checked items hidden by the search are still
		// returned; the three results are comma-joined in the same order.
		StringBuilder rIds = new StringBuilder();
		StringBuilder rTexts = new StringBuilder();
		StringBuilder rValues = new StringBuilder();
		for (AddrBookItem item : listAll) {
			if (!item.isCheck) {
				continue;
			}
			if (rIds.length() > 0) {
				rIds.append(",");
				rTexts.append(",");
				rValues.append(",");
			}
			String phone = item.cellTelephone;
			// Falls back to mobile, then to an empty string, so each selected item adds exactly
			// one entry to every list.
			if (phone == null || "".equals(phone)) {
				phone = item.mobile == null ? "" : item.mobile;
			}
			rIds.append(item.addrBookID);
			rTexts.append(item.displayName == null ? "" : item.displayName);
			rValues.append(phone);
		}
		Intent intent = new Intent();
		intent.putExtra(IDS, rIds.toString());
		intent.putExtra(TEXTS, rTexts.toString());
		intent.putExtra(VALUES, rValues.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * An empty string matches every item; the name must match case-sensitively, while login name
	 * and pinyin ignore case.
	 */
	private void search(String s) {
		listDataAdapter._listData.clear();
		for (AddrBookItem item : listAll) {
			String name = item.displayName == null ? "" : item.displayName;
			String login = item.loginName == null ? "" : item.loginName;
			String py = PingYinUtil.getPingYin(name).toLowerCase();
			if (name.contains(s) || login.toLowerCase().contains(s.toLowerCase())
					|| py.contains(s.toLowerCase())) {
				listDataAdapter._listData.add(item);
			}
		}
		listDataAdapter.notifyDataSetChanged();
	}

	private boolean isSelect(String value) {
		// Ids are compared exactly after trimming spaces.
		if (!"".equals(ids)) {
			String[] s = ids.split(",");
			for (int i = 0; i < s.length; i++) {
				if (s[i].trim().equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected int runTask(int taskId) {
		if (taskId == 1) {
			TelreRexCommonDbHelper dbHelper = new TelreRexCommonDbHelper(mContext);
			listData = dbHelper.findAddrBook("isFriend = 1 and (remark is null or remark='')");
			return 1;
		}
		return super.runTask(taskId);
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			for (AddrBookItem item : listData) {
				// Preselection is applied before listAll is replaced, and the current search text
				// is reapplied so text typed during loading still filters.
				item.isCheck = isSelect(item.addrBookID);
			}
			listAll.clear();
			listAll.addAll(listData);
			search(et_seek.getText().toString());
		}
		super.notifyTaskCompleted(taskId);
	}

	public class ListDataAdapter extends BaseAdapter {
		private List<AddrBookItem> _listData = new ArrayList<AddrBookItem>();
		private LayoutInflater inflater;

		public ListDataAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _listData.size();
		}

		@Override
		public Object getItem(int position) {
			return _listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.common_contact_list_item, null);
				holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
				holder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
				holder.check_username = (CheckBox) convertView.findViewById(R.id.check_username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final AddrBookItem item = _listData.get(position);
			String phone = item.cellTelephone;
			if (phone == null || "".equals(phone)) {
				phone = item.mobile;
			}
			holder.tv_username.setText(item.displayName == null ? "" : item.displayName);
			holder.tv_phone.setText(phone == null ? "" : phone);
			holder.check_username.setChecked(item.isCheck);
			// The listener is rebound on every call because a recycled view may now show another
			// item.
			holder.check_username.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.isCheck = ((CheckBox) v).isChecked();
				}
			});
			return convertView;
		}

		public final class ViewHolder {
			private CheckBox check_username;
			private TextView tv_username, tv_phone;
		}
	}
}
