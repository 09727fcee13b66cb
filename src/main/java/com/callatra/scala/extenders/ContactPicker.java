/*
 * Activity base that lets a subclass pick one contact and get back its name and phone number as a
 * JSON string. requestContact stores the callback, then either asks for READ_CONTACTS or opens the
 * system contact picker; a grant in onRequestPermissionsResult also opens the picker.
 * onContactPicked reads the chosen contact and its phone rows and passes the outcome to
 * notifyResult, which reports code 0 with the data or -1 when no data came back.
 */
package com.callatra.scala.extenders;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.callatra.scala.activity.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public abstract class ContactPicker extends BaseActivity {

    /**
     * Request codes: 10 tags the permission request matched in onRequestPermissionsResult, 11 tags
     * the picker launch.
     */
    protected final int PERMISSION_REQUEST_CODE = 10;
    protected final int PICK_CONTACT_REQUEST_CODE = 11;
    /**
     * Replaced on each requestContact call, so only the latest callback receives results.
     */
    private ContactCallback callback;

    /**
     * Serialises a map with the keys code, name and phone into one JSON string; with no callback
     * set, the result is dropped.
     */
    private void notifyResult(int code, String name, String phone) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("name", name);
        result.put("phone", phone);
        if (this.callback != null) {
            this.callback.onResult(JSON.toJSONString(result));
        }
    }

    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        this.startActivityForResult(intent, this.PICK_CONTACT_REQUEST_CODE);
    }

    protected void requestContact(ContactCallback callback) {
        this.callback = callback;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE);
        } else {
            this.pickContact();
        }
    }

    /**
     * Takes the result data of the pick; null data reports -1 with no name or phone.
     */
    protected void onContactPicked(Intent data) {
        if (data == null) {
            this.notifyResult(-1, null, null);
            return;
        }
        Uri contactData = data.getData();
        ContentResolver resolver = this.getContentResolver();
        Cursor cursor = null;
        if (contactData != null) {
            cursor = resolver.query(contactData, null, null, null, null);
            cursor.moveToFirst();
        }
        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // Looks up every phone row of the contact by its _ID. The loop keeps the number from the
        // last row, so a contact with several numbers reports one of them and a contact with none
        // reports null.
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
        String phoneNumber = null;
        while (phoneCursor.moveToNext()) {
            phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        cursor.close();
        // Removes dashes and spaces: "138-1234 5678" becomes "13812345678".
        if (phoneNumber != null) phoneNumber = phoneNumber.replaceAll("-", " ").replaceAll(" ", "");
        this.notifyResult(0, displayName, phoneNumber);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only a grant opens the picker; a denial returns without calling the callback.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.pickContact();
                }
                break;
            default:
                break;
        }
    }

    public interface ContactCallback {
        void onResult(String result);
    }
}
