/*
 * Shows a single news item received as a serialized NewsEntity under the news_entity extra, which
 * PublicAccountPushActivity's item click handler builds. initWidgetProperty sets the title bar
 * text and the digest text, and loads the item's image through AQuery.
 */
package com.telrerex.ui.news;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrarex.its.R;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.vo.NewsEntity;

public class NewsDetailActivity extends BaseActivity {
	protected String TAG = "HelpActivity";
	private WebView mWebView;
	private ImageView mNewsImage;
	private TextView mNewsDetail;
	private AQuery mAQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_news_detail);
		// initWidgetProperty depends on mAQuery being set, because it loads the news image through
		// it.
		mAQuery = new AQuery(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();

	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mServiceTitle.setText("新闻详情");
		
		NewsEntity newsEntity = (NewsEntity)getIntent().getSerializableExtra("news_entity");
		mNewsImage = (ImageView) findViewById(R.id.i_news_image);
		mNewsDetail = (TextView) findViewById(R.id.t_new_content);
		mNewsDetail.setText(newsEntity.newsDigest);
		// A null or empty imageUrl falls back to a fixed image address. The list screen turns a
		// null picture into an empty string, so both cases end up here. The two true flags turn on
		// AQuery's memory and file caching.
		if(newsEntity.imageUrl != null && newsEntity.imageUrl.length() > 0) {
			mAQuery.id(mNewsImage).image(newsEntity.imageUrl,true,true);
		}else{
			mAQuery.id(mNewsImage).image("http://img.bz1111.com/d4/2007-10/2007103004524117561.jpg",true,true);
		}
	}

}
