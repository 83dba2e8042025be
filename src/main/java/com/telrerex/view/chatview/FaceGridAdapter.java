/*
 * Supplies one page of the face picker grid, always with 21 cells. The first 20 cells show
 * drawables from FaceUtil's shared array, starting at an offset derived from the page number, and
 * the last cell is a delete button. When a slot in the array is null, FaceUtil reloads its faces
 * and the array is fetched again before the drawable is used.
 */
package com.telrerex.view.chatview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alrarex.its.R;
import com.telrerex.util.FaceUtil;

public class FaceGridAdapter extends BaseAdapter {

	Context mContext;

	public FaceGridAdapter(Context context, int pageIndex) {
		super();
		this.mContext = context;
		// Pages start at 1, and each page uses 20 faces because its last slot is the delete
		// button: page 1 starts at index 0, and page 3 starts at (3-1)*20 = 40.
		this.mPageStartIndex = (pageIndex - 1) * (FACE_PAGE_SIZE - 1);
		expression_images = FaceUtil.getInstance(mContext)
				.getExpression_images();
	}

	private final int FACE_PAGE_SIZE = 21;
	private int mPageStartIndex;

	private Drawable expression_images[] = null;

	@Override
	public int getCount() {
		return FACE_PAGE_SIZE;
	}

	@Override
	public Object getItem(int position) {
		return expression_images[mPageStartIndex + position];
	}

	@Override
	public long getItemId(int position) {
		return mPageStartIndex + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View myView = convertView;
		if (myView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			myView = inflater.inflate(R.layout.chat_facegrid_item, parent, false);
		}
		ImageView picView = (ImageView) myView.findViewById(R.id.faceImage);
		
		// The final cell always shows the delete selector and never reads the face array.
		if (position == getCount() - 1) {
			picView.setImageResource(R.drawable.face_delete_selector);
		} else {
			final int drawableIndex = mPageStartIndex + position;
			Drawable pic = expression_images[drawableIndex];
			// A null entry leads to reloading FaceUtil's faces and fetching the array again; a
			// failure during the reload is only printed.
			if(pic ==null){
				//检查是否被当前应用释放了本资源
				try{
					FaceUtil.getInstance(mContext)
					.reSetExpression();
					expression_images = FaceUtil.getInstance(mContext)
					.getExpression_images();
					pic = expression_images[drawableIndex];
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(pic!=null)
				picView.setImageDrawable(pic);
		}

		return myView;
	}
}
