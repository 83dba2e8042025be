/*
 * Builds list rows for picture messages. getImageView chooses a side from the message type and
 * stores the avatar URL and display name in fields. The left or right builder then reads those
 * fields, so they must be set before each build. Each builder reuses the recycled view when its
 * tag is a PicViewHolder, and otherwise inflates a layout and caches a new holder on it. It
 * decodes the image file named by the message content on the calling thread and loads the avatar
 * asynchronously through xUtils BitmapUtils with a fade-in callback. A tap on the picture passes
 * the decoded bitmap to ChatCommonActivity.ShowImage.
 */
package com.telrerex.view.chatview;

import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.ui.message.ChatCommonActivity;
import com.telrerex.util.BitmapHelp;
import com.telrerex.util.LogX;
import com.telrerex.vo.MsgItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Chat View 单独的View封装，减轻ChatAdapter的负担。 图片显示.
 * 
 * 
 */
public class ChatPicView extends ChatView {
	private final String TAG = "TelreRex-ChatPicView";
	/**
	 * Obtained from BitmapHelp in the constructor; used only for avatar loading, while message
	 * pictures are decoded directly.
	 */
	BitmapUtils bitmapUtils;
	/**
	 * First layer of the fade-in transition, before the loaded avatar.
	 */
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			android.R.color.transparent);

	/**
	 * Written by getImageView just before each build and read by the builders.
	 */
	String avator;
	String name = "";

	public ChatPicView(Context context, ChatAdapter adapter) {
		super(context, adapter);
		// The click listeners cast ctx to ChatCommonActivity, so a renderer built with any other
		// context throws ClassCastException when a picture is tapped.
		ctx = context;
		this.bitmapUtils = BitmapHelp.getBitmapUtils(context);
		// Avatars show default_portrait while loading and again if loading fails.
		this.bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
		this.bitmapUtils
				.configDefaultLoadFailedImage(R.drawable.default_portrait);
	}

	/**
	 * Returns null for a null message; a positive lastTime shows the message's own timestamp above
	 * the bubble.
	 */
	public View getImageView(MsgItem mi, View convertView, String userHead,
			String userName, long lastTime) {
		if (mi == null) {
			return null;
		}

		LogX.trace(TAG, "getTextView: " + mi.messageType + " text:"
				+ mi.messageContent);

		View view = null;
		// 0 = received message, shown on the left
		if (mi.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {
			avator = userHead;
			name = userName;
			view = getImageViewLeft(mi, convertView, lastTime);
		} else {
			// Any type other than received is drawn as the local user's own message on the right,
			// with the profile from TelreRexApp.infoVeiw.
			avator = TelreRexApp.infoVeiw.getAvatar();
			name = TelreRexApp.infoVeiw.getDisplayName();
			view = getImageViewRight(mi, convertView, lastTime);
		}
		return view;
	}

	private View getImageViewLeft(MsgItem mi, View convertView, long lastTime) {
		PicViewHolder holder = null;

		// Rows of other message types carry other holder classes, so the instanceof test stops a
		// wrong cast and forces a fresh inflate instead.
		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof PicViewHolder) {
			holder = (PicViewHolder) convertView.getTag();
		} else {
			// Inflated with no parent, so the list attaches the row itself.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.chat_pic_left_item, null, false);

			holder = new PicViewHolder();
			holder.msgThumbnailView = (ImageView) convertView
					.findViewById(R.id.t_message_image);
			holder.lastTimeText = (TextView) convertView
					.findViewById(R.id.t_message_time);
			holder.chatName = (TextView) convertView
					.findViewById(R.id.t_username);
			holder.headPic = (ImageView) convertView
					.findViewById(R.id.i_chat_head);

			holder.lastTimeText = (TextView) convertView
					.findViewById(R.id.t_message_time);
			convertView.setTag(holder);
		}

		// lastTime only decides visibility, and the text always comes from mi.messageDate; for
		// example lastTime 1 shows the time, while 0 or a negative value hides it.
		if (lastTime > 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
					Locale.CHINA);
			holder.lastTimeText.setVisibility(View.VISIBLE);
			// DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds.
			holder.lastTimeText.setText(df.format(mi.messageDate));
		} else {
			holder.lastTimeText.setVisibility(View.GONE);
		}
		holder.date = new Date(mi.messageDate);
		// A fired message gets the fire bubble in place of the normal receive bubble.
		if (mi.isfired)
			holder.msgThumbnailView
					.setBackgroundResource(R.drawable.sendertextfire_left);
		else
			holder.msgThumbnailView
					.setBackgroundResource(R.drawable.chat_bubble_receive);

		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
		// which leaves the thumbnail empty.
		Bitmap bm = BitmapFactory.decodeFile(mi.messageContent);
		holder.msgThumbnailView.setImageBitmap(bm);

		this.bitmapUtils.display(holder.headPic, avator,
				new CustomBitmapLoadCallBack(holder));

		// The listener is replaced on every bind and captures this message's bitmap, so a recycled
		// row never opens the previous message's picture.
		holder.msgThumbnailView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ChatCommonActivity ac = (ChatCommonActivity) ctx;
				ac.ShowImage(bm);
			}
		});

		holder.chatName.setText(name);

		// 点击头像 跳到详情页
		final String loginName = mi.fromLoginName;
		// The sender's login name is captured per bind, for the same reason the picture listener
		// is rebuilt.
		holder.headPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				jump2PersonDetail(loginName);
			}
		});
		return convertView;
	}

	/**
	 * Mirrors the left builder with the send-side layout and bubbles; no name label is bound on
	 * this side.
	 */
	private View getImageViewRight(MsgItem mi, View convertView, long lastTime) {
		PicViewHolder holder = null;

		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof PicViewHolder) {
			holder = (PicViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.chat_pic_right_item, null, false);
			holder = new PicViewHolder();
			holder.msgThumbnailView = (ImageView) convertView
					.findViewById(R.id.t_message_image);

			holder.lastTimeText = (TextView) convertView
					.findViewById(R.id.t_message_time);

			holder.headPic = (ImageView) convertView
					.findViewById(R.id.i_chat_head);
			holder.lastTimeText = (TextView) convertView
					.findViewById(R.id.t_message_time);
			convertView.setTag(holder);
		}

		// Fired outgoing messages use the right-hand fire bubble.
		if (mi.isfired)
			holder.msgThumbnailView
					.setBackgroundResource(R.drawable.sendertextfire_right);
		else
			holder.msgThumbnailView
					.setBackgroundResource(R.drawable.chat_bubble_send);

		Bitmap bm = BitmapFactory.decodeFile(mi.messageContent);
		holder.msgThumbnailView.setImageBitmap(bm);

		this.bitmapUtils.display(holder.headPic, avator,
				new CustomBitmapLoadCallBack(holder));

		if (lastTime > 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
					Locale.CHINA);
			holder.lastTimeText.setVisibility(View.VISIBLE);
			holder.lastTimeText.setText(df.format(mi.messageDate));
		} else {
			holder.lastTimeText.setVisibility(View.GONE);
		}

		holder.msgThumbnailView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ChatCommonActivity ac = (ChatCommonActivity) ctx;
				ac.ShowImage(bm);
			}
		});
		return convertView;
	}

	/**
	 * Clears the thumbnail and hides the type icon, placeholder images, send-state widgets and
	 * foreground of a right-side holder.
	 */
	private void clearRightViews(PicViewHolder groupViewHolder) {
		groupViewHolder.msgThumbnailView.setImageBitmap(null);
		groupViewHolder.msgTypeIcon.setVisibility(View.GONE);
		groupViewHolder.noThumbnailLayout.setVisibility(View.GONE);
		groupViewHolder.noSdcardImgView.setVisibility(View.GONE);
		groupViewHolder.resendBtn.setVisibility(View.GONE);
		groupViewHolder.progressBar.setVisibility(View.GONE);
		groupViewHolder.foregroundView.setVisibility(View.GONE);
	}

	// ViewHolder
	private static class PicViewHolder extends ChatViewHolder {

		/**
		 * 缩略图左_右共用
		 */
		RelativeLayout msgThumbnailLayout; // 缩略图布局
		ImageView msgThumbnailView; // 缩略图
		ImageView msgTypeIcon; // 图层的录音动画
		TextView thumbnailBg; // 进度条背景
		TextView thumbnailFg; // 进度条前景
		ImageView noThumbnailLayout; // 图片原型
		ImageView noSdcardImgView;
		/**
		 * Shown only when the builder receives a positive lastTime.
		 */
		TextView lastTimeText;

		LinearLayout msgTimeStatusLayout; // 时间_状态容器

		View foregroundView; // 前景View
	}

	/**
	 * Cross-fades from transparent to the bitmap; startTransition(0) uses a duration of 0 ms, so
	 * the bitmap appears at once.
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
	 * Replaces the library's default avatar display with fadeInDisplay once a load finishes.
	 */
	public class CustomBitmapLoadCallBack extends
			SimpleBitmapLoadCallBack<ImageView> {
		private final PicViewHolder holder;

		public CustomBitmapLoadCallBack(PicViewHolder holder) {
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
