/*
 * Shows a flattened, expandable tree inside a pull-to-refresh list. Every TreeView shares the
 * static lists: treeElements holds all nodes passed in, and currentElements holds the visible rows
 * and is the very list the shared adapter reads, so changes to it appear after
 * notifyDataSetChanged. initData fills currentElements with the level-1 nodes. addElements inserts
 * rows at a position, and delAllChildElementsByParentId removes every visible descendant of a
 * node. A child is matched to its parent by comparing its branch ID with the parent's ID, ignoring
 * case, and row clicks go to a replaceable static callback.
 */
package com.telrerex.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.telrerex.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class TreeView extends PullToRefreshListView implements AdapterView.OnItemClickListener
{
    /**
     * Static, and reset to a no-op by every constructor, so a callback set before another TreeView
     * is built is replaced.
     */
    public static LastLevelItemClickListener itemClickCallBack;//子节点点击回调

    public static List<TreeElement> treeElements = null;//传进来的全部列表项
    public static List<TreeElement> currentElements = null;//当前列表项
    public static List<TreeElement> tempElements = null;//临时变量
    public static TreeViewAdapter adapter = null;

    public static List<TreeElement> treeElementsToDel;//用于删除时的临时变量

    public TreeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Only the first TreeView creates the lists and the adapter; later instances reuse them,
        // and the application context keeps the adapter from holding an activity.
        if (adapter == null)//各个树共用静态列表, 也共用一个适配器(不留住某个界面)
        {
            treeElements = new ArrayList<TreeElement>();
            currentElements = new ArrayList<TreeElement>();

            // The adapter keeps this exact list object, so later code clears and refills
            // currentElements instead of assigning a new list.
            adapter = new TreeViewAdapter(context.getApplicationContext(), currentElements);
        }
        getRefreshableView().setAdapter(adapter);
        //默认子节点点击回调
        itemClickCallBack = new LastLevelItemClickListener()
        {
            @Override
            public void onLastLevelItemClick(int position, TreeViewAdapter adapter)
            {

            }
        };
        getRefreshableView().setOnItemClickListener(this);
    }

    //当传进来的列表项目较多时，可以单独开启线程处理数据，然后显示在列表里
    public void initData(Context context, List<TreeElement> elements)
    {
        // Keeps the caller's list itself, so addElementsToAll later appends into that same list.
        treeElements = elements;
        getFirstLevelElements(context);

        // Must run after currentElements is refilled, or the list view keeps showing the old rows.
        adapter.notifyDataSetChanged();
    }

    //设置子节点点击回调接口
    public void setLastLevelItemClickCallBack(LastLevelItemClickListener _itemClickCallBack)
    {
        // Assigns the static field, so the callback applies to every TreeView, not just this one.
        this.itemClickCallBack = _itemClickCallBack;
    }

    //获取第一层列表项
    public void getFirstLevelElements(Context context)
    {
        int num = treeElements.size();

        if (currentElements == null)
        {
            currentElements = new ArrayList<TreeElement>();
        }
        // Cleared in place because the adapter holds this list; for example, input levels 1, 2, 1
        // leave two visible rows.
        currentElements.clear();
        for (int i = 0; i < num; i++)
        {
            if (treeElements.get(i).getLevel() == 1)
            {
                currentElements.add(treeElements.get(i));
            }
        }
    }

    //从所有列表中查找指定父节点的条件子节点
    public static List<TreeElement> getChildElementsFromAllById(String parentId)
    {
        // The result is also kept in the shared tempElements, which
        // getChildElementsFromCurrentById clears and refills, so a caller holding this list sees
        // it emptied by that later call.
        tempElements = new ArrayList<TreeElement>();

        int num = treeElements.size();
        for (int i = 0; i < num; i++)
        {
            // Every element needs a non-null branch ID, because the call is made on it.
            if (treeElements.get(i).getBranchID().equalsIgnoreCase(parentId))
            {
                tempElements.add(treeElements.get(i));
            }
        }

        return tempElements;
    }

    //从指定列表中中查找指定父节点的条件子节点
    public static List<TreeElement> getChildElementsFromCurrentById(String parentId)
    {
        // Reuses one shared list, so each call overwrites the previous result.
        if (tempElements == null)
        {
            tempElements = new ArrayList<TreeElement>();
        }
        else
        {
            tempElements.clear();
        }
        int num = currentElements.size();
        for (int i = 0; i < num; i++)
        {
            if (currentElements.get(i).getBranchID().equalsIgnoreCase(parentId))
            {
                tempElements.add(currentElements.get(i));
            }
        }

        return tempElements;
    }

    //从当前的列表中删除指定父节点下的所有数据
    public static synchronized boolean delAllChildElementsByParentId(String parentId)
    {
        int parentIndex = getElementIndexById(parentId);
        // The parent must be visible; for an unknown ID the index is -1 and get throws.
        TreeElement parentElement = currentElements.get(parentIndex);

        List<TreeElement> directChilds = getChildElementsFromCurrentById(parentId);
        //存放父节点下的所有可展开子节点
        if (treeElementsToDel == null)
        {
            treeElementsToDel = new ArrayList<TreeElement>();
        }
        else
        {
            treeElementsToDel.clear();
        }
        int num = directChilds.size();
        for (int k = 0; k < num; k++)
        {
            TreeElement element = directChilds.get(k);
            // Only children that have children and a set fold flag still have rows of their own
            // below them, so those are collapsed first, depth first. For example, if A shows B and
            // B shows C, collapsing A first removes C through B, then removes B.
            if (element.hasChild && element.fold)
            {
                treeElementsToDel.add(element);
            }
        }

        //递归的移除列表中的折叠项；递归调用会重置共享列表，所以先复制一份
        List<TreeElement> foldedChilds = new ArrayList<TreeElement>(treeElementsToDel);
        for (int m = foldedChilds.size() - 1; m >= 0; m--)
        {
            delAllChildElementsByParentId(foldedChilds.get(m).getId());
        }

        //删除完毕后，再接着删除参数表示的父节点的子Element
        delDirectChildElementsByParentId(parentId);

        // Always true once the recursion finishes.
        return true;
    }

    //从当前的列表中删除指定父节点下的直接子节点数据
    private static synchronized boolean delDirectChildElementsByParentId(String parentId)
    {
        boolean resultStatus = false;
        if (currentElements != null && currentElements.size() != 0)
        {
            synchronized (currentElements)
            {
                int num = currentElements.size();
                // Walks backwards so that a removal does not shift the rows not yet checked.
                for (int i = num - 1; i >= 0; i--)
                {
                    if (currentElements.get(i).getBranchID().equalsIgnoreCase(parentId))
                    {
                        // Clears the fold flag so a removed child shows as collapsed if its row is
                        // inserted again.
                        currentElements.get(i).fold = false;
                        currentElements.remove(i);
                    }
                }

                // True even when nothing matched; false only when the list is null or empty.
                resultStatus = true;
            }
        }

        return resultStatus;
    }

    /*
    *@param id 查找元素的ID
    *@return 根据参数指定的ID 查找该对象在currentElements 中的位置
    */
    public static int getElementIndexById(String id)
    {
        // Returns the first case-insensitive match, or -1 when no row has the ID.
        int index = -1;
        int num = currentElements.size();

        for (int i = 0; i < num; i++)
        {
            if (currentElements.get(i).getId().equalsIgnoreCase(id))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        //交给回调方法处理点击
        itemClickCallBack.onLastLevelItemClick(position, adapter);
    }

    /**
     * 末级列表项点击回调接口，即没有子节点的列表项的点击事件
     */
    public interface LastLevelItemClickListener
    {
        /**
         * Receives the list view's click position unchanged, together with the shared adapter.
         */
        void onLastLevelItemClick(int position, TreeViewAdapter adapter);
    }

    public TreeElement getTreeElement(int i)
    {
       // Indexes the visible rows, not treeElements; throws when i is out of range.
       return currentElements.get(i);
    }

    public void notifyDataChange()
    {
        adapter.notifyDataSetChanged();
    }

    public void addElementsToAll(List<TreeElement> elements)
    {
        // Does not touch the visible rows; the new nodes appear only through a later refill or
        // addElements.
        treeElements.addAll(elements);
    }

    public void addElements(int index, List<TreeElement> elements)
    {
        // The index must lie in 0..size; the rows show only after notifyDataChange.
        currentElements.addAll(index, elements);
    }

}
