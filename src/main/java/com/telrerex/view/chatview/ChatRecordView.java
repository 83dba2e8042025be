/*
 * Builds and rebinds chat list rows for voice messages and plays their audio. getRecordView picks
 * the sender's avatar and name and stores them in instance fields. It then hands off to the left
 * (received) or right (sent) binder, which reads those fields, so they only hold for the row being
 * bound. Each binder reuses a recycled row whose tag is an AudioViewHolder, sets the bubble style,
 * and starts an avatar load that fades in through CustomBitmapLoadCallBack. It also shows a
 * duration found by walking the audio file's frames and wires a tap to one MediaPlayer shared by
 * every instance.
 */
package com.telrerex.view.chatview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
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
import com.telrerex.util.BitmapHelp;
import com.telrerex.util.LogX;
import com.telrerex.vo.MsgItem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChatRecordView extends ChatView {
    /**
     * Cached child views of one row, kept as the row's tag so a recycled row skips findViewById;
     * the binders here fill only the head, content, duration, name and time views.
     */
    private static class AudioViewHolder extends ChatViewHolder {
        /**
         * 主布局.
         */
        RelativeLayout mainLayout;

        /**
         * 前景布局.
         */
        View foregroundView;

        /**
         * 状态图标.
         */
        ImageView audioUnread;

        /**
         * 语音播放图标.
         */
        ImageView audioPlayerImg;

        TextView tvContent;

        TextView audioDurView;

        /**
         * sd卡状态图标.
         */
        ImageView noSdcardImgView;

        /**
         * 消息时间和状态布局.
         */
        LinearLayout msgTimeStatusLayout;

    }

    /**
     * MediaPlayer.
     */
    public static MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * The transparent drawable.
     */
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(
            android.R.color.transparent);
    
    
    BitmapUtils bitmapUtils;

    /**
     * Sender name and avatar URI for the row being bound; getRecordView sets both just before
     * calling a binder, which reads them.
     */
    String name = "";
    String avator;

    /**
     * Both the loading and the failed image are the default portrait, so a head view shows it
     * until the avatar arrives, and keeps it if the load fails.
     */
    public ChatRecordView(Context context, ChatAdapter cadapter) {
        super(context, cadapter);
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
        bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_portrait);
    }

    /**
     * Returns null for a null item. Received messages use the supplied avatar and nickname; all
     * others use the signed-in user's profile from the app-wide info view.
     */
    public View getRecordView(MsgItem item, View convertItemView,String avatar,String nickName,long messageTime) {
        View view = null; 
        if (item == null) {
            return view;
        }
        LogX.trace(TAG, "getTextView: " + item.messageType + " text:" + item.messageContent);

        
        if (item.messageType == MsgItem.MESSAGE_TYPE_RECEIVED) {
            avator = avatar;
            name = nickName;
            view = getRecordViewLeft(item, convertItemView,messageTime);
        } else {
            avator = TelreRexApp.infoVeiw.getAvatar();
            name = TelreRexApp.infoVeiw.getDisplayName();
            view = getRecordViewRight(item, convertItemView,messageTime);
        }
        return view;
    }

    private View getRecordViewLeft(MsgItem item, View convertItemView,long messageTime) {
        AudioViewHolder viewHolder;
        // A new row is inflated when there is nothing to recycle or the recycled row's tag is not
        // an AudioViewHolder, for example a row built by another chat view type.
        if (convertItemView == null || convertItemView.getTag() == null
                || !(convertItemView.getTag() instanceof AudioViewHolder)) {
            // 左边
            {
                convertItemView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_text_left, null, false);
                viewHolder = new AudioViewHolder();
                viewHolder.headPic = (ImageView) convertItemView.findViewById(R.id.iv_userhead);
                viewHolder.audioDurView = (TextView) convertItemView.findViewById(R.id.tv_time);
                viewHolder.tvContent = (TextView) convertItemView.findViewById(R.id.tv_chatcontent);
                viewHolder.chatName = (TextView) convertItemView.findViewById(R.id.tv_username);
                viewHolder.lastTimeText = (TextView) convertItemView.findViewById(R.id.t_message_time);
            }

            convertItemView.setTag(viewHolder);
        } else {
            viewHolder = (AudioViewHolder) convertItemView.getTag();
        }
        
        // Both branches set a background, so a recycled row never keeps the previous message's
        // bubble style.
        if(item.isfired){//阅后即焚
            viewHolder.tvContent.setBackgroundResource(R.drawable.sendertextfire_left);
        }else{
            viewHolder.tvContent.setBackgroundResource(R.drawable.chat_bubble_receive);
        }
        
        
        
        bitmapUtils.display(viewHolder.headPic, this.avator, new CustomBitmapLoadCallBack(viewHolder));
        // The message content is used as the local file path of the recording.
        final String audioPath = item.messageContent;
        try {
            // The duration is treated as milliseconds: 3020 becomes 3.02, printed as "3.0s".
            // String.format uses the default locale for the decimal mark. On an IOException, such
            // as a missing file, the text left from a recycled row stays.
            viewHolder.audioDurView.setText( String.format("%.1f", getAmrDuration(new File(audioPath))/1000.0)+"s");
        } catch (IOException e) {
            e.printStackTrace();
        }
        viewHolder.chatName.setText(this.name);

        // The path is captured per bind, so a recycled row plays its current message; each tap
        // goes through playMusic, which toggles the shared player.
        viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (audioPath != null) {
                    playMusic(audioPath);
                }
            }
        });
        
        
        // A positive messageTime only switches the stamp on; the text shown is the item's own
        // messageDate. GONE removes the line so a recycled row keeps no stale stamp.
        if(messageTime>0){//需要显示时间
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.CHINA); 
            viewHolder.lastTimeText.setVisibility(View.VISIBLE);
            viewHolder.lastTimeText.setText(simpleDateFormat.format(item.messageDate));
        }else{
            viewHolder.lastTimeText.setVisibility(View.GONE);
        }
        
        // Tapping the avatar opens the sender's details, keyed by the sender's login name.
        final String loginName = item.fromLoginName;
        viewHolder.headPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                jump2PersonDetail(loginName);
            }
        });

        return convertItemView;
    }

    private View getRecordViewRight(MsgItem item, View convertItemView,long messageTime) {
        AudioViewHolder viewHolder;
        // Same reuse rule as the left side; this holder gets no chatName, since the right layout
        // shows no name.
        if (convertItemView == null || convertItemView.getTag() == null
                || !(convertItemView.getTag() instanceof AudioViewHolder)) {
            // 右边
            {
                 convertItemView = LayoutInflater.from(mContext).inflate(R.layout.chatting_item_msg_text_right, null, false);
                 viewHolder = new AudioViewHolder();
                 viewHolder.headPic = (ImageView) convertItemView.findViewById(R.id.iv_userhead);
                 viewHolder.audioDurView = (TextView) convertItemView.findViewById(R.id.tv_time);
                 viewHolder.tvContent = (TextView) convertItemView.findViewById(R.id.tv_chatcontent);
                 viewHolder.lastTimeText = (TextView) convertItemView.findViewById(R.id.t_message_time);
            }

            convertItemView.setTag(viewHolder);
        } else {
            viewHolder = (AudioViewHolder) convertItemView.getTag();
        }

        if (messageTime > 0) {// 需要显示时间
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
            viewHolder.lastTimeText.setVisibility(View.VISIBLE);
            viewHolder.lastTimeText.setText(simpleDateFormat.format(item.messageDate));
        } else {
            viewHolder.lastTimeText.setVisibility(View.GONE);
        }
        
        if(item.isfired){//阅后即焚
            viewHolder.tvContent.setBackgroundResource(R.drawable.sendertextfire_right);
        }else{
            viewHolder.tvContent.setBackgroundResource(R.drawable.chat_bubble_send);
        }
        
        
        bitmapUtils.display(viewHolder.headPic, this.avator, new CustomBitmapLoadCallBack(viewHolder));
        final String audioPath = item.messageContent;
        try {
            viewHolder.audioDurView.setText( String.format("%.1f", getAmrDuration(new File(audioPath))/1000.0)+"s");
        } catch (IOException e) {
            e.printStackTrace();
        }

        viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (audioPath != null) {
                    playMusic(audioPath);
                }
            }
        });
        return convertItemView;
    }

    /**
     * Works as a toggle on the shared player. If anything is playing, even another row's clip, it
     * is stopped and nothing new starts. Otherwise the player is reset, which setDataSource needs
     * after an earlier stop, then prepared on the calling thread and started. Any failure is
     * printed and swallowed.
     */
    private void playMusic(String path) {
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            } else {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets code outside a row halt whatever the shared player is running; it does nothing when the
     * player is idle.
     */
    public static void stop() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    /**
     * Walks frames from byte offset 6. Bits 3 to 6 of each frame's first byte index packedSize,
     * and the walk skips that many bytes plus the first byte itself. Each counted frame adds 20 to
     * a result that starts at -1. The caller formats the result as milliseconds.
     */
    public static long getAmrDuration(File file) throws IOException {
        long duration = -1;
        int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            long length = file.length();// 文件的长度
            int pos = 6;// 设置初始位置
            int frameCount = 0;// 初始帧数
            int packedPos = -1;
            byte[] datas = new byte[1];//初始数据值
            // If pos lands exactly on the file length the read fails, the base becomes (length -
            // 6) / 650 in integer division, and the loop stops. If a skip jumps past the end, the
            // loop exits with the base still at -1.
            while (pos <= length) {
                randomAccessFile.seek(pos);
                if (randomAccessFile.read(datas, 0, 1) != 1) {
                    duration = length > 0 ? ((length - 6) / 650) : 0;
                    break;
                }
                // The mask keeps the index in 0..15 even though the byte is signed and the shift
                // extends its sign, so packedSize is never indexed out of range. Example: byte
                // 0x3C gives index 7, size 31, so pos moves on by 32.
                packedPos = (datas[0] >> 3) & 0x0F;
                pos += packedSize[packedPos] + 1;
                frameCount++;
            }
            // Example: a 38-byte file whose byte at offset 6 is 0x3C. pos goes from 6 to 38 and
            // one frame is counted. The read at 38 fails, so the base is 32 / 650 = 0 and the
            // result is 0 + 1 × 20 = 20.
            duration += frameCount * 20;// 帧数*20
        } finally {
            // The file is closed in finally, so it is released even when seek or read throws.
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }
        return duration;
    }
    
    
    /**
     * The CustomBitmapLoadCallBack.
     */
    public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView> {

        /**
         * The ViewHolder.
         */
        private final AudioViewHolder holder;

        public CustomBitmapLoadCallBack(AudioViewHolder holder) {
            this.holder = holder;
        }

        /**
         * Each finished avatar load is shown through fadeInDisplay instead of being set directly.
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
        // The transparent layer sits under the bitmap. startTransition with zero duration finishes
        // at once, so the bitmap shows immediately.
        final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
                TRANSPARENT_DRAWABLE, new BitmapDrawable(imageView.getResources(), bitmap)
        });
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(0);
    }

}
