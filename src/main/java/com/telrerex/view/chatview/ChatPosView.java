/*
 * Builds list rows for location messages, reusing the picture row layouts with its own
 * PosViewHolder. The message content holds a coordinate pair and a map snapshot path joined by
 * '='. Each builder decodes the snapshot into the bubble and keeps the coordinate text for the
 * click handler. A tap on the snapshot goes to jump2Map, which parses latitude and longitude and
 * starts MapViewActivity with them. As with pictures, getLocationView picks the side from the
 * message type and stores the avatar and name in fields before calling a builder.
 */
package com.telrerex.view.chatview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.util.BitmapHelp;
import com.telrerex.util.LogX;
import com.telrerex.vo.MsgItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Chat View 单独的View封装，减轻ChatAdapter的负担。
 * 
 * 
 */
public class ChatPosView extends ChatView {
	/**
	 * Configured in the constructor so avatars show default_portrait while loading and on failure.
	 */
	BitmapUtils bitmapUtils;
	private String name;
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			android.R.color.transparent);

	// 相互用到的头像和标题
	String avator;

	public ChatPosView(Context context, ChatAdapter adapter) {
		super(context, adapter);
		this.bitmapUtils = BitmapHelp.getBitmapUtils(context);
		this.bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		this.bitmapUtils
				.configDefaultLoadFailedImage(R.drawable.default_portrait);

	}

	/**
	 * Returns null for a null message; a positive lastTime shows the message's timestamp.
	 */
	public View getLocationView(MsgItem mi, View convertView, String userHead,
			String userName, long lastTime) {
		if (mi == null) {
			return null;
		}

		LogX.trace(TAG,
				"getTextView: " + mi.messageType + " text:" + mi.messageContent);

		View view = null;
		// 0 = received message, shown on the left
		if (mi.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {
			avator = userHead;
			name = userName;
			view = getLocationViewLeft(mi, convertView, lastTime);
		} else {
			// Non-received messages use the local user's own profile and the right layout.
			avator = TelreRexApp.infoVeiw.getAvatar();
			name = TelreRexApp.infoVeiw.getDisplayName();
			view = getLocationViewRight(mi, convertView, lastTime);
		}
		return view;
	}

	private View getLocationViewLeft(MsgItem mi, View convertView, long lastTime) {

		PosViewHolder holder = null;

		// Both renderers inflate the same layout but use different holder classes, so a row built
		// by the picture renderer is not reused here and a fresh one is inflated.
		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof PosViewHolder) {
			holder = (PosViewHolder) convertView.getTag();
		} else {

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.chat_pic_left_item, null, false);

			holder = new PosViewHolder();
			holder.posMapImgView = (ImageView) convertView
					.findViewById(R.id.t_message_image);
			holder.headPic = (ImageView) convertView
					.findViewById(R.id.i_chat_head);
			holder.chatName = (TextView) convertView
					.findViewById(R.id.t_username);

			holder.lastTimeText = (TextView) convertView
					.findViewById(R.id.t_message_time);
			convertView.setTag(holder);
		}
		// Visibility depends on lastTime; the displayed time is the message's own date.
		if (lastTime > 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
					Locale.CHINA);
			holder.lastTimeText.setVisibility(View.VISIBLE);
			holder.lastTimeText.setText(df.format(mi.messageDate));
		} else {
			holder.lastTimeText.setVisibility(View.GONE);
		}
		// content is "<lat,lng>=<map image path>"
		String parts[] = mi.messageContent.split("=");

		// Content with no '=' throws ArrayIndexOutOfBoundsException here, and a path that itself
		// contains '=' is cut at that sign; for example "31.2,121.5=/a/m.png" gives the
		// coordinates "31.2,121.5" and the path "/a/m.png".
		Bitmap bm = BitmapFactory.decodeFile(parts[1]);
		holder.posMapImgView.setImageBitmap(bm);

		// A fired message gets the fire bubble instead of the receive bubble.
		if (mi.isfired)
			holder.posMapImgView
					.setBackgroundResource(R.drawable.sendertextfire_left);
		else
			holder.posMapImgView
					.setBackgroundResource(R.drawable.chat_bubble_receive);

		this.bitmapUtils.display(holder.headPic, avator,
				new CustomBitmapLoadCallBack(holder));

		// Kept final so the click listener opens this message's coordinates even after the row is
		// recycled.
		final String location = parts[0];

		holder.chatName.setText(name);

		// 点击跳到地图
		holder.posMapImgView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						jump2Map(location);
					}
				});

		// 点击头像 跳到详情页
		final String loginName = mi.fromLoginName;
		holder.headPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				jump2PersonDetail(loginName);
			}
		});
		return convertView;

	}

	/**
	 * Right-side counterpart: send layout and bubbles, no name label, same content parsing and map
	 * click.
	 */
	private View getLocationViewRight(MsgItem mi, View convertView, long lastTime) {

		PosViewHolder holder = null;

		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof PosViewHolder) {
			holder = (PosViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.chat_pic_right_item, null, false);
			holder = new PosViewHolder();
			holder.posMapImgView = (ImageView) convertView
					.findViewById(R.id.t_message_image);
			holder.headPic = (ImageView) convertView
					.findViewById(R.id.i_chat_head);

			holder.lastTimeText = (TextView) convertView
					.findViewById(R.id.t_message_time);
			convertView.setTag(holder);
		}

		if (lastTime > 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
					Locale.CHINA);
			holder.lastTimeText.setVisibility(View.VISIBLE);
			holder.lastTimeText.setText(df.format(mi.messageDate));
		} else {
			holder.lastTimeText.setVisibility(View.GONE);
		}
		if (mi.isfired)
			holder.posMapImgView
					.setBackgroundResource(R.drawable.sendertextfire_right);
		else
			holder.posMapImgView
					.setBackgroundResource(R.drawable.chat_bubble_send);

		// Parsed exactly as on the left, so the same '=' requirement applies.
		String parts[] = mi.messageContent.split("=");
		Bitmap bm = BitmapFactory.decodeFile(parts[1]);
		holder.posMapImgView.setImageBitmap(bm);
		this.bitmapUtils.display(holder.headPic, avator,
				new CustomBitmapLoadCallBack(holder));

		final String location = parts[0];

		// 点击跳到地图
		holder.posMapImgView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						jump2Map(location);
					}
				});
		return convertView;

	}

	/**
	 * Expects "latitude,longitude"; "31.2,121.5" yields 31.2 and 121.5, a missing comma throws
	 * ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
	 */
	public void jump2Map(String location) {
		Intent i = new Intent(mContext, MapViewActivity.class);
		String parts[] = location.split(",");
		double latitude = Double.valueOf(parts[0]);
		double longitude = Double.valueOf(parts[1]);

		i.putExtra("latitude", latitude);
		i.putExtra("longitude", longitude);
		// The extra "show" is always true for a message tap.
		i.putExtra("show", true);
		mContext.startActivity(i);
	}

	// ViewHolder
	private static class PosViewHolder extends ChatViewHolder {

		View foregroundView; // 前景View

		LinearLayout msgTimeStatusLayout;

		/**
		 * Bound to the picture layout's image view, which shows the map snapshot.
		 */
		ImageView posMapImgView;
		ImageView defaultPosImgLayout;
		ImageView msgTypeIcon;
		TextView posAddrTxtView;
		ImageView noSdcardImgView;

	}

	/**
	 * Two-layer transition from transparent to the avatar; a duration of 0 ms shows the final
	 * image immediately.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] {
						TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(0);
	}

	/**
	 * Routes a finished avatar load through fadeInDisplay in place of the library's default
	 * display.
	 */
	public class CustomBitmapLoadCallBack extends
			SimpleBitmapLoadCallBack<ImageView> {
		private final PosViewHolder holder;

		public CustomBitmapLoadCallBack(PosViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onLoading(ImageView container, String uri,
				BitmapDisplayConfig config, long total, long current) {
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			fadeInDisplay(container, bitmap);
		}
	}
}
