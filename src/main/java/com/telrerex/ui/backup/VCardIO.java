/*
 * Backs up and restores phone contacts as vCard files on background threads, reporting percent
 * progress to a BackupAddressBookActivity. Import parses the file card by card through Contact,
 * adds each card to the phone, and measures progress as bytes parsed against the file length.
 * Export queries every contact ID from the contacts provider, writes each contact as a vCard, and
 * measures progress as contacts written against the contact count. Each operation starts an outer
 * thread that opens the file and then hands the loop to a second thread, so both methods return at
 * once.
 */
package com.telrerex.ui.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.telrerex.ui.settings.BackupAddressBookActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class VCardIO {
    private Context context;

    /**
     * 构造器
     * @param ctx ctx
     */
    public VCardIO(Context ctx){
        this.context = ctx;
    }

    /**
     * 导入
     * @param fileName 文件名
     * @param activity 用于更新进度的界面
     */
    public void doImport(final String fileName, final BackupAddressBookActivity activity) {
        // Opens the file off the calling thread, then starts importT for the parsing loop.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final File vcfFile = new File(fileName);
                    final BufferedReader vcfBuffer = new BufferedReader(new FileReader(fileName));
                    // File length in bytes, used as the denominator of the progress.
                    final long maxlen = vcfFile.length();
                    Thread importT = new Thread(new Runnable() {
                        public void run() {
                            long importStatus = 0;
                            Contact parseContact = new Contact();
                            try {
                                // A negative result from parseVCard ends the loop.
                                while (parseContact.parseVCard(vcfBuffer) >= 0) {
                                    parseContact.addContact(context.getApplicationContext(), 0);
                                    // For example, three 100-byte cards in a 300-byte file report
                                    // 33, 66, then 100.
                                    importStatus += parseContact.getParseLen();
                                    /** 　一张名片处理完毕，更新一次导入状态 */
                                    activity.updateProgress((int)((importStatus * 100) / maxlen));
                                }
                                /** 　fixme: importStatus和maxlen具体值的关系尚有些疑问*/
                                activity.updateProgress(100);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A read error still reports 100 so the screen can finish, then
                                // shows a failure toast.
                                activity.updateProgress(100);
                                activity.showToast("导入失败");
                            }

                        }
                    });
                    importT.start();
                } catch (FileNotFoundException e1) {
                    // A missing file is only logged; no progress or toast reaches the activity.
                    e1.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * 导出
     * @param fileName 文件名
     * @param activity 用于更新进度的界面
     */
    public void doExport(final String fileName, final BackupAddressBookActivity activity) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // FileWriter creates or truncates the target file before any contact is read.
                    final BufferedWriter vcfBuffer = new BufferedWriter(new FileWriter(fileName));
                    final ContentResolver cResolver = context.getContentResolver();
                    /** TODO: query all id */
                    String[] projection = new String[] { ContactsContract.Contacts._ID };
                    // The projection holds only _ID, which is why the loop reads column 0.
                    final Cursor allContacts = cResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null,
                            null, null);
                    // moveToFirst() returns false if the cursor is empty.
                    if (allContacts.moveToFirst() == false) {
                        // With no contacts, the cursor is closed and no progress is reported.
                        allContacts.close();
                        return;
                    }
                    // Contact count as the denominator; with four contacts the progress goes 25,
                    // 50, 75, 100.
                    final long maxlen = allContacts.getCount();
                    Thread exportT = new Thread(new Runnable() {
                        public void run() {
                            Contact parseContact = new Contact();
                            try {
                                long exportStatus = 0;
                                do
                                {
                                    String id = allContacts.getString(0);
                                    // One Contact is reused and refilled for each ID before it is
                                    // written.
                                    parseContact.getContactInfoFromPhone(id, cResolver);
                                    parseContact.writeVCard(vcfBuffer);
                                    exportStatus++;
                                    /** 一张名片导出完毕，更新一次状态 */
                                    activity.updateProgress((int)((exportStatus * 100) / maxlen));
                                } while (allContacts.moveToNext());
                                activity.updateProgress(100);
                                // Closing the writer flushes the buffered vCards; this runs only
                                // when every write succeeded.
                                vcfBuffer.close();
                                allContacts.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    exportT.start();
                } catch (IOException e1) {
                    // A failure to open the file or query contacts is only logged.
                    e1.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
