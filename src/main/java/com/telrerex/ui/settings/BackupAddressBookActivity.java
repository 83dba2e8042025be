/*
 * Backs up the device address book to the server as an XML file, and restores it by downloading
 * that XML, converting it to vCard and importing it. A backup tap starts task 1: runTask gathers
 * contacts into _listData, writeXML writes them to AddressBook.xml in the app folder, and that
 * file is uploaded. A restore tap starts task 2, which fetches the backup info and returns code 3;
 * notifyTaskCompleted then passes the returned data to download. When the file arrives, the
 * download listener calls parseXML, which writes AddressBook.vcf and hands it to VCardIO, while
 * updateProgress drives the import dialog.
 */
package com.telrerex.ui.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alrarex.its.R;
import com.telrerex.json.ExtJsonForm;
import com.telrerex.json.Jackson;
import com.telrerex.model.Address;
import com.telrerex.model.ContactView;
import com.telrerex.model.Email;
import com.telrerex.model.Phone;
import com.telrerex.service.UserService;
import com.telrerex.service.impl.UserServiceImpl;
import com.telrerex.ui.backup.Contact;
import com.telrerex.ui.backup.VCardIO;
import com.telrerex.ui.main.BaseActivity;
import com.telrerex.util.ContactCollector;
import com.telrerex.util.DownLoadUtils;
import com.telrerex.util.FileManagerUtils;
import com.telrerex.util.OnDownloadListener;
import com.telrerex.view.ProgressBarDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlSerializer;

/**
 * 备份通讯录
 */
public class BackupAddressBookActivity extends BaseActivity {
    private Button backBtn;
    private LinearLayout backUpLayout, recoverLayout;
    /**
     * Contacts for the current backup, filled by runTask(1) and read by writeXML; it is cleared
     * before each fill so repeated backups do not pile up entries.
     */
    private List<ContactView> _listData = new ArrayList<ContactView>();
    /**
     * Message of the last exception caught in runTask, which notifyTaskCompleted logs for result
     * code 2.
     */
    private String error = "";
    /**
     * The same XML name serves as the upload file in backup and as the download target in restore.
     */
    private String filenameXML = "AddressBook.xml";
    /**
     * Intermediate vCard file that parseXML writes and VCardIO imports.
     */
    private String filename="AddressBook.vcf";
    private ExtJsonForm extJsonForm;
    private UserService userService = new UserServiceImpl();
    private Handler mHandler = null;
    private VCardIO vcardIO = null;
    private ProgressDialog progressDlg = null;
    /**
     * Prefix for the import dialog message; updateProgress appends the percentage to it.
     */
    private String importing = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_backup_address_book);
        super.onCreate(savedInstanceState);
        // The listener must be registered here, before any download call, or progress and
        // completion callbacks would not reach this activity.
        downLoadUtils = new DownLoadUtils();
        downLoadUtils.setOnDownloadListener(onDownloadListener);
        
        
        mHandler = new Handler();
        vcardIO = new VCardIO(this);
        progressDlg = new ProgressDialog(this);
        progressDlg.setCancelable(false);
        // The progress scale runs to 10000 because updateProgress multiplies a 0–100 percentage by
        // 100.
        progressDlg.setProgress(10000);
    }
    private DownLoadUtils downLoadUtils;

    /**
     * Saves the file at fileurl over AddressBook.xml in the app folder and shows a progress
     * dialog; the listener below finishes the work.
     */
    public void download(String fileurl) {
        String filepath = FileManagerUtils.getAppPath() + "/"
                + filenameXML;
        File file = new File(filepath);
        // Removes the previous copy so that parseXML only ever reads the freshly downloaded file.
        if (file.exists()) {
            file.delete();
        }
        dialog = new ProgressBarDialog(this);
        dialog.show();
        downLoadUtils.download(fileurl, filepath);
    }
    ProgressBarDialog dialog = null;
    OnDownloadListener onDownloadListener = new OnDownloadListener() {

        @Override
        public void onDownloadUpdate(int percent) {
            // The update and connect callbacks use the dialog without a null check, so they rely
            // on download having created it first.
            dialog.setDProgress(percent);
        }

        @Override
        public void onDownloadError(Exception param) {
            if (dialog != null)
                dialog.dismiss();
        }

        @Override
        public void onDownloadConnect(int filesize) {
            dialog.setDMax(filesize);
        }

        @Override
        public void onDownloadComplete(Object object) {
            if (dialog != null)
                dialog.dismiss();
            // Restore continues only from here, so a failed download never reaches parsing or
            // import.
            parseXML(FileManagerUtils.getAppPath() + "/"
                    + filenameXML);
        }
    };

    @Override
    protected void initWidgetProperty() {
        backBtn = (Button) findViewById(R.id.back_up_back_btn);
        backUpLayout = (LinearLayout) findViewById(R.id.back_up_linear);
        recoverLayout = (LinearLayout) findViewById(R.id.recover_linear);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Task 1 is the backup; the exception guard only covers startTask itself,
                    // since runTask handles its own failures.
                    startTask(1,
                            R.string.app_in_process);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        recoverLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTask(2,
                        R.string.app_in_process);
            }
        });
    }

    @Override
    protected int runTask(int taskId) {
        // Result codes: 1 means backup done, 2 means an exception (error is set), 3 means restore
        // info fetched.
        int taskType = 1;
        if (taskId == 1) {// 备份通讯录
            try {
                ContactCollector collector = new ContactCollector(mContext);
                _listData.clear();
                // The collector's contact JSON is turned into ContactView objects, which writeXML
                // reads from _listData.
                _listData.addAll(Jackson.getList(new JSONArray(collector
                        .getContacts()), ContactView.class));
                // The XML has to be on disk before upAddBook, which receives only its name and
                // path.
                writeXML();
                Map<String, String> _map = new HashMap<String, String>();
                _map.put("filename", filenameXML);
                _map.put("file", FileManagerUtils.getAppPath() + "/"
                        + filenameXML);
                extJsonForm = userService.upAddBook(mContext, _map);
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
                taskType = 2;
            }
        } else if (taskId == 2) {// 恢复通讯录
            try {
                extJsonForm = userService.userBackup(mContext);
                // Code 3 rather than 1 lets notifyTaskCompleted tell a finished restore fetch
                // apart from a finished backup.
                taskType = 3;
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
                taskType = 2;
            }
        } else {
            taskType = super.runTask(taskId);
        }
        return taskType;
    }

    @Override
    protected void notifyTaskCompleted(int taskId) {
        if (taskId == 1) {
            // Only status 1 gives feedback; any other status ends silently.
            if (extJsonForm.getStatus() == 1) {
                showToast("备份成功");
            }
        } else if (taskId == 2) {
            Log.i("syso", "------>" + error);
        } else if (taskId == 3) {
            if (extJsonForm.getStatus() == 1) {
                // For a restore, getData holds the download URL of the backed-up XML.
                download(extJsonForm.getData());
            }
        }
        super.notifyTaskCompleted(taskId);
    }

    /**
     * Writes the tree userInfo → AddressBook per contact → name, phone, address and email
     * elements, each of the last three with a type attribute. A null list still produces one
     * element with empty text and an empty type, so every contact keeps the same shape.
     */
    public void writeXML() {
        String rcName = "";
        String phone = "";
        String type = "";

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "userInfo");
            for (int i = 0; i < _listData.size(); i++) {
                serializer.startTag("", "AddressBook");
                if (_listData.get(i).getName() != null) {
                    serializer.startTag("", "name");
                    serializer.text(_listData.get(i).getName());
                    serializer.endTag("", "name");
                } else {
                    serializer.startTag("", "name");
                    serializer.text(rcName + "");
                    serializer.endTag("", "name");
                }
                if (_listData.get(i).getPhone() != null) {
                    for (int j = 0; j < _listData.get(i).getPhone().size(); j++) {
                        serializer.startTag("", "phone");
                        serializer.attribute("", "type",
                                _listData.get(i).getPhone().get(j).getType());
                        serializer.text(_listData.get(i).getPhone().get(j)
                                .getPhone());
                        serializer.endTag("", "phone");
                    }
                } else {
                    serializer.startTag("", "phone");
                    serializer.attribute("", "type", type + "");
                    serializer.text(phone + "");
                    serializer.endTag("", "phone");
                }
               if (_listData.get(i).getAddress() != null) {
                    for (int j = 0; j < _listData.get(i).getAddress().size(); j++) {
                        serializer.startTag("", "address");
                        serializer.attribute("", "type",
                                _listData.get(i).getAddress().get(j)
                                        .getAddressType());
                        serializer.text(_listData.get(i).getAddress().get(j)
                                .getAddress());
                        serializer.endTag("", "address");
                    }
                } else {
                    serializer.startTag("", "address");
                    serializer.attribute("", "type", type + "");
                    serializer.text(phone + "");
                    serializer.endTag("", "address");
                } 
                if (_listData.get(i).getEmail() != null) {
                    for (int j = 0; j < _listData.get(i).getEmail().size(); j++) {
                        serializer.startTag("", "email");
                        serializer.attribute("", "type", _listData.get(i)
                                .getEmail().get(j).getType());
                        serializer.text(_listData.get(i).getEmail().get(j)
                                .getEmail());
                        serializer.endTag("", "email");
                    }
                } else {
                    serializer.startTag("", "email");
                    serializer.attribute("", "type", type + "");
                    serializer.text(phone + "");
                    serializer.endTag("", "email");
                }
                serializer.endTag("", "AddressBook");
            }
            serializer.endTag("", "userInfo");
            serializer.endDocument();
            saveToSDCard(filenameXML, stringWriter.toString());
        } catch (Exception e) {
            // The wrapped exception reaches the catch in runTask, which turns it into result code
            // 2 and skips the upload.
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the content to the app folder, replacing any existing file of that name.
     */
    public void saveToSDCard(String filename, String content) throws Exception {
        File file = new File(FileManagerUtils.getAppPath(), filename);
        OutputStream out = new FileOutputStream(file);
        out.write(content.getBytes());
        out.close();
    }
    

    /**
     * vCard lines end with CRLF.
     */
    static final String NL = "\r\n";
    /**
     * Parses the downloaded XML into contacts, writes each one as a vCard, then starts the import
     * with the progress dialog at 0%. Exceptions are only printed, so on failure the import is not
     * started, and the returned list may be empty.
     */
    public List<ContactView> parseXML(String sdcachePath) {
        List<ContactView> listData = new ArrayList<ContactView>();
        try {
            listData = MyHandler.analyseSAXParser(sdcachePath);
            BufferedWriter vcfBuffer = new BufferedWriter(new FileWriter(FileManagerUtils.getAppPath() + "/" + filename));
            for (int i = 0; i < listData.size(); i++) {
                Log.i("syso", "name="+listData.get(i).getName());
                writeVCF(listData.get(i), vcfBuffer);
            }
            vcfBuffer.close();
            // The dialog is shown before the import begins, and updateProgress(100) later cancels
            // it.
            progressDlg.show();
            importing = "正在导入,请稍后...";
            updateProgress(0);
            vcardIO.doImport(FileManagerUtils.getAppPath() + "/" + filename,BackupAddressBookActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listData;
    }
    /**
     * Builds one VERSION:2.1 card: the name rows first, then one row per email, phone and address,
     * with each stored type turned into a number by type().
     */
    private void writeVCF(ContactView peopleData, Appendable vCardBuff)throws Exception {
        vCardBuff.append("BEGIN:VCARD").append(NL);
        vCardBuff.append("VERSION:2.1").append(NL);
         Contact.PeopleData data = new Contact.PeopleData();
        data.displayName = peopleData.getName();
        // 生成 N rows
        Contact.formatPeople(vCardBuff, data);
        // 生成 Email rows
        for (int i = 0; i < peopleData.getEmail().size(); i++) {
            Contact.RowData rowData = new Contact.RowData(type(peopleData.getEmail().get(i).getType()),peopleData.getEmail().get(i).getEmail(), true);
            Contact.formatEmail(vCardBuff, rowData);
        }
        // 生成 Phone rows
        for (int i = 0; i < peopleData.getPhone().size(); i++) {
            Contact.RowData rowData = new Contact.RowData(type(peopleData.getPhone().get(i).getType()),peopleData.getPhone().get(i).getPhone(), true);
            Contact.formatPhone(vCardBuff, rowData);
        }
        // 生成 Address rows
        for (int i = 0; i < peopleData.getAddress().size(); i++) {
            Contact.RowData rowData = new Contact.RowData(type(peopleData.getAddress().get(i).getAddressType()),peopleData.getAddress().get(i).getAddress(), true);
            Contact.formatAddress(vCardBuff, rowData);
        }
        vCardBuff.append("END:VCARD").append(NL);
    }
    /** 备份里的类型是手机通讯录的类型号，没有时为0 */
    private static int type(String type) {
        // A numeric type string is returned as-is; anything else, including null, becomes 0. For
        // example "2" gives 2 and "home" gives 0.
        try {
            return Integer.parseInt(type);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * 更新导入进度
     * @param progress
     */
    public void updateProgress(final int progress) {
        // The work is posted through mHandler, which was created in onCreate on the UI thread, so
        // the dialog is changed on that thread whichever thread reports progress.
        mHandler.post(new Runnable() {
            public void run() {
                progressDlg.setProgress(progress*100);
                progressDlg.setMessage(importing + progress + "%");
                // For example, 42 sets progress 4200 and the message "importing text + 42%"; at
                // 100 the dialog is closed.
                if (progress == 100) {
                    progressDlg.cancel();
                }
            }

        });
    }
}
