/*
 * Builds and rebinds chat list rows for text messages. getTextView sends system messages to a
 * plain layout that only gets the text. Other messages go by direction to a left (received) or
 * right (sent) row, after the sender's avatar and name are stored in instance fields that the
 * binders then read. Rows are reused when their tag is a TextViewHolder. Message text is converted
 * by FaceUtil into a SpannableStringBuilder. Avatars load through BitmapUtils and are shown by
 * CustomBitmapLoadCallBack.
 */
package com.telrerex.view.chatview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.util.BitmapHelp;
import com.telrerex.util.FaceUtil;
import com.telrerex.util.LogX;
import com.telrerex.vo.MsgItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatTextView extends ChatView {

    /**
     * The transparent drawable.
     */
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
            android.R.color.transparent);

    /**
     * Avatar URI and display name for the row being bound; getTextView sets them right before
     * calling the left or right binder.
     */
    String avator;
    String name = "";
    BitmapUtils bitmapUtils;

    /**
     * Both the loading and the failed image are the default portrait, so a head view shows it
     * until the avatar arrives, or for good if the load fails.
     */
    public ChatTextView(Context context, ChatAdapter cadapter) {
        super(context, cadapter);
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
        bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_portrait);
    }

    /**
     * Returns null for a null item. The system flag is checked before direction, so a system
     * message never uses avator or name. Those parameters are stored only for received messages;
     * sent ones take the signed-in user's profile.
     */
    public View getTextView(MsgItem item, View convertItemView, String avator, String name,
            long messageTime) {
        View view = null;
        if (item == null) {
            return view;
        }
        LogX.trace(TAG, "getTextView: " + item.messageType + " text:"
                + item.messageContent);

        if (item.isSystem) {
            view = getSystemTextView(item, convertItemView, messageTime);
        } else {
            // 不是系统消息
            if (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {
                this.avator = avator;
                this.name = name;
                view = getTextViewLeft(item, convertItemView, messageTime);
            } else {
                this.avator = TelreRexApp.infoVeiw.getAvatar();
                this.name = TelreRexApp.infoVeiw.getDisplayName();
                view = getTextViewRight(item, convertItemView, messageTime);
            }
        }

        return view;
    }

    private View getSystemTextView(MsgItem item, View convertItemView, long messageTime) {
        TextViewHolder viewHolder = null;
        // Inflates the system layout when there is nothing to recycle or the recycled row's tag is
        // not a TextViewHolder; otherwise the tagged holder's text view is reused.
        if (convertItemView == null || convertItemView.getTag() == null
                || !(convertItemView.getTag() instanceof TextViewHolder)) {
            convertItemView = LayoutInflater.from(mContext).inflate(R.layout.chat_system_msg, null,
                    false);
            viewHolder = new TextViewHolder();
            viewHolder.contentBodyView = (TextView) convertItemView
                    .findViewById(R.id.t_message_text);
        } else {
            viewHolder = (TextViewHolder) convertItemView.getTag();
        }
        viewHolder.contentBodyView.setText(item.messageContent);
        return convertItemView;
    }

    private View getTextViewLeft(MsgItem item, View convertItemView, long messageTime) {
        TextViewHolder viewHolder;
        // A new left row is inflated and tagged when there is nothing to recycle or the tag is
        // some other holder type, such as another chat view's.
        if (convertItemView == null || convertItemView.getTag() == null
                || !(convertItemView.getTag() instanceof TextViewHolder)) {
            convertItemView = LayoutInflater.from(mContext).inflate(R.layout.chat_text_left_item,
                    null, false);
            viewHolder = new TextViewHolder();
            viewHolder.contentBodyView = (TextView) convertItemView
                    .findViewById(R.id.t_message_text);
            viewHolder.lastTimeText = (TextView) convertItemView.findViewById(R.id.t_message_time);
            viewHolder.chatName = (TextView) convertItemView.findViewById(R.id.t_username);
            viewHolder.headPic = (ImageView) convertItemView.findViewById(R.id.i_chat_head);
            convertItemView.setTag(viewHolder);
        } else {
            viewHolder = (TextViewHolder) convertItemView.getTag();
        }

        // A positive messageTime only decides visibility; the text shown is the item's own
        // messageDate. GONE keeps a recycled row from showing an old stamp.
        if (messageTime > 0) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                    Locale.CHINA);
            viewHolder.lastTimeText.setVisibility(View.VISIBLE);
            viewHolder.lastTimeText.setText(simpleDateFormat.format(item.messageDate));
        } else {
            viewHolder.lastTimeText.setVisibility(View.GONE);
        }
        // Both branches set a background, so a recycled row never keeps the previous message's
        // bubble style.
        if (item.isfired) {// 阅后即焚
            viewHolder.contentBodyView.setBackgroundResource(R.drawable.sendertextfire_left);
        } else {
            viewHolder.contentBodyView.setBackgroundResource(R.drawable.chat_bubble_receive);
        }

        // The FaceUtil result is cast to SpannableStringBuilder with no try block here, so any
        // exception from the conversion or the cast reaches the caller.
        SpannableStringBuilder s = (SpannableStringBuilder) FaceUtil.getInstance(mContext)
                .formatTextToFace(item.messageContent, FaceUtil.FACE_TYPE.CHAT_TEXTVIEW);
        viewHolder.contentBodyView.setText(s);

        // Resets the head before the async load, so a recycled row does not show the previous
        // sender's avatar while the new one loads.
        viewHolder.headPic.setImageResource(R.drawable.default_portrait);
        viewHolder.chatName.setText(this.name);

        bitmapUtils.display(viewHolder.headPic, this.avator, new CustomBitmapLoadCallBack(viewHolder));

        // Tapping the avatar opens the sender's details, keyed by the login name captured for this
        // bind.
        final String loginName = item.fromLoginName;
        viewHolder.headPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                jump2PersonDetail(loginName);
            }
        });
        return convertItemView;
    }

    private View getTextViewRight(MsgItem item, View convertItemView, long messageTime) {
        TextViewHolder viewHolder;
        // Same reuse rule as the left side; the right holder has no chatName, since this layout
        // shows no name.
        if (convertItemView == null || convertItemView.getTag() == null
                || !(convertItemView.getTag() instanceof TextViewHolder)) {
            convertItemView = LayoutInflater.from(mContext).inflate(R.layout.chat_text_right_item,
                    null, false);
            viewHolder = new TextViewHolder();
            viewHolder.contentBodyView = (TextView) convertItemView
                    .findViewById(R.id.t_message_text);
            viewHolder.lastTimeText = (TextView) convertItemView.findViewById(R.id.t_message_time);
            viewHolder.headPic = (ImageView) convertItemView.findViewById(R.id.i_chat_head);
            convertItemView.setTag(viewHolder);
        } else {
            viewHolder = (TextViewHolder) convertItemView.getTag();
        }

        if (item.isfired) {// 阅后即焚
            viewHolder.contentBodyView.setBackgroundResource(R.drawable.sendertextfire_right);
        } else {
            viewHolder.contentBodyView.setBackgroundResource(R.drawable.chat_bubble_send);
        }

        // On any exception here, including a failed cast, the trace is printed and the bubble
        // keeps the text from a recycled row.
        try {
            SpannableStringBuilder s = (SpannableStringBuilder) FaceUtil.getInstance(mContext)
                    .formatTextToFace(item.messageContent, FaceUtil.FACE_TYPE.CHAT_TEXTVIEW);
            viewHolder.contentBodyView.setText(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (messageTime > 0) {// 需要显示时间
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                    Locale.CHINA);
            viewHolder.lastTimeText.setVisibility(View.VISIBLE);
            viewHolder.lastTimeText.setText(simpleDateFormat.format(item.messageDate));
        } else {
            viewHolder.lastTimeText.setVisibility(View.GONE);
        }
        // Stores the message date on the holder; messageDate is taken as epoch milliseconds.
        viewHolder.date = new Date(item.messageDate);
        viewHolder.headPic.setImageResource(R.drawable.default_portrait);
        bitmapUtils.display(viewHolder.headPic, this.avator, new CustomBitmapLoadCallBack(viewHolder));

        return convertItemView;
    }

    /**
     * Adds the text body view to the shared holder fields, and is stored as each row's tag for
     * reuse.
     */
    private static class TextViewHolder extends ChatViewHolder {
        /**
         * 内容.
         */
        TextView contentBodyView;
    }

    /**
     * The CustomBitmapLoadCallBack.
     */
    public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView> {

        /**
         * The ViewHolder.
         */
        private final TextViewHolder holder;

        public CustomBitmapLoadCallBack(TextViewHolder holder) {
            this.holder = holder;
        }

        /**
         * Each finished avatar load goes through fadeInDisplay instead of being set directly.
         */
        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                BitmapDisplayConfig config, BitmapLoadFrom from) {
            fadeInDisplay(container, bitmap);
        }

        /**
         * Overridden with an empty body, so load progress changes nothing on screen.
         */
        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config,
                long total, long current) {

        }
    }

    /**
     * 淡入
     */
    private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
        // The transparent layer sits under the bitmap. startTransition with zero duration
        // completes at once, so the bitmap shows immediately.
        final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                TRANSPARENT_DRAWABLE, new BitmapDrawable(imageView.getResources(), bitmap)
        });
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(0);
    }
}
