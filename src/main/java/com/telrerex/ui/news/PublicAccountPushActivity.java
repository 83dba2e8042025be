/*
 * Lists the posts pushed by one public account in a pull-to-refresh list and opens a post's detail
 * screen on tap. onCreate attaches the adapter and starts task 1. Its runTask asks
 * PublicService.publiccontent for posts, using the account id from the public_acount extra and
 * today's date. notifyTaskCompleted then parses the returned JSON array into PublicView rows and
 * appends them to the adapter's _listData. A pull clears that list before task 1 runs again, and
 * the header info button forwards the same account id to PublicAccountPushInfoActivity.
 */
package com.telrerex.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.Jackson;
import com.telrerex.model.PublicView;
import com.telrerex.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.service.PublicService;
import com.telrerex.service.impl.PublicServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.TimeUtils;
import com.telrerex.vo.NewsEntity;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class PublicAccountPushActivity extends BaseActivity{
	private Button b_back;
	private TextView tab_title;
	private ImageButton btn_userinfo;
	private PullToRefreshListView listView;
	private PublicService publicService = new PublicServiceImpl();
	private ExtJsonForm extJsonForm;
	private NewsPushAdapter newsPushAdapter;
	/**
	 * Holds the message of the last failed request; notifyTaskCompleted shows it as a toast when
	 * it receives code 2.
	 */
	private String error = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		initView();
		newsPushAdapter = new NewsPushAdapter(this);
		listView.getRefreshableView().setAdapter(newsPushAdapter);
		startTask(1,R.string.app_in_process);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The list must be cleared first because notifyTaskCompleted appends with addAll.
				// Without this, a refresh would show every post twice.
				newsPushAdapter._listData.clear();
				newsPushAdapter.notifyDataSetChanged();
				startTask(1);
			}
		});
		listView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Copies the tapped row into a serializable NewsEntity, formatting the
						// time and turning the ids into strings, because NewsDetailActivity reads
						// it back from the news_entity extra.
						NewsEntity news = new NewsEntity();

						// list positions are offset by one for the refresh header
						Date date = new Date(newsPushAdapter._listData.get(position-1).getCreateTime());
						// hh is the 12-hour field and no AM/PM marker is printed, so a post
						// created at 14:30 on 5 March shows as 03-05 02:30.
						SimpleDateFormat sdf=new java.text.SimpleDateFormat("MM-dd hh:mm",Locale.CHINESE);
						news.createTime = sdf.format(date);
						news.entityId = String.valueOf(newsPushAdapter._listData.get(position-1).getId());
						news.publicId = String.valueOf(newsPushAdapter._listData.get(position-1).getPublicId());
						news.newsTitle = newsPushAdapter._listData.get(position-1).getTitle();
						news.newsDigest = newsPushAdapter._listData.get(position-1).getContent();
						// A null picture becomes an empty string, which NewsDetailActivity treats
						// as no image and replaces with its fallback.
						news.imageUrl = newsPushAdapter._listData.get(position-1).getPicture()==null?"":newsPushAdapter._listData.get(position-1).getPicture();
						Bundle bundle=new Bundle();
						bundle.putSerializable("news_entity", news);
						jumpToPage(NewsDetailActivity.class,bundle);
					}
				});

	}

	private void initView() {
		b_back = (Button) findViewById(R.id.b_back);
		tab_title = (TextView) findViewById(R.id.t_service);
		btn_userinfo = (ImageButton) findViewById(R.id.b_func2);
		b_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PublicAccountPushActivity.this.finish();
			}
		});
		// The title keeps the layout's default text unless the caller passed public_name.
		if(getIntent().hasExtra("public_name")){
			tab_title.setText(getIntent().getStringExtra("public_name"));
		}
		btn_userinfo.setVisibility(View.VISIBLE);
		btn_userinfo.setImageResource(R.drawable.common_user_info_btn);
		btn_userinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(PublicAccountPushActivity.this,PublicAccountPushInfoActivity.class);
				// The account id is read under public_acount here and sent on under publicId, the
				// key PublicAccountPushInfoActivity reads in its task 1.
				intent.putExtra("publicId",getIntent().getStringExtra("public_acount"));
				startActivity(intent);
			}
		});
		listView = (PullToRefreshListView) findViewById(R.id.listView);
	}

	@Override
	protected int runTask(int what) {
		// Stays 1 when the request returns; an exception switches it to 2 and records the message
		// in error.
		int nextStep = 1;
		if (what == 1) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("publicId",getIntent().getStringExtra("public_acount"));
				// The request sends today's date from TimeUtils.getToday alongside the account id.
				_map.put("publiccontent", TimeUtils.getToday());
				extJsonForm = publicService.publiccontent(
						getApplicationContext(), _map);
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				nextStep = 2;
			}
		} else {
			nextStep = super.runTask(what);
		}
		return nextStep;

	}

	@Override
	protected void notifyTaskCompleted(int what) {
		if (what == 1) {
			// Rows are added only when the status is 1. A parse exception is printed and leaves
			// the list as it was.
			if (extJsonForm.getStatus() == 1) {
				try {
					newsPushAdapter._listData.addAll(Jackson.getList(new JSONArray(extJsonForm.getData()), PublicView.class));
					newsPushAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs for task 1 whatever the status, so the pull-to-refresh indicator stops even
			// when no rows were added.
			listView.onRefreshComplete();
		} else if (what == 2) {
			showToast(error);
		}

		super.notifyTaskCompleted(what);
	}

	/**
	 * Backs the list with _listData, which the activity fills, clears and indexes directly.
	 */
	public class NewsPushAdapter extends BaseAdapter{
		private List<PublicView> _listData = new ArrayList<PublicView>();

		public NewsPushAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return _listData == null ? 0 : _listData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return _listData == null ? null : _listData.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return _listData == null ? 0 : position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The four child views are looked up once per inflated row and cached in a ViewHolder
			// tag, so rebinding a recycled view skips findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pub_news_item, null);
				holder = new ViewHolder();
				holder.pubTime = (TextView) convertView.findViewById(R.id.t_pub_time);
				holder.newsTitle = (TextView) convertView.findViewById(R.id.t_news_title);
				holder.newsImage = (ImageView) convertView.findViewById(R.id.i_news_image);
				holder.newsDigest = (TextView) convertView.findViewById(R.id.t_news_digest);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Date date = new Date(_listData.get(position).getCreateTime());
			SimpleDateFormat sdf=new java.text.SimpleDateFormat("MM-dd hh:mm",Locale.CHINESE);
			holder.pubTime.setText(sdf.format(date));
			holder.newsTitle.setText(_listData.get(position).getTitle());
			holder.newsDigest.setText(_listData.get(position).getContent());
			// A new BitmapUtils is built on every bind; its default loading image shows until the
			// picture arrives.
			BitmapUtils bitmapUtils = new BitmapUtils(mContext);
			bitmapUtils.configDefaultLoadingImage(R.drawable.default_images);
			// Only a null picture selects the fixed fallback address; an empty string is passed to
			// display unchanged.
			if(_listData.get(position).getPicture() != null) {
				bitmapUtils.display(holder.newsImage,_listData.get(position).getPicture());
			}else{
				bitmapUtils.display(holder.newsImage,"http://img.bz1111.com/d4/2007-10/2007103004524117561.jpg");
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView pubTime;
			public TextView newsTitle;
			public ImageView newsImage;
			public TextView newsDigest;
		}
	}
}
