package com.telrerex.ui.function;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.service.EmailService;
import com.telrerex.service.impl.EmailServiceImpl;
import com.telrerex.ui.mail.DisplayMailActivity;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.vo.MailItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @description 某个邮箱的邮件列表(mailinfo/listMail)，滑到底部加载下一页
 * 
 */
public class EmailListActivity extends BaseActivity {
	private ListView listView;
	private ListDataAdapter listDataAdapter;
	private EmailService emailService = new EmailServiceImpl();
	private ExtJsonForm extJsonForm;
	private String name;
	private String infoId;
	/**
	 * Pages start at 1; page is advanced before each further load and is not rolled back on
	 * failure.
	 */
	private int page = 1;
	/**
	 * Set while a request is pending so repeated scroll events start no second load.
	 */
	private boolean loading = false;
	private boolean hasMore = true;
	private List<MailItem> pageData = new ArrayList<MailItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_emai_list);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		name = getIntent().getStringExtra("name");
		infoId = getIntent().getStringExtra("infoId");
		mServiceTitle.setText(name == null ? "邮件" : name);
		listView = (ListView) findViewById(R.id.listView);
		listDataAdapter = new ListDataAdapter(mContext);
		listView.setAdapter(listDataAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MailItem item = listDataAdapter._listData.get(position);
				// Marks the mail read only in this list before opening it.
				item.readState = MailItem.MAIL_VIEW_STATUS_READ;
				listDataAdapter.notifyDataSetChanged();
				Bundle bundle = new Bundle();
				bundle.putSerializable("mail", item);
				jumpToPage(DisplayMailActivity.class, bundle);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible; totalItemCount > 0 keeps an empty list from
				// triggering paging.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& hasMore && !loading) {
					page++;
					loadPage();
				}
			}
		});
		loadPage();
	}

	private void loadPage() {
		loading = true;
		startTask(1, R.string.app_in_process);
	}

	@Override
	protected int runTask(int taskId) {
		if (taskId == 1) {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("infoId", infoId);
				map.put("page", String.valueOf(page));
				extJsonForm = emailService.listMail(mContext, map);
				pageData = parseMails(extJsonForm);
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including JSON parsing, returns 2 instead of 1.
				return 2;
			}
		}
		return super.runTask(taskId);
	}

	@Override
	protected void notifyTaskCompleted(int taskId) {
		if (taskId == 1) {
			if (extJsonForm.getStatus() == 1) {
				// An empty page ends paging; rows are appended, so earlier pages stay in the list.
				hasMore = pageData.size() > 0;
				listDataAdapter._listData.addAll(pageData);
				listDataAdapter.notifyDataSetChanged();
			} else {
				// A status other than 1 shows the server message and stops further paging.
				hasMore = false;
				showToast(extJsonForm.getMsg());
			}
			loading = false;
		} else if (taskId == 2) {
			hasMore = false;
			loading = false;
			showToast("获取邮件失败");
		}
		super.notifyTaskCompleted(taskId);
	}

	/**
	 * 解析邮件列表 data:[{id,userId,mailInfoId,subject,content}]
	 */
	private List<MailItem> parseMails(ExtJsonForm form) throws Exception {
		List<MailItem> list = new ArrayList<MailItem>();
		if (form.getStatus() != 1 || form.getData() == null) {
			return list;
		}
		JSONArray array = new JSONArray(form.getData());
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			MailItem item = new MailItem();
			item.mailMessageId = object.optInt("id");
			item.userId = object.optInt("userId");
			item.mailInfoId = object.optInt("mailInfoId");
			// The isNull checks keep a JSON null from becoming the text "null"; missing ids read
			// as 0.
			if (!object.isNull("subject"))
				item.mailSubject = object.optString("subject");
			if (!object.isNull("content"))
				item.mailContent = object.optString("content");
			// Each mail carries the box name passed in the intent.
			if (name != null)
				item.mailBoxName = name;
			list.add(item);
		}
		return list;
	}

	public class ListDataAdapter extends BaseAdapter {
		private List<MailItem> _listData = new ArrayList<MailItem>();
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
				convertView = inflater.inflate(R.layout.common_email_list_item, null);
				holder.t_mail_subject = (TextView) convertView.findViewById(R.id.t_mail_subject);
				holder.t_mail_digest = (TextView) convertView.findViewById(R.id.t_mail_digest);
				holder.t_mail_view_status = (TextView) convertView.findViewById(R.id.t_mail_view_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MailItem item = _listData.get(position);
			holder.t_mail_subject.setText(item.mailSubject == null ? "" : item.mailSubject);
			holder.t_mail_digest.setText(item.mailContent == null ? "" : item.mailContent);
			holder.t_mail_view_status.setText(item.readState == MailItem.MAIL_VIEW_STATUS_READ ? "已查看" : "未读");
			return convertView;
		}

		public final class ViewHolder {
			private TextView t_mail_subject, t_mail_digest, t_mail_view_status;
		}
	}
}
