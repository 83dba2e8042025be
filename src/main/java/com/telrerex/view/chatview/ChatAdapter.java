/*
 * Abstract list adapter for the chat screen. It fixes ten row view-type ids, one left and one
 * right for each of text, image, audio, card and position messages. It holds one renderer per
 * message kind plus the last received message for subclasses to use. It declares the add, remove
 * and update operations that subclasses implement over their own item list.
 */
package com.telrerex.view.chatview;

import android.widget.BaseAdapter;

import com.telrerex.vo.MessageItem;

public abstract class ChatAdapter extends BaseAdapter {

	/**
	 * BaseAdapter requires each type id to lie in 0 to getViewTypeCount() minus 1, so these ids
	 * run 0 through 9 without gaps.
	 */
	public final int VIEW_TYPE_TEXT_LEFT = 0;
	public final int VIEW_TYPE_TEXT_RIGHT = 1;
	public final int VIEW_TYPE_IMAGE_LEFT = 2;
	public final int VIEW_TYPE_IMAGE_RIGHT = 3;
	public final int VIEW_TYPE_AUDIO_LEFT = 4;
	public final int VIEW_TYPE_AUDIO_RIGHT = 5;
	public final int VIEW_TYPE_CARD_LEFT = 6;
	public final int VIEW_TYPE_CARD_RIGHT = 7;
	public final int VIEW_TYPE_POSITION_LEFT = 8;
	public final int VIEW_TYPE_POSITION_RIGHT = 9;
	/**
	 * Must equal the number of distinct type ids above (ten, ids 0 through 9); a new id needs this
	 * raised too.
	 */
	protected final int VIEW_TYPE_COUNT = 10;

	protected ChatTextView chatTextView = null;
	/**
	 * Null until a subclass stores a received message here.
	 */
	protected MessageItem lastRecMsg = null;
	protected ChatPicView chatPicView = null;
	protected ChatCardView chatCardView = null;
	protected ChatRecordView chatRecordView = null;
	protected ChatPosView chatPosView = null;

	public abstract boolean addItem(Object mi);

	public abstract boolean removeItem(int loc);

	public abstract boolean removeItem(Object mi);

	public abstract boolean updateItem(int loc, Object mi);

	public abstract int updateItem(Object mi);

	public abstract void removeAllItems();

}
