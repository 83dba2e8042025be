/*
 * Shows the profile of one public account and lets the user follow or unfollow it. Task 1 fetches
 * the account by the publicId extra. On status 1, notifyTaskCompleted parses the JSON into
 * publicAccountView and fills the title, image, introduction, and the button label from its joined
 * flag. The button then starts task 2 to unfollow or task 3 to follow, both sending
 * publicAccountView's id. A completed change returns step 3, which reopens
 * PublicAccountListActivity.
 */
package com.telrerex.ui.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.alrarex.its.R;
import com.telrerex.contacts.PublicAccountListActivity;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.model.PublicAccountView;
import com.telrerex.service.PublicService;
import com.telrerex.service.impl.PublicServiceImpl;
import com.telrerex.ui.main.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class PublicAccountPushInfoActivity extends BaseActivity{

     private Button b_back;
     private TextView t_service;
     private ImageView iv_public;
     private TextView tv_introduct;
     private TextView checkData;
     private Button btn_cancel_attention;

     /**
      * Holds the message of the last failed request, shown as a toast on code 2.
      */
     private String error = "";
     private ExtJsonForm extJsonForm;
     /**
      * Stays null until task 1 both gets status 1 and parses; the follow button and tasks 2 and 3
      * depend on it.
      */
     private PublicAccountView publicAccountView;
     private PublicService publicService = new PublicServiceImpl();

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_public_account_push_info);
          initView();
          startTask(1,R.string.app_in_process);
     }

     private void initView(){
          b_back = (Button) findViewById(R.id.b_back);
          t_service = (TextView) findViewById(R.id.t_service);
          b_back.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    PublicAccountPushInfoActivity.this.finish();
               }
          });
          iv_public = (ImageView) findViewById(R.id.iv_public);
          tv_introduct = (TextView) findViewById(R.id.tv_introduct);
          checkData = (TextView) findViewById(R.id.checkData);
          btn_cancel_attention = (Button) findViewById(R.id.btn_cancel_attention);
          btn_cancel_attention.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    // task 2 unfollows, task 3 follows
                    if (publicAccountView == null) {
                         // Ignores clicks made before the account has loaded, because tasks 2 and
                         // 3 read publicAccountView's id.
                         return;
                    }
                    if(publicAccountView.isJoined()){
                         startTask(2,R.string.app_in_process);
                    }else{
                         startTask(3,R.string.app_in_process);
                    }
               }
          });
          checkData.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                    // Tapping checkData closes this screen, the same as the back button.
                    finish();
               }
          });
     }


     @Override
     protected int runTask(int what) {
          int nextStep = 1;
          if (what == 1) {
               try {
                    Map<String, String> _map = new HashMap<String, String>();
                    // Reads the id under publicId, the key that PublicAccountPushActivity's info
                    // button sends.
                    _map.put("id",getIntent().getStringExtra("publicId"));
                    extJsonForm = publicService.getPublic(getApplicationContext(), _map);
               } catch (Exception e) {
                    e.printStackTrace();
                    error = e.getMessage();
                    nextStep = 2;
               }
          } else if(what == 2) {
               try {
                    Map<String, String> _map = new HashMap<String, String>();
                    _map.put("publicId", String.valueOf(publicAccountView.getId()));
                    extJsonForm = publicService.publicUnattention(getApplicationContext(), _map);
                    // Step 3 is set once the call returns without throwing, whatever status the
                    // response holds; a thrown exception returns 2, as in task 1.
                    nextStep = 3;
               } catch (Exception e) {
                    e.printStackTrace();
                    error = e.getMessage();
                    nextStep = 2;
               }
          } else if (what == 3) {
               try {
                    Map<String, String> _map = new HashMap<String, String>();
                    _map.put("publicId", String.valueOf(publicAccountView.getId()));
                    extJsonForm = publicService.publicAttention(getApplicationContext(), _map);
                    nextStep = 3;
               } catch (Exception e) {
                    e.printStackTrace();
                    error = e.getMessage();
                    nextStep = 2;
               }
          }else {
               // Any other task code is handed to BaseActivity.
               nextStep = super.runTask(what);
          }
          return nextStep;

     }

     @Override
     protected void notifyTaskCompleted(int what) {
          if (what == 1) {
               // The assignment sits inside the condition, so publicAccountView changes only when
               // the status is 1. It then takes the parse result, which is null on a parse
               // failure, and a null result skips all the display code.
               if (extJsonForm.getStatus() == 1 && (publicAccountView = parsePublicAccount(extJsonForm.getData())) != null) {
                    t_service.setText(publicAccountView.getName());
                    BitmapUtils bitmapUtils = new BitmapUtils(mContext);
                    bitmapUtils.configDefaultLoadingImage(R.drawable.bg_friend_circle);
                    // A null image URL shows the placeholder drawable directly instead of starting
                    // a load.
                    if(publicAccountView.getImgUrl() != null) {
                         bitmapUtils.display(iv_public, publicAccountView.getImgUrl());
                    }else{
                         iv_public.setImageResource(R.drawable.bg_friend_circle);
                    }
                    if(publicAccountView.getIntroduct() != null) {
                         tv_introduct.setText(publicAccountView.getIntroduct());
                    }
                    // The label mirrors isJoined, as the click handler does: a joined account
                    // shows the unfollow text and its click starts task 2; otherwise it shows the
                    // follow text and starts task 3.
                    if (publicAccountView.isJoined()){
                         btn_cancel_attention.setText("取消关注");
                    }else{
                         btn_cancel_attention.setText("关注");
                    }
               }
          } else if (what == 2) {
               showToast(error);
          } else if (what == 3) {
               Intent intent = new Intent(this, PublicAccountListActivity.class);
               // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
               // PublicAccountListActivity in the task, so this screen does not stay behind the
               // list.
               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(intent);
          }

          super.notifyTaskCompleted(what);
     }

     /**
      * Reads the JSON with Jackson's ObjectMapper. Any exception is printed and yields null, which
      * notifyTaskCompleted treats as no data.
      */
     private PublicAccountView parsePublicAccount(String json) {
          PublicAccountView infoVeiw = null;
          try {
               ObjectMapper objectMapper = new ObjectMapper();
               infoVeiw = objectMapper.readValue(json, PublicAccountView.class);
          } catch (Exception e) {
               e.printStackTrace();
          }
          return infoVeiw;
     }
}
