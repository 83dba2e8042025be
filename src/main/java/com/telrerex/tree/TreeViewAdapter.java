/*
 * Renders each TreeElement of the list it was given as one tree row. Parent rows show an expand
 * icon; leaf rows show an avatar, which xUtils BitmapUtils loads when the avatar is a network URL,
 * and a default portrait otherwise. The icon and background follow the fold flag, and the left
 * padding grows with the level. Row views are recycled, and their child views are kept in a
 * ViewHolder stored in each view's tag.
 */
package com.telrerex.tree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.alrarex.its.R;

import java.util.List;

public class TreeViewAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    /**
     * Holds the caller's list reference, so outside edits appear only after notifyDataSetChanged.
     */
    private List<TreeElement> elements;
    private Context context;
    private BitmapUtils bitmapUtils;

    public TreeViewAdapter(Context context, List<TreeElement> elements)
    {
        this.elements = elements;
        this.inflater = LayoutInflater.from(context);
        this.bitmapUtils = new BitmapUtils(context);
        // Shows the default portrait while a remote avatar is still loading.
        this.bitmapUtils.configDefaultLoadingImage(R.drawable.default_portrait);
        this.context = context;
    }

    @Override
    public int getCount()
    {
        // A null list is treated as empty, so getItem and getItemId are never reached for it.
        return elements == null ? 0 : elements.size();
    }

    @Override
    public Object getItem(int position)
    {
        return elements == null ? null : elements.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row ID is just the position, so it changes when rows are inserted or removed above.
        return elements == null ? 0 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        // Inflates and looks up child views only for a new row; a recycled row reuses the holder
        // from its tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.common_tree_item, null);
            holder.icon_item = (ImageView) convertView.findViewById(R.id.icon_item);
            holder.user_images = (ImageView) convertView.findViewById(R.id.user_images);
            holder.lin_bg = (LinearLayout) convertView.findViewById(R.id.lin_bg);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tree_item = (LinearLayout) convertView.findViewById(R.id.tree_item);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every branch below sets both image views, because a recycled row may have shown the
        // other kind of element.
        if (elements.get(position).isParent())
        {
            holder.icon_item.setVisibility(View.VISIBLE);
            holder.user_images.setVisibility(View.GONE);
        }
        else
        {
            holder.icon_item.setVisibility(View.GONE);
            holder.user_images.setVisibility(View.VISIBLE);

            // The null check runs first; only http or https avatars are fetched, anything else
            // falls back to the default portrait.
            if(elements.get(position).getAvatar() != null && URLUtil.isNetworkUrl(elements.get(position).getAvatar())){
                // The holder passed in is not kept by the callback; the loaded image goes to the
                // container view it is given.
                bitmapUtils.display(holder.user_images, elements.get(position).getAvatar(), new CustomBitmapLoadCallBack(holder));
            }else{
                holder.user_images.setImageResource(R.drawable.default_portrait);
            }
        }
        holder.tv_name.setText(elements.get(position).getDisplayName());

        // A set fold flag shows the button icon and the highlight background; otherwise the
        // right-arrow icon and the normal background.
        if (elements.get(position).isFold())
        {
            holder.icon_item.setImageResource(R.drawable.icon_tree_button);
            holder.lin_bg.setBackgroundResource(R.drawable.common_tree_item_highlight);
        }
        else
        {
            holder.icon_item.setImageResource(R.drawable.icon_tree_right);
            holder.lin_bg.setBackgroundResource(R.drawable.common_tree_item_nomal);
        }

        //修改此处，可以改变左边空白区域
        holder.tree_item.setPadding(elements.get(position).getLevel() * 20, 0, 0, 0);

        return convertView;
    }

    public class ViewHolder
    {
        private ImageView icon_item, user_images;
        private LinearLayout tree_item,lin_bg;
        private TextView tv_name;
    }

    /**
     * Sets the loaded bitmap or falls back to the default portrait; progress updates are ignored.
     */
    public class CustomBitmapLoadCallBack extends SimpleBitmapLoadCallBack<ImageView>
    {
        public CustomBitmapLoadCallBack(ViewHolder holder)
        {
        }

        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current)
        {
        }

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from)
        {
            // A completed load with no bitmap still shows the default portrait.
            if (bitmap != null)
            {
                container.setImageDrawable(new BitmapDrawable(container.getResources(), bitmap));
            }
            else
            {
                container.setImageResource(R.drawable.default_portrait);
            }
        }

        @Override
        public void onLoadFailed(ImageView container, String uri, Drawable drawable)
        {
            Drawable defaultPortrait = container.getResources().getDrawable(R.drawable.default_portrait);
            // The cast requires default_portrait to resolve to a bitmap drawable.
            container.setImageDrawable((BitmapDrawable) defaultPortrait);
        }
    }
}
