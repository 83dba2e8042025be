/*
 * Shows a pull-to-refresh feed of shared posts, with likes, comments and image grids, and lets the
 * current user post, like, unlike and comment. Clicks and screen results set shared fields
 * (shareId, shareUserId, mesg, likeid) and then start a numbered task. runTask calls
 * FriendService, stores the reply in extJsonForm and returns a result code. notifyTaskCompleted
 * acts on that code: it rebuilds the feed, or it reloads after a change. The inner adapter draws
 * each row. A MyAsyn task builds the like and comment text for a row and writes it back only if
 * the row still shows the same position.
 */
package com.telrerex.ui.function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.Jackson;
import com.telrerex.model.CommentsView;
import com.telrerex.model.FriendView;
import com.telrerex.model.LikesView;
import com.telrerex.model.UserView;
import com.telrerex.pulltorefresh.library.PullToRefreshBase;
import com.telrerex.pulltorefresh.library.PullToRefreshListView;
import com.telrerex.service.FriendService;
import com.telrerex.service.impl.FriendServiceImpl;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.PreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that owns the feed data. The inner FriendCircleAdapter reads and writes its fields
 * directly.
 */
public class FriendCircleActivity extends BaseActivity {
	/**
	 * Holds the message of the last exception caught in runTask. notifyTaskCompleted shows it as a
	 * toast when the result code is 2.
	 */
	private String error = "";
	/**
	 * Sent as the "lastId" request parameter. The shown code never changes it from 0, so each load
	 * sends "0".
	 */
	private int lastId = 0;
	private Button btn_fc;
	/**
	 * Last service reply. runTask writes it and notifyTaskCompleted reads its status and data, so
	 * a task's reply must be read before the next task overwrites it.
	 */
	private ExtJsonForm extJsonForm;
	private FriendService friendService = new FriendServiceImpl();
	/**
	 * List of shares from the last parsed reply. parseJsonData replaces it as a whole, and the
	 * click handlers and MyAsyn index into it by row position.
	 */
	private List<FriendView> _listData = new ArrayList<FriendView>();
	private FriendCircleAdapter friendCircleAdapter;
	private PullToRefreshListView mNewsListView;
	public BitmapUtils bitmapUtils;
	/**
	 * shareId and shareUserId are set by the like and comment buttons just before tasks 2 and 3
	 * send them.
	 */
	private String shareUserId = "";
	private String shareId = "";
	/**
	 * Comment text returned by the comment screen under request code 10, then sent by task 3.
	 */
	private String mesg = "";
	/**
	 * Raw JSON object of users keyed by user id. parseJson looks names and avatars up here, so it
	 * must be filled before any row is drawn.
	 */
	private String userJson = "";
	/**
	 * Id of the current user's like on a row, set by the like button before task 4 removes it.
	 */
	private String likeid = "";
	private Button mShareBT;
	private TextView t_user_name;
	private ImageView i_user_portrait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initWidgetProperty looks views up in this layout, so the content view is set before
		// super.onCreate runs.
		setContentView(R.layout.activity_friend_circle);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		// Registers the header's share button with the base class's click handling.
		addWidgetEventListener(mShareBT);
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		mNewsListView = (PullToRefreshListView) findViewById(R.id.listView);
		// Inflates the header with a null parent, then adds it above the list rows. It carries the
		// share button and the current user's name and avatar.
		View header = LayoutInflater.from(this).inflate(R.layout.header_view, null, false);
		mShareBT = (Button) header.findViewById(R.id.b_share_message);
		t_user_name = (TextView) header.findViewById(R.id.t_user_name);
		i_user_portrait = (ImageView) header.findViewById(R.id.i_user_portrait);
		mNewsListView.getRefreshableView().addHeaderView(header);
		btn_fc = (Button) findViewById(R.id.b_func);
		btn_fc.setVisibility(View.VISIBLE);
		btn_fc.setText("发表");
		// The adapter must exist before it is attached to the list and before the first load fills
		// it.
		friendCircleAdapter = new FriendCircleAdapter(mContext);
		mNewsListView.getRefreshableView().setAdapter(friendCircleAdapter);
		bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		// First load of the feed (task 1), started with the in-process string resource.
		startTask(1, R.string.app_in_process);
		// Fills the header from the app-wide user info. An empty name gives an empty label, and a
		// missing or empty avatar falls back to the default portrait.
		if (TelreRexApp.infoVeiw!=null){
			if (TelreRexApp.infoVeiw != null && TelreRexApp.infoVeiw.getDisplayName() != null) {
				t_user_name.setText(TelreRexApp.infoVeiw == null?"":TelreRexApp.infoVeiw.getDisplayName());
			} else {
				t_user_name.setText("");
			}
			if (TelreRexApp.infoVeiw.getAvatar() != null && !"".equals(TelreRexApp.infoVeiw.getAvatar())) {
				bitmapUtils.display(i_user_portrait, TelreRexApp.infoVeiw.getAvatar());
			} else {
				i_user_portrait.setImageResource(R.drawable.default_portrait);
			}
		}
		// Pull to refresh empties the visible rows at once, then reloads through task 1.
		// notifyTaskCompleted ends the refresh indicator.
		mNewsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				friendCircleAdapter._listNews.clear();
				friendCircleAdapter.notifyDataSetChanged();
				startTask(1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10 comes from the comment screen. Its "share_content" extra becomes mesg, and
		// task 3 then posts it on the share chosen when the comment button was pressed.
		if (requestCode == 10) {
			if (resultCode == Activity.RESULT_OK) {
				mesg = data.getStringExtra("share_content");
				startTask(3);
			}
		} else if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				startTask(1);
			}
		}
	}

	/**
	 * Dispatches on the task id and returns a result code: 1 feed loaded, 3 like added, 4 comment
	 * added, 5 like removed, and 2 for any exception, with its message in error. Ids other than 1
	 * to 4 go to the base class.
	 */
	@Override
	protected int runTask(int task) {
		int what = 0;
		if (task == 1) {
			try {
				// Feed request. Its only parameter is lastId as a string.
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("lastId", String.valueOf(lastId));
				extJsonForm = friendService.getFriendHome(mContext, _map);
				what = 1;
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				what = 2;
			}
		} else if (task == 2) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("shareId", shareId);
				_map.put("shareUserId", shareUserId);
				extJsonForm = friendService.AddLike(mContext, _map);
				what = 3;
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				what = 2;
			}
		} else if (task == 3) {
			try {
				Map<String, String> _map = new HashMap<String, String>();
				_map.put("shareId", shareId);
				// "shareUser" carries shareUserId, which the comment button sets to the current
				// user's id. "to" also gets that id.
				_map.put("shareUser", shareUserId);
				_map.put("to", PreferencesUtils.getUserId(mContext));
				_map.put("content", mesg);
				extJsonForm = friendService.addComment(mContext, _map);
				what = 4;
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				what = 2;
			}
		} else if (task == 4) {
			try {
				extJsonForm = friendService.likeRemove(mContext, likeid);
				what = 5;
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
				what = 2;
			}
		} else {
			what = super.runTask(task);
		}
		return what;
	}

	/**
	 * The branches match the codes runTask returns. A change that succeeds (3, 4, 5) reloads the
	 * feed through task 1, and a reply whose status is not 1 is ignored silently there.
	 */
	@Override
	protected void notifyTaskCompleted(int task) {
		if (task == 1) {
			// Status 1 marks a good reply. Any other status shows the reply's message instead.
			if (extJsonForm.getStatus() == 1) {
				String json = extJsonForm.getData();
				parseJsonData(json);
				for (int i = 0; i < _listData.size(); i++) {
					// Attaches each share's author by looking up the user id, as a string, in
					// userJson. An unknown id leaves the UserView null, so the row shows an empty
					// name and the default portrait.
					_listData.get(i).setUserView(parseJson(String.valueOf(_listData.get(i).getUserId())));
				}
				// Replaces the adapter's rows with the new list rather than appending, so a reload
				// never duplicates posts.
				friendCircleAdapter._listNews.clear();
				friendCircleAdapter._listNews.addAll(_listData);
				friendCircleAdapter.notifyDataSetChanged();
			} else {
				showToast(extJsonForm.getMsg());
			}
			// Runs on success and on failure, so the pull indicator always stops after a load.
			mNewsListView.onRefreshComplete();
		} else if (task == 2) {
			showToast(error);
		} else if (task == 3) {
			if (extJsonForm.getStatus() == 1) {
				startTask(1);
			}
		} else if (task == 4) {
			if (extJsonForm.getStatus() == 1) {
				startTask(1);
			}
		} else if (task == 5) {
			if (extJsonForm.getStatus() == 1) {
				startTask(1, R.string.app_in_process);
			}
		}
		super.notifyTaskCompleted(task);
	}

	/**
	 * 获取数据列表
	 *
	 * @param jsonStr
	 */
	private void parseJsonData(String jsonStr) {
		// Reads "shares" into _listData and "users" into userJson. A key that is missing or null
		// leaves the old value in place. Malformed JSON shows the exception message and changes
		// nothing after the failing step.
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			if (jsonObject.has("shares") && !jsonObject.isNull("shares")) {
				JSONArray tempNewsJson = new JSONArray(jsonObject.getString("shares"));
				_listData = Jackson.getList(tempNewsJson, FriendView.class);
			}
			if (jsonObject.has("users") && !jsonObject.isNull("users")) {
				userJson = jsonObject.getString("users");
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage());
		}

	}

	/**
	 * The b_func button opens the post screen under request code 11. Every click is then passed on
	 * to the base class.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.b_func:
				Intent intent = new Intent(this, PostSharesActivity.class);
				startActivityForResult(intent, 11);
				break;
		}
		super.onClick(view);
	}
/**
 * Looks up a user by id in userJson and maps that entry to a UserView with Jackson's ObjectMapper.
 * It returns null when the id is absent or null, or when parsing fails; a failure also shows a
 * toast. For example, with userJson {"7":{...}}, parseJson("7") maps the inner object and
 * parseJson("8") returns null.
 */
public UserView parseJson(String jsonStr) {
    UserView userView = null;
    try {
        JSONObject jsonObject = new JSONObject(userJson);
        if (jsonObject.has(jsonStr) && !jsonObject.isNull(jsonStr)) {
			ObjectMapper objectMapper = new ObjectMapper();
			userView=objectMapper.readValue(jsonObject.getString(jsonStr), UserView.class); //解析到对象里面
        }
    } catch (Exception e) {
        e.printStackTrace();
        showToast(e.getMessage());
    }
    return userView;
}
	/**
	 * Adapter over its own _listNews copy of the feed. Rows come from the friend_news_item layout
	 * and are recycled through ViewHolder tags.
	 */
	public class FriendCircleAdapter extends BaseAdapter {
		private List<FriendView> _listNews = new ArrayList<FriendView>();
		private LayoutInflater inflater;

		/**
		 * Counts how many of the nine image slots (image0 to image8) are non-null, so the result
		 * is 0 to 9. getView then fills the grid from image0 onward in order, up to six images.
		 */
		private int imegNumber(int i) {
			int sum = 0;
			if (_listNews.get(i).getImage0() != null) {
				sum++;
			}
			if (_listNews.get(i).getImage1() != null) {
				sum++;
			}
			if (_listNews.get(i).getImage2() != null) {
				sum++;
			}
			if (_listNews.get(i).getImage3() != null) {
				sum++;
			}
			if (_listNews.get(i).getImage4() != null) {
				sum++;
			}
			if (_listNews.get(i).getImage5() != null) {
				sum++;
			}
			if (_listNews.get(i).getImage6() != null) {
				sum++;
			}
			if (_listNews.get(i).getImage7() != null) {
				sum++;
			}
			if (_listNews.get(i).getImage8() != null) {
				sum++;
			}
			return sum;
		}

		public FriendCircleAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * The row count follows _listNews, so it changes only when the activity replaces that list
		 * and calls notifyDataSetChanged.
		 */
		public int getCount() {
			return _listNews == null ? 0 : _listNews.size();
		}

		public Object getItem(int position) {
			return _listNews == null ? null : _listData.get(position);
		}

		/**
		 * Uses the row position as the id.
		 */
		public long getItemId(int position) {
			return _listNews == null ? 0 : position;
		}

		/**
		 * Binds one share to a row: text, place, relative time, author, an image grid of up to
		 * six, and click handlers. The like and comment text is filled later by MyAsyn.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout and caches every child view in a ViewHolder tag. A
			// recycled row reuses that holder, so every view state set below must be set on each
			// bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.friend_news_item, null);
				holder = new ViewHolder();
				holder.userPortrait = (ImageView) convertView.findViewById(R.id.i_user_portrait);
				holder.userName = (TextView) convertView.findViewById(R.id.t_user_name);
				holder.newsContent = (TextView) convertView.findViewById(R.id.t_news_content);
				holder.imagePostSudoku = (LinearLayout) convertView.findViewById(R.id.l_image_post_layer1);
				holder.imagePostLayer2 = (LinearLayout) convertView.findViewById(R.id.l_image_post_layer2);
				holder.imageBigPost = (ImageView) convertView.findViewById(R.id.i_big_post);
				holder.imagePost1 = (ImageView) convertView.findViewById(R.id.i_image_post1);
				holder.imagePost2 = (ImageView) convertView.findViewById(R.id.i_image_post2);
				holder.imagePost3 = (ImageView) convertView.findViewById(R.id.i_image_post3);
				holder.imagePost4 = (ImageView) convertView.findViewById(R.id.i_image_post4);
				holder.imagePost5 = (ImageView) convertView.findViewById(R.id.i_image_post5);
				holder.imagePost6 = (ImageView) convertView.findViewById(R.id.i_image_post6);
				holder.postPosition = (TextView) convertView.findViewById(R.id.t_post_position);
				holder.postTime = (TextView) convertView.findViewById(R.id.t_post_time);
				holder.postFavour = (ImageButton) convertView.findViewById(R.id.b_favour);
				holder.postComment = (ImageButton) convertView.findViewById(R.id.b_comment);
				holder.favourText = (TextView) convertView.findViewById(R.id.t_favours);
				holder.commentText = ((TextView) convertView.findViewById(R.id.t_comments));
				holder.divider = convertView.findViewById(R.id.v_divider);
				holder.r_image_post = (RelativeLayout) convertView.findViewById(R.id.r_image_post);
				holder.rl_msg = (LinearLayout) convertView.findViewById(R.id.rl_msg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A null post content shows an empty string. The location is set as it is.
			holder.newsContent.setText(_listNews.get(position).getContent() == null ? "" : _listNews.get(position).getContent());
			holder.postPosition.setText(_listNews.get(position).getLocation());
			// createTime is read as epoch milliseconds, formatted to a date string, then passed to
			// getTime, which parses it back into a relative age.
			Date date = new Date(Long.valueOf(_listNews.get(position).getCreateTime()));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			holder.postTime.setText(getTime(sdf.format(date)));
			// Stamps the holder with its current position. MyAsyn compares against it so a
			// recycled row does not take text meant for an earlier post.
			holder.position = position;
			// Builds the like and comment text in the background for this position and holder.
			new MyAsyn(position, holder).execute(0);
			holder.userName.setText(_listNews.get(position).getUserView() == null ? "" : _listNews.get(position).getUserView().getDisplayName());
			// The default loading image is set again before the avatar, because the image branch
			// below switches it to the post placeholder.
			bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
			if (_listNews.get(position).getUserView() != null && _listNews.get(position).getUserView().getAvatar() != null && !_listNews.get(position).getUserView().getAvatar().equals("")) {
				bitmapUtils.display(holder.userPortrait, _listNews.get(position).getUserView().getAvatar());
			} else {
				holder.userPortrait.setImageResource(R.drawable.default_portrait);
			}
			// 0 images hides the whole image area. 1 to 5 show that many slots, and 6 or more show
			// exactly six. For example, 8 non-null images show image0 to image5.
			int imegsum = imegNumber(position);
			if (imegsum <= 0) {
				holder.r_image_post.setVisibility(View.GONE);
			} else if (imegsum > 0) {
				bitmapUtils.configDefaultLoadingImage(R.drawable.icon);
				holder.r_image_post.setVisibility(View.VISIBLE);
				holder.imagePostSudoku.setVisibility(View.VISIBLE);
				bitmapUtils.configDefaultLoadingImage(R.drawable.default_images);
				if (imegsum == 1) {
					holder.imagePost1.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost1, _listNews.get(position).getImage0());
					holder.imagePost2.setVisibility(View.GONE);
					holder.imagePost3.setVisibility(View.GONE);
					holder.imagePost4.setVisibility(View.GONE);
					holder.imagePost5.setVisibility(View.GONE);
					holder.imagePost6.setVisibility(View.GONE);
				} else if (imegsum == 2) {
					holder.imagePost1.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost1, _listNews.get(position).getImage0());
					holder.imagePost2.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost2, _listNews.get(position).getImage1());
					holder.imagePost3.setVisibility(View.GONE);
					holder.imagePost4.setVisibility(View.GONE);
					holder.imagePost5.setVisibility(View.GONE);
					holder.imagePost6.setVisibility(View.GONE);
				} else if (imegsum == 3) {
					holder.imagePost1.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost1, _listNews.get(position).getImage0());
					holder.imagePost2.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost2, _listNews.get(position).getImage1());
					holder.imagePost3.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost3, _listNews.get(position).getImage2());
					holder.imagePost4.setVisibility(View.GONE);
					holder.imagePost5.setVisibility(View.GONE);
					holder.imagePost6.setVisibility(View.GONE);
				} else if (imegsum == 4) {
					holder.imagePostLayer2.setVisibility(View.VISIBLE);
					holder.imagePost1.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost1, _listNews.get(position).getImage0());
					holder.imagePost2.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost2, _listNews.get(position).getImage1());
					holder.imagePost3.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost3, _listNews.get(position).getImage2());
					holder.imagePost4.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost4, _listNews.get(position).getImage3());
					holder.imagePost5.setVisibility(View.GONE);
					holder.imagePost6.setVisibility(View.GONE);
				} else if (imegsum == 5) {
					holder.imagePostLayer2.setVisibility(View.VISIBLE);
					holder.imagePost1.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost1, _listNews.get(position).getImage0());
					holder.imagePost2.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost2, _listNews.get(position).getImage1());
					holder.imagePost3.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost3, _listNews.get(position).getImage2());
					holder.imagePost4.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost4, _listNews.get(position).getImage3());
					holder.imagePost5.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost5, _listNews.get(position).getImage4());
					holder.imagePost6.setVisibility(View.GONE);
				} else if (imegsum > 5) {
					holder.imagePostLayer2.setVisibility(View.VISIBLE);
					holder.imagePost1.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost1, _listNews.get(position).getImage0());
					holder.imagePost2.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost2, _listNews.get(position).getImage1());
					holder.imagePost3.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost3, _listNews.get(position).getImage2());
					holder.imagePost4.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost4, _listNews.get(position).getImage3());
					holder.imagePost5.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost5, _listNews.get(position).getImage4());
					holder.imagePost6.setVisibility(View.VISIBLE);
					bitmapUtils.display(holder.imagePost6, _listNews.get(position).getImage5());
				}

			}
			// Toggles the current user's like. It scans the row's likes for the current user id.
			// On a match it stores that like's id and runs task 4 to remove it; otherwise it sets
			// shareId and shareUserId and runs task 2 to add one. If several likes match, the last
			// match's id is used.
			holder.postFavour.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isFavour = false;
					for (int i = 0; _listData.get(position).getLikes() != null && i < _listData.get(position).getLikes().size(); i++) {
						if (_listData.get(position).getLikes().get(i).getLikeUserId().equals(PreferencesUtils.getUserId(mContext))) {
							isFavour = true;
							likeid = String.valueOf(_listData.get(position).getLikes().get(i).getId());
						}
					}
					if (isFavour)
						startTask(4, R.string.app_in_process);
					else {
						shareId = String.valueOf(_listNews.get(position).getId());
						shareUserId = String.valueOf(_listData.get(position).getUserId());
						startTask(2);
					}
				}
			});
			// Keeps the target share and the current user's id, then opens the comment screen
			// under request 10. onActivityResult posts the result with these values.
			holder.postComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareId = String.valueOf(_listNews.get(position).getId());
					shareUserId = String.valueOf(PreferencesUtils.getUserId(mContext));
					Intent intent = new Intent(FriendCircleActivity.this, ShareContentActivity.class);
					startActivityForResult(intent, 10);
				}
			});
			// Each of the six image slots opens the viewer with the image from the matching field,
			// image0 to image5.
			holder.imagePost1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startView(_listNews.get(position).getImage0());
				}
			});
			holder.imagePost2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startView(_listNews.get(position).getImage1());
				}
			});
			holder.imagePost3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startView(_listNews.get(position).getImage2());
				}
			});
			holder.imagePost4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startView(_listNews.get(position).getImage3());
				}
			});
			holder.imagePost5.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startView(_listNews.get(position).getImage4());
				}
			});
			holder.imagePost6.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startView(_listNews.get(position).getImage5());
				}
			});
			return convertView;
		}

		/**
		 * Turns a "yyyy-MM-dd HH:mm:ss" string into a relative age measured against now. A future
		 * time or a parse failure returns an empty string.
		 */
		public String getTime(String destfiletime) {
			String time = "";
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date beginDate = df.parse(destfiletime);
				Date endData = new Date();
				long elapsed = endData.getTime() - beginDate.getTime();
				// A negative elapsed time means the post time is later than the device clock.
				if (elapsed < 0) {
					time = "";
				} else if (elapsed >= 0 && elapsed / (1000 * 60) < 1) {
					time = "刚刚";
				} else if ((elapsed / (1000 * 60)) >= 1 && (elapsed / (1000 * 60)) < 60) {
					time = (elapsed / (1000 * 60)) + "分钟前";
				} else if ((elapsed / (1000 * 60 * 60)) >= 1 && (elapsed / (1000 * 60 * 60)) < 24) {
					time = (elapsed / (1000 * 60 * 60)) + "小时前";
				} else {
					// From one whole day on: 1 to 7 days show days, 8 to 30 days show weeks, and
					// more show months. For example, 10 days gives 10/7 = 1 week, 30 days gives 4
					// weeks, and 45 days gives 45/30 = 1 month.
					long iday = elapsed / (1000 * 60 * 60 * 24);
					if (iday > 0 && iday <= 7) {
						time = iday + "天前";
					} else if (iday > 7 && iday <= 30) {
						time = (iday / 7) + "周前";
					} else {
						time = (iday / 30) + "月前";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return time;
		}

		/**
		 * 图片列表
		 *
		 * @param images
		 */
		private void startView(String images) {
			// Passes the single image path to ImageViewActivity under the "imagesPath" extra.
			Intent intent = new Intent(FriendCircleActivity.this, ImageViewActivity.class);
			intent.putExtra("imagesPath", images);
			FriendCircleActivity.this.startActivity(intent);
		}

		/**
		 * 获取赞数据
		 *
		 * @param favourList
		 */
		private String getFavours(List<LikesView> favourList) {
			// Returns "" for no likes. MyAsyn relies on that to hide the like line.
			if (favourList == null || favourList.size() == 0)
				return "";
			StringBuilder sb = new StringBuilder();
			// Builds "♡ " followed by each liker's display name and a comma. An unknown liker
			// gives an empty name. For example, likers A and B give "♡ A,B".
			sb.append("♡ ");
			for (int i = 0; i < favourList.size(); i++) {
				LikesView favour = favourList.get(i);
				UserView view = parseJson(favour.getLikeUserId());
				sb.append(view == null ? "" : view.getDisplayName()).append(",");
			}
			String strFavour = sb.toString();
			// Cuts off the one trailing comma that the loop always leaves.
			return strFavour.substring(0, strFavour.length() - 1);
		}

		/**
		 * 获取评论数据
		 *
		 * @param commentList
		 */
		private String getComments(List<CommentsView> commentList) {
			// Returns "" for no comments. Otherwise it returns one "name:content" line per
			// comment, keeping the trailing newline.
			if (commentList == null || commentList.size() == 0)
				return "";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < commentList.size(); i++) {
				CommentsView comment = commentList.get(i);
				Log.i("syso", "======>>>>>" + String.valueOf(comment.getShareUser()));
				// Looks up the author by shareUser. An unknown id gives an empty name before the
				// colon.
				sb.append(parseJson(String.valueOf(comment.getShareUser())) == null ? "" : parseJson(String.valueOf(comment.getShareUser())).getDisplayName()).append(":").append(comment.getContent()).append("\n");
			}

			return sb.toString();
		}

		/**
		 * Background helper that builds the like and comment strings for one row. It applies them
		 * on the main thread only if the holder still shows the same position.
		 */
		class MyAsyn extends AsyncTask<Integer, Integer, Object> {

			private int position;
			private ViewHolder holder;
			private String favours = "";
			private String comments = "";

			public MyAsyn(int position, ViewHolder holder) {
				super();
				this.position = position;
				this.holder = holder;
			}

			/**
			 * Parameter 0 is the only action. It fills favours and comments and returns favours,
			 * which is never null here, as the result.
			 */
			@Override
			protected Object doInBackground(Integer... params) {
				Object object = null;
				if (params[0] == 0) {
					favours = getFavours(_listData.get(position).getLikes());
					comments = getComments(_listData.get(position).getComments());
					object = favours;
				}
				return object;
			}

			@Override
			protected void onPostExecute(Object result) {
				// A recycled holder whose position has changed is left alone, because another bind
				// now owns it.
				if (result != null && holder.position == position) {
					if (favours.equals("") && comments.equals("")) {
						holder.rl_msg.setVisibility(View.GONE);
					} else {
						holder.rl_msg.setVisibility(View.VISIBLE);
						// Hides the like line when it is empty. The divider shows only when both
						// the like and the comment lines have text.
						if (favours.equals("")) {
							holder.favourText.setVisibility(View.GONE);
							holder.divider.setVisibility(View.GONE);
						} else {
							holder.favourText.setVisibility(View.VISIBLE);
							holder.divider.setVisibility(View.VISIBLE);
							holder.favourText.setText(favours);
						}
						// An empty comment list hides the comment line and also the divider, even
						// when likes are shown.
						if (comments.equals("")) {
							holder.commentText.setVisibility(View.GONE);
							holder.divider.setVisibility(View.GONE);
						} else {
							holder.commentText.setVisibility(View.VISIBLE);
							holder.commentText.setText(comments);
						}
					}
				}
				super.onPostExecute(result);
			}

		}

	}

	/**
	 * Caches a row's child views plus the position it was last bound to. MyAsyn reads that
	 * position.
	 */
	private class ViewHolder {
		/**
		 * Position of the share the row currently shows, updated on each getView call.
		 */
		public int position;
		public ImageView userPortrait;
		public TextView userName;
		public TextView newsContent;
		public LinearLayout imagePostSudoku;
		public LinearLayout imagePostLayer2;
		public ImageView imageBigPost;
		public ImageView imagePost1;
		public ImageView imagePost2;
		public ImageView imagePost3;
		public ImageView imagePost4;
		public ImageView imagePost5;
		public ImageView imagePost6;
		public TextView postPosition;
		public TextView postTime;
		public ImageButton postFavour;
		public ImageButton postComment;
		public TextView favourText;
		public TextView commentText;
		public View divider;
		public RelativeLayout r_image_post;
		private LinearLayout rl_msg;
	}

}
