/*
 * Declares mail operations: reading and updating mail settings, listing mail and settings, and
 * reading or removing single messages. Map-based calls take request parameters, the read and
 * remove calls take just an id string, and each returns an ExtJsonForm or throws.
 */
package com.telrerex.service;

import android.content.Context;

import com.telrerex.json.ExtJsonForm;

import java.util.Map;

public interface EmailService {
    public ExtJsonForm getMailinfo(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm updateMailinfo(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm listMail(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm listMailinfo(Context context) throws Exception;

    public ExtJsonForm removemMailinfo(Context context, String _id) throws Exception;

    public ExtJsonForm mailinfo(Context context, Map<String, String> _map) throws Exception;

    public ExtJsonForm readMail(Context context, String _id) throws Exception;

    public ExtJsonForm removeMail(Context context, String _id) throws Exception;
}
