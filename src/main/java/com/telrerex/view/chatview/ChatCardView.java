/*
 * Card-message renderer built on ChatView with the same context and adapter pair as the other
 * renderers. getCardView returns null for every message and recycled view, and the side-specific
 * builders hand back the given view as is. The two clear methods reset a recycled CardViewHolder
 * before it is rebound. They empty its text fields, hide the sub view and foreground, and restore
 * the main body's bottom padding from the value stored on the holder. The right-side reset also
 * hides the resend button and progress bar.
 */
package com.telrerex.view.chatview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrerex.vo.GroupMessageItem;
import com.telrerex.vo.MessageItem;

import org.json.JSONObject;

public class ChatCardView extends ChatView {

	public ChatCardView(Context context, ChatAdapter adapter) {
		super(context, adapter);
	}

	/**
	 * Yields null whatever is passed, so a caller placing this in a list row has to cope with a
	 * null view.
	 */
	public View getCardView(MessageItem mi, View convertView) {
		return null;
	}

	private View getCardViewLeft(MessageItem mi, View convertView,
			MessageItem tempMsg, GroupMessageItem currentPeerUId) {
		return convertView;

	}

	private View getCardViewRight(MessageItem mi, View convertView,
			MessageItem tempMsg, GroupMessageItem currentPeerUId) {
		return convertView;
	}

	private void getCardViewPublic(View convertView,
			CardViewHolder groupViewHolder, MessageItem mi,
			MessageItem tempMsg, GroupMessageItem currentPeerUId) {
	}

	private void cardLinkMan(String name, String phone, JSONObject vcardData,
			int display_flag) {
	}

	private void initLeftViewHolder(View convertView) {
	}

	/**
	 * Clears per-message content so a reused left row shows nothing from the message it last
	 * displayed.
	 */
	private void clearLeftViews(CardViewHolder groupViewHolder) {
		groupViewHolder.cardNameView.setText(null);
		groupViewHolder.chatTimeView.setText(null);
		groupViewHolder.cardSubView.setVisibility(View.GONE);
		// Left, top and right padding are read back from the layout and passed unchanged, so only
		// the bottom edge is reset.
		groupViewHolder.mainBodyLayout.setPadding(
				groupViewHolder.mainBodyLayout.getPaddingLeft(),
				groupViewHolder.mainBodyLayout.getPaddingTop(),
				groupViewHolder.mainBodyLayout.getPaddingRight(),
				groupViewHolder.bubblePaddingBtm);
		groupViewHolder.foregroundView.setVisibility(View.GONE);
	}

	private void initRightViewHolder(View convertView) {
	}

	/**
	 * Same reset as the left side, plus hiding the send-state widgets that a right row can show.
	 */
	private void clearRightViews(CardViewHolder groupViewHolder) {
		groupViewHolder.cardNameView.setText(null);
		groupViewHolder.chatTimeView.setText(null);
		groupViewHolder.resendBtn.setVisibility(View.GONE);
		groupViewHolder.progressBar.setVisibility(View.GONE);
		groupViewHolder.cardSubView.setVisibility(View.GONE);
		groupViewHolder.mainBodyLayout.setPadding(
				groupViewHolder.mainBodyLayout.getPaddingLeft(),
				groupViewHolder.mainBodyLayout.getPaddingTop(),
				groupViewHolder.mainBodyLayout.getPaddingRight(),
				groupViewHolder.bubblePaddingBtm);
		groupViewHolder.foregroundView.setVisibility(View.GONE);
	}

	// ViewHolder--复用
	private static class CardViewHolder extends ChatViewHolder {

		/**
		 * 卡片左_右共用
		 * 主体内容卡片
		 */
		ImageView cardIcon;
		/**
		 * Shared by left and right rows.
		 */
		TextView cardNameView;
		TextView cardSubView;
		/**
		 * Bottom padding the clear methods restore; if never set it stays 0, so clearing leaves
		 * the bubble with no bottom padding.
		 */
		int bubblePaddingBtm = 0;

		LinearLayout timeStatusLayout; // 时间_状态容器
		LinearLayout mainBodyLayout; // 主体内容容器
		View foregroundView;
	}
}
