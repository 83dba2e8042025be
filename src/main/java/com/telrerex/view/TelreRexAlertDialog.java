/*
 * Builds a floating dialog through a fluent Builder. Setters only record text, listeners, flags
 * and resource ids in Builder fields. create() inflates the floating layout and applies them in a
 * fixed order: title, the three buttons, icon, progress, close button, then content. Content comes
 * from one shared contentView field, filled by a message, a custom view or an inflated list
 * layout. When a list exists, create() routes item clicks to the single, multi or plain listener
 * and refreshes the list adapter after each choice. A separate adapter lists resolved activities
 * by label and icon, with its last row showing this app itself.
 */
package com.telrerex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alrarex.its.R;
import com.telrerex.fusion.FusionField;
import com.telrerex.util.StringUtil;

import java.util.List;

/**
 * Adds no behaviour of its own to Dialog; the Builder configures each instance through the plain
 * Dialog API.
 */
public class TelreRexAlertDialog extends Dialog{

    /**
     * create() uses this constructor, passing R.style.TransparentDialog as the theme.
     */
    public TelreRexAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public TelreRexAlertDialog(Context context) {
        super(context);
    }

    /**
     * Collects settings across setter calls and turns them into a dialog in create(). Each setter
     * returns this so calls can be chained, and nothing is applied to views until create() runs.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private int iconRes;
        private String positiveButtonText;
        private String negativeButtonText;
        private String neutralButtonText;
        /**
         * Holds whichever content was assigned last. setView stores the caller's view, each list
         * setter overwrites it with a newly inflated list layout, and create() overwrites it again
         * with a message view when a message is set.
         */
        private View contentView;
        private DialogInterface.OnKeyListener onKeyListener;
        /**
         * Defaults to true, so the dialog can be cancelled unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancelListener;
        private CharSequence[] items;
        /**
         * Set by the multi-choice setters and never cleared. DialogListAdapter tests it before
         * isSingleChoice, so multi-choice check icons win if both flags end up set.
         */
        private boolean isMultiChoice;
        /**
         * The caller's array reference is stored, not copied, so item clicks toggle entries in the
         * caller's own array. It needs an entry for every row index that can be clicked or drawn.
         */
        boolean[] checkedItems;
        boolean isSingleChoice;
        /**
         * Index of the selected radio row. getView compares each row position against it, and an
         * item click updates it only in the dismiss-only-by-button single-choice mode.
         */
        int checkedItem;
        /**
         * Stays null until a list setter runs; create() uses null or non-null to choose between
         * plain content and the list layout.
         */
        ListView mListView;
        /**
         * When false (the default), a button click calls its listener and then dismises the
         * dialog. When true, dismissal is left to the listener. The neutral and negative flags
         * below work the same way for their buttons.
         */
        boolean positiveButtonDismissBySelf = false;
        boolean negativeButtonDismissBySelf = false;
        boolean neutralButtonDismissBySelf = false;
        /**
         * When true in single-choice mode, an item click records the selection and redraws the
         * radio marks instead of dismissing, so a button has to close the dialog.
         */
        boolean singleChoiceDismissOnByButton = false;
        private boolean showProgress = false;
        private boolean showCloseButton = false;
        /**
         * Zero means unset. create() applies a background or text color only when the value is
         * greater than zero, and the color values are color resource ids passed to
         * getColorStateList, not color ints.
         */
        private int positiveButtonDrawable = 0;
        private int positveButtonTextColor = 0;
        private int neutralButtonDrawable = 0;
        private int neutralButtonTextColor = 0;
        private int negativeButtonDrawable = 0;
        private int negativeButtonTextColor = 0;
        /**
         * When true, non-list content goes into the plain LinearLayout container with the
         * ScrollView hidden, so the content is not wrapped by the ScrollView.
         */
        private boolean scrollBySelf = false;
        DialogInterface.OnClickListener itemClickListener;
        DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener;
        DialogInterface.OnClickListener positiveButtonClickListener;
        DialogInterface.OnClickListener negativeButtonClickListener;
        DialogInterface.OnClickListener neutralButtonClickListener;
        /**
         * Receives BUTTON_NEGATIVE as its which argument, the same value the negative button
         * sends.
         */
        DialogInterface.OnClickListener closeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Inflates a fresh list layout into contentView and keeps its ListView. Every list setter
         * calls this, so a later list setter discards the list view and adapter set up by an
         * earlier one.
         */
        private void initListView() {
            contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zhuxindialog_list, null);
            mListView = (ListView) contentView.findViewById(R.id.ListDialog_Listview);
        }

        public Builder setPositiveButtonDismissBySelf(boolean positiveButtonDismissBySelf) {
            this.positiveButtonDismissBySelf = positiveButtonDismissBySelf;

            return this;
        }

        public Builder setNegativeButtonDismissBySelf(boolean negativeButtonDismissBySelf) {
            this.negativeButtonDismissBySelf = negativeButtonDismissBySelf;

            return this;
        }

        public Builder setNeutralButtonDismissBySelf(boolean neutralButtonDismissBySelf) {
            this.neutralButtonDismissBySelf = neutralButtonDismissBySelf;

            return this;
        }

        public Builder setScrollBySelf(boolean scrollBySelf) {
            this.scrollBySelf = scrollBySelf;

            return this;
        }

        /**
         * Only affects item clicks when single-choice mode is on and an itemClickListener is set;
         * see the item click handler in create().
         */
        public Builder setSingleChoiceDismissOnlyByButton(boolean b) {
            singleChoiceDismissOnByButton = b;

            return this;
        }

        public Builder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from a resource
         *
         * @param message
         * @return
         */
        public Builder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        /**
         * Set the Dialog title from a resource
         *
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         *
         * @param title
         * @return
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /***
         *
         * @param items 文字列表
         * @param itemClickListener 当点击列表时触发
         */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener itemClickListener) {
            // Rows come from DialogListAdapter, whose row count is items.length, so items must not
            // be null. A click passes the row position to the listener and then dismisses the
            // dialog.
            this.items = items;
            this.itemClickListener = itemClickListener;

            initListView();
            mListView.setAdapter(new DialogListAdapter());

            return this;
        }

        /**
         * @param resId    文字列表Id
         * @param listener 当点击列表时触发
         * @return
         */
        public Builder setItems(int resId, final DialogInterface.OnClickListener listener) {
            // Loads the CharSequence array resource, then shows it exactly as the array overload
            // does.
            this.items = context.getResources().getTextArray(resId);
            this.itemClickListener = listener;

            initListView();
            mListView.setAdapter(new DialogListAdapter());

            return this;
        }

        /**
         * @param adapter
         * @param listener 当点击列表时触发
         * @return
         */
        public Builder setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
            // Installs the caller's adapter unchanged. Clicks still call the listener with the row
            // position and then dismiss the dialog.
            this.itemClickListener = listener;

            initListView();
            mListView.setAdapter(adapter);

            return this;
        }

        /**
         * Set a list of items to be displayed in the dialog as the content, you will be notified of the selected item via the supplied listener. The list will have a check mark displayed adjacent to the selected item.
         *
         * @param itemsId
         * @param checkedItems
         * @param listener
         * @return
         */
        public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            // A click on row i calls the listener with the new state, which is the opposite of
            // checkedItems[i], and then flips that entry. The dialog stays open.
            this.items = context.getResources().getTextArray(itemsId);
            this.onMultiChoiceClickListener = listener;
            this.checkedItems = checkedItems;
            isMultiChoice = true;

            initListView();
            mListView.setAdapter(new DialogListAdapter());

            return this;
        }

        /**
         * @param items
         * @param checkedItems
         * @param listener
         * @return
         */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            this.items = items;
            this.onMultiChoiceClickListener = listener;
            this.checkedItems = checkedItems;
            isMultiChoice = true;

            initListView();
            mListView.setAdapter(new DialogListAdapter());

            return this;
        }

        /**
         * Sets a list of items to be displayed in the dialog as the content, you will be notified of the selected item via the supplied listener. This should be an array type i.e. R.array.foo
         *
         * @param itemsId
         * @param listener
         * @param checkedItem
         * @return
         */
        public Builder setSingleChoiceItems(int itemsId, int checkedItem, final DialogInterface.OnClickListener listener) {
            // Shares itemClickListener with setItems, so a click dismisses the dialog unless
            // setSingleChoiceDismissOnlyByButton(true) was called.
            this.items = context.getResources().getTextArray(itemsId);
            this.itemClickListener = listener;
            this.checkedItem = checkedItem;
            isSingleChoice = true;

            initListView();
            mListView.setAdapter(new DialogListAdapter());

            return this;
        }

        /**
         * @param adapter
         * @param checkedItem
         * @param listener
         * @return
         */
        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, final DialogInterface.OnClickListener listener) {
            // The caller's adapter does not read checkedItem. In dismiss-only-by-button mode the
            // click handler casts the adapter to BaseAdapter to refresh it, so the adapter must be
            // a BaseAdapter for that path.
            this.itemClickListener = listener;
            this.checkedItem = checkedItem;
            isSingleChoice = true;

            initListView();
            mListView.setAdapter(adapter);

            return this;
        }

        /**
         * Set a custom content view for the Dialog. If a message is set, the contentView is replaced by the message view.
         *
         * @param v
         * @return
         */
        public Builder setView(View v) {
            // create() replaces this view with the message view when a message is set, and any
            // list setter called afterwards replaces it with the list layout.
            this.contentView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         *
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText, final DialogInterface.OnClickListener listener) {
            // Non-null text is what makes create() show the button. The listener may be null, in
            // which case a click only dismisses the dialog, subject to the dismiss flag.
            this.positiveButtonText = context.getString(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the positive button text and it's listener
         *
         * @param positiveButtonText
         * @return
         */
        public Builder setPositiveButton(String positiveButtonText, final DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context.getString(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * @param neutralButtonText
         * @param listener
         * @return
         */
        public Builder setNeutralButton(int neutralButtonText, DialogInterface.OnClickListener listener) {
            this.neutralButtonText = context.getString(neutralButtonText);
            this.neutralButtonClickListener = listener;
            return this;
        }

        /**
         * @param neutralButtonText
         * @param listener
         * @return
         */
        public Builder setNeutralButton(String neutralButtonText, DialogInterface.OnClickListener listener) {
            this.neutralButtonText = neutralButtonText;
            this.neutralButtonClickListener = listener;
            return this;
        }

        /**
         * set close button and it's listener
         *
         * @param listener
         * @return
         */
        public Builder setCloseButton(DialogInterface.OnClickListener listener) {
            // Besides the listener, this sets showCloseButton. A close click always dismisses,
            // whatever the per-button dismiss flags say.
            this.closeButtonClickListener = listener;
            showCloseButton = true;
            return this;
        }

        /**
         * @param showProgress
         * @return
         */
        public Builder setShowProgress(boolean showProgress) {
            // When true, create() hides the icon image and shows an animated loading image in its
            // place, even if setIcon was called.
            this.showProgress = showProgress;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
            this.onKeyListener = onKeyListener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        public Builder setCancelable(boolean b) {
            cancelable = b;
            return this;
        }

        /**
         * 设置按钮区域按钮样式和颜色
         *
         * @param positiveButtonDrawable
         * @param positveButtonTextColor
         * @return 当出现按钮时，此设置才可能有效
         */
        public Builder setPositiveButtonDrawableAndTextColor(int positiveButtonDrawable, int positveButtonTextColor) {
            // These are used only when positive button text is set and each value is greater than
            // zero; either can be applied without the other.
            this.positiveButtonDrawable = positiveButtonDrawable;
            this.positveButtonTextColor = positveButtonTextColor;
            return this;
        }

        /**
         * 设置按钮区域按钮样式和颜色
         *
         * @param neutralButtonDrawable
         * @param neutralButtonTextColor
         * @return 当出现按钮时，此设置才可能有效
         */
        public Builder setNeutralButtonDrawableAndTextColor(int neutralButtonDrawable, int neutralButtonTextColor) {
            this.neutralButtonDrawable = neutralButtonDrawable;
            this.neutralButtonTextColor = neutralButtonTextColor;
            return this;
        }

        /**
         * 设置按钮区域按钮样式和颜色
         *
         * @param negativeButtonDrawable
         * @param negativeButtonTextColor
         * @return 当出现按钮时，此设置才可能有效
         */
        public Builder setNegativeButtonDrawableAndTextColor(int negativeButtonDrawable, int negativeButtonTextColor) {
            this.negativeButtonDrawable = negativeButtonDrawable;
            this.negativeButtonTextColor = negativeButtonTextColor;
            return this;
        }

        /**
         * Create the custom TelreRexAlertDialog
         */
        @SuppressWarnings("deprecation")
        public TelreRexAlertDialog create() {
            // Builds a new dialog and view tree on every call, applying the current Builder fields
            // in a fixed order.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final TelreRexAlertDialog dialog = new TelreRexAlertDialog(context, R.style.TransparentDialog);

            // The floating layout is inflated again on each create() call, so every dialog gets
            // its own views.
            View layout = inflater.inflate(R.layout.zhuxindialog_floating, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the dialog title
            if (StringUtil.isEmpty(title, true) == false) {
                // The title area is shown only when StringUtil.isEmpty(title, true) returns false;
                // otherwise it keeps the layout's default visibility.
                layout.findViewById(R.id.TitieView).setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            }

            // set the positive button
            if (positiveButtonText != null) {
                // Any button with text makes the shared button bar visible. With no button text at
                // all, the bar keeps its layout default.
                layout.findViewById(R.id.buttons_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.button1).setVisibility(View.VISIBLE);

                ((TextView) layout.findViewById(R.id.button1)).setText(positiveButtonText);

                // button1 carries the positive button, button2 the neutral one and button3 the
                // negative one.
                if (positiveButtonDrawable > 0) {
                    ((TextView) layout.findViewById(R.id.button1)).setBackgroundResource(positiveButtonDrawable);
                }

                if (positveButtonTextColor > 0) {
                    // The one-argument getColorStateList and FILL_PARENT are deprecated APIs,
                    // which the @SuppressWarnings on create() covers.
                    ColorStateList colorStateList = context.getResources().getColorStateList(positveButtonTextColor);
                    ((TextView) layout.findViewById(R.id.button1)).setTextColor(colorStateList);
                }

                ((TextView) layout.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before the dismiss, so it still sees a showing dialog
                        // and can set up follow-up work first.
                        if (positiveButtonClickListener != null) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        if (positiveButtonDismissBySelf == false) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            else {
                // Without text the button is removed from layout, so the remaining buttons take
                // its space.
                layout.findViewById(R.id.button1).setVisibility(View.GONE);
            }

            // set the neutral button
            if (neutralButtonText != null) {
                layout.findViewById(R.id.buttons_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.button2).setVisibility(View.VISIBLE);

                ((TextView) layout.findViewById(R.id.button2)).setText(neutralButtonText);
                if (neutralButtonDrawable > 0) {
                    ((TextView) layout.findViewById(R.id.button2)).setBackgroundResource(neutralButtonDrawable);
                }

                if (neutralButtonTextColor > 0) {
                    ColorStateList colorStateList = context.getResources().getColorStateList(neutralButtonTextColor);
                    ((TextView) layout.findViewById(R.id.button2)).setTextColor(colorStateList);
                }

                ((TextView) layout.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (neutralButtonClickListener != null) {
                            neutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                        if (neutralButtonDismissBySelf == false) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            else {
                layout.findViewById(R.id.button2).setVisibility(View.GONE);
            }

            // set the negative button
            if (negativeButtonText != null) {
                layout.findViewById(R.id.buttons_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.button3).setVisibility(View.VISIBLE);

                ((TextView) layout.findViewById(R.id.button3)).setText(negativeButtonText);
                if (negativeButtonDrawable > 0) {
                    ((TextView) layout.findViewById(R.id.button3)).setBackgroundResource(negativeButtonDrawable);
                }

                if (negativeButtonTextColor > 0) {
                    ColorStateList colorStateList = context.getResources().getColorStateList(negativeButtonTextColor);
                    ((TextView) layout.findViewById(R.id.button3)).setTextColor(colorStateList);
                }

                ((TextView) layout.findViewById(R.id.button3)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        if (negativeButtonDismissBySelf == false) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            else {
                layout.findViewById(R.id.button3).setVisibility(View.GONE);
            }

            // set the icon
            if (iconRes != 0) {
                ((ImageView) layout.findViewById(R.id.iconImage)).setImageResource(iconRes);
            }

            // set the progress
            if (showProgress == true) {
                ((ImageView) layout.findViewById(R.id.iconImage)).setVisibility(View.GONE);

                // The loading animation replaces the icon.
                ImageView iv = (ImageView) layout.findViewById(R.id.progressImage);
                iv.setImageResource(R.anim.zhuxinalertdialog_loading);
                iv.setVisibility(View.VISIBLE);
                final AnimationDrawable playDrawable = (AnimationDrawable) iv.getDrawable();
                // Starting is deferred through post, so the animation begins once the view is
                // attached and its message queue runs, not during create().
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        playDrawable.start();
                    }
                });
            }

            // Making room for the close icon narrows the title container to 210 scaled by
            // FusionField.deviceDensity. With a value of 2.0 that is 420 pixels.
            if(showCloseButton){
                ViewGroup.LayoutParams params = ((RelativeLayout)layout.findViewById(R.id.titleText)).getLayoutParams();
                params.width = (int) (210 * FusionField.deviceDensity);
                ((RelativeLayout)layout.findViewById(R.id.titleText)).setLayoutParams(params);

                ((RelativeLayout) layout.findViewById(R.id.dialog_close_layout)).setVisibility(View.VISIBLE);
                ((ImageView) layout.findViewById(R.id.dialog_close)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeButtonClickListener != null) {
                            // The listener is optional; the dismiss below runs either way.
                            closeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            }



            // set the content
            if (message != null) {
                // A message always wins over a custom view. contentView is reassigned here to a
                // newly inflated message layout holding the text.
                contentView = View.inflate(context, R.layout.zhuxindialog_content, null);
                TextView messageTxt = (TextView) contentView.findViewById(R.id.Message);
                messageTxt.setText(message);
            }

            // With no list, any children of the content ScrollView are removed first, so only this
            // dialog's content view remains.
            if (mListView == null) {
                ((android.widget.ScrollView) layout.findViewById(R.id.content)).removeAllViews();
                // With content, scrollBySelf chooses the container. With no content at all, the
                // ScrollView only loses its padding, so it takes up no space.
                if (contentView != null) {
                    if (scrollBySelf) {
                        ((android.widget.ScrollView) layout.findViewById(R.id.content)).setVisibility(View.GONE);
                        ((LinearLayout) layout.findViewById(R.id.zhuxindialog_content)).removeAllViews();
                        ((LinearLayout) layout.findViewById(R.id.zhuxindialog_content)).addView(contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    } else {
                        ((android.widget.ScrollView) layout.findViewById(R.id.content)).addView(contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                } else {
                    ((android.widget.ScrollView) layout.findViewById(R.id.content)).setPadding(0,0,0,0);
                }
            }
            else {
                // With a list and no buttons, the list gets a bottom margin of 4 scaled by
                // FusionField.deviceDensity. With 1.5 that is 6 pixels. The cast assumes the
                // list's layout params are margin params.
                if (positiveButtonText == null && negativeButtonText == null && neutralButtonText == null) {
                    LinearLayout.MarginLayoutParams params = (LinearLayout.MarginLayoutParams) mListView.getLayoutParams();
                    params.bottomMargin = (int) (4 * FusionField.deviceDensity);
                    mListView.setLayoutParams(params);
                }
                ((LinearLayout) layout.findViewById(R.id.zhuxindialog_content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.zhuxindialog_content)).addView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Item clicks go to itemClickListener first, so a plain or single-choice listener
                // takes precedence over a multi-choice listener if both were set.
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> nullParent, View view, int position, long id) {
                        //根据设置的监听类型，调用相应的监听事件
                        if (itemClickListener != null) {
                            itemClickListener.onClick(dialog, position);
                            // Only single-choice mode with dismiss-only-by-button keeps the dialog
                            // open. It stores the clicked position and refreshes the rows so the
                            // radio mark moves. Every other listener click dismisses the dialog.
                            if (isSingleChoice && singleChoiceDismissOnByButton == true) {
                                checkedItem = position;
                                ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                            }
                            else {
                                dialog.dismiss();
                            }
                        }
                        else if (onMultiChoiceClickListener != null) {
                            // The listener is told the new state before the array changes. For
                            // example, if checkedItems[2] is false, the listener receives (2,
                            // true), then the entry becomes true and the rows are redrawn.
                            boolean oldCheck = checkedItems[position];
                            onMultiChoiceClickListener.onClick(dialog, position, !oldCheck);

                            checkedItems[position] = !oldCheck;
                            ((DialogListAdapter) mListView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });
            }

            // set the Dialog contentView
            dialog.setContentView(layout);

            // set the key listener
            if (onKeyListener != null) {
                // Only a non-null key listener is installed.
                dialog.setOnKeyListener(onKeyListener);
            }

            // set the cancel params
            dialog.setCancelable(cancelable);
            // Passes the value even when it is null.
            dialog.setOnCancelListener(onCancelListener);

            return dialog;
        }

        /**
         * Each call builds a new dialog through create() and shows it; the created dialog is
         * returned so the caller can dismiss it later.
         */
        public TelreRexAlertDialog show() {
            TelreRexAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * ListView item的数据适配器
         *
         */
        class DialogListAdapter extends SimpleAdapter {
            /**
             * The SimpleAdapter base gets no data, so this class supplies the row count and the
             * row views itself from the Builder's fields.
             */
            public DialogListAdapter() {
                super(context, null, 0, null, null);
            }

            @Override
            public int getCount() {
                // Reads the Builder's items array on every call, so the row count follows
                // whichever array the last setter stored.
                return items.length;
            }

            @Override
            public View getView(int position, View contentView, ViewGroup parent) {

                ItemHolder holder = null;
                // A recycled row is reused only when its tag is an ItemHolder. Otherwise a new row
                // is inflated and tagged with its text and choice-icon views.
                if (contentView != null && contentView.getTag() != null
                        && contentView.getTag() instanceof ItemHolder) {
                    holder = (ItemHolder) contentView.getTag();
                } else {
                    contentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.zhuxindialog_list_row, null);

                    holder = new ItemHolder();
                    holder.txt = (TextView) contentView.findViewById(R.id.ItemTextView);
                    holder.img = (ImageView) contentView.findViewById(R.id.item_choose_symbol);

                    contentView.setTag(holder);
                }

                // The choice icon is made visible and set only in multi- or single-choice mode. In
                // plain item lists it keeps the row layout's default visibility.
                if (isMultiChoice || isSingleChoice) {
                    holder.img.setVisibility(View.VISIBLE);
                    if (isMultiChoice) {
                        if (checkedItems[position]) {
                            holder.img.setImageResource(R.drawable.ico_choose_on);
                        }
                        else {
                            holder.img.setImageResource(R.drawable.ico_choose);
                        }
                    }
                    else if (isSingleChoice) {
                        // Exactly one row, the one equal to checkedItem, shows the filled radio
                        // icon. An out-of-range checkedItem leaves every row unselected.
                        if (position == checkedItem) {
                            holder.img.setImageResource(R.drawable.ico_radio_on);
                        }
                        else {
                            holder.img.setImageResource(R.drawable.ico_radio);
                        }
                    }
                }

                // Text is set on every bind because recycled rows still carry the previous row's
                // text.
                holder.txt.setText(items[position]);

                return contentView;
            }

        }

        /**
         * Caches the text and choice-icon views of one row in its tag, so recycled rows skip
         * findViewById.
         */
        private class ItemHolder {
            TextView txt;
            ImageView img;
        }

    }

	/**
	 * Shows one row per ResolveInfo with the application's label and icon, except the last row,
	 * which always shows this app's own name and logo.
	 */
	public static class SharedDialogListAdapter extends BaseAdapter{
		public SharedDialogListAdapter(Context context, List<ResolveInfo> list) {
			mContext = context;
			mList = list;
	        inflater = LayoutInflater.from(mContext);
		}

		private List<ResolveInfo> mList;
		private Context mContext;
		private Holder holder;
		private LayoutInflater inflater;

		@Override
		public int getCount() {
			// Counts every entry, including the last one, whose own data is never displayed.
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the ResolveInfo; callers have to look the entry up
			// in their own list.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		private class Holder{
			TextView name;
			ImageView icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// New rows are inflated and tagged with a Holder; recycled rows get it back from the
			// tag. The holder field only carries the current row between these steps.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.zhuxindialog_list_row_shared, null);
				holder = new Holder();
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}

			// the last row stands for this app itself
			if(mList.size()-1 == position){
				// The last position is always drawn as this app, whatever ResolveInfo the list
				// holds at that index.
				holder.name.setText(R.string.app_name);
				holder.icon.setImageResource(R.drawable.icon_logo);
			}else{
				ResolveInfo resolveInfo = mList.get(position);

				ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
				// The label and icon are loaded through the PackageManager on every bind,
				// including for recycled rows.
				holder.name.setText(applicationInfo.loadLabel(mContext.getPackageManager()).toString());
				holder.icon.setImageDrawable(applicationInfo.loadIcon(mContext.getPackageManager()));
			}
			return convertView;

		}
	}

}
