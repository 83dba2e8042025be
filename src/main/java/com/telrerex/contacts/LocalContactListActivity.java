/*
 * Lists every phone-number entry from the device contacts as a multi-select list and returns the
 * chosen contacts to the caller under "contact_list". initWidgetProperty finds the list view,
 * labels the title-bar button 完成, and loads and sorts the contacts. initWidgetEvent attaches the
 * item click listener. A click on b_finish-style button b_func puts the adapter's selection into
 * the result and finishes.
 */
package com.telrerex.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alrarex.its.R;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.vo.LocalContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalContactListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private LocalContanctAdapter mAdapter;
	private List<LocalContact> mContactList = new ArrayList<LocalContact>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, so any view lookups made in the base
		// class's onCreate see this layout.
		setContentView(R.layout.activity_local_contact_list);
		super.onCreate(savedInstanceState);
	} 
	
	private void initContactListView() {
		// 得到ContentResolver对象  
        ContentResolver cr = this.getContentResolver();  
        // 查询电话本中所有电话号码的光标  
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,  
                null, null, null);  
        while (cursor.moveToNext()) {  
            // 取得联系人名字  
            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);  
            String name = cursor.getString(nameFieldColumnIndex);  
            // 取得电话号码  
            int numberFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);  
            String phoneNumber = cursor.getString(numberFieldColumnIndex);
            
            LocalContact objContact = new LocalContact();
            objContact.setName(name);
            objContact.setPhoneNo(phoneNumber);
            mContactList.add(objContact);
        }  
        
        cursor.close();
          
        mAdapter = new LocalContanctAdapter(this, R.layout.local_contact_item, mContactList);
        mAdapter.setMultiSelectMode(true);
        mListView.setAdapter(mAdapter);
          
        // mContactList is created with the field and never set to null, so only the size check
        // matters here.
        if (mContactList == null || mContactList.size() == 0) {
            this.showToast("No Contact Found!");
        } else {
        	// Orders by String.compareTo, which is case-sensitive by character value, so "Zoe"
        	// sorts before "adam"; a contact with a null name would throw here.
        	Collections.sort(mContactList, new Comparator<LocalContact>() {
				@Override
				public int compare(LocalContact lhs, LocalContact rhs) {
					return lhs.getName().compareTo(rhs.getName());
				}
			});
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> listview, View v, int position, long id) {
		LocalContact itemAtPosition = (LocalContact) listview.getItemAtPosition(position);  

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// b_func is the title-bar button relabelled 完成 in initWidgetProperty; pressing it returns
		// the adapter's selected contacts.
		case R.id.b_func:
			Intent intent = new Intent();
			intent.putExtra("contact_list", mAdapter.getSelectedContacts());
			setResult(RESULT_OK,  intent);
			finish();
			break;
		}
		// Runs for every click, so the base class still handles its own buttons after this switch.
		super.onClick(v);
	}

	@Override
	protected void initWidgetEvent() {
		super.initWidgetEvent();
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void initWidgetProperty() {
		super.initWidgetProperty();
		// mListView must be assigned before initContactListView sets its adapter and before
		// initWidgetEvent attaches the listener.
		mListView = (ListView) this.findViewById(R.id.l_contact_listview);
		initContactListView();
		
		mXFunc.setVisibility(View.VISIBLE);
		mXFunc.setText("完成");
	}
}
