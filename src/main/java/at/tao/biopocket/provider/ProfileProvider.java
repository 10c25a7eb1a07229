package at.tao.biopocket.provider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import at.tao.biopocket.MainActivity;
import at.tao.biopocket.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileProvider extends BiopocketProvider {


    public ProfileProvider(Context context) {
        super(context);
    }

    /**
     * Falls back to the user_name_default resource until a name is stored.
     */
    public String getUsername(){
        return getSharedPreferences().getString("username", getResourceString(R.string.user_name_default));
    }

    public void  setUsername(String username){
        getSharedPreferences().edit().putString("username", username).apply();
    }

    /**
     * Builds a new object on each call; a JSONException is only logged, so the object may lack
     * keys.
     */
    public JSONObject getUserdata(){
        JSONObject obj = new JSONObject();
        SharedPreferences prefs = getSharedPreferences();
        try {
            obj.put("username", prefs.getString("username", getResourceString(R.string.user_name_default)));
            obj.put("photo", prefs.getString("photo", getResourceString(R.string.user_photo_default)));
        } catch (JSONException ex){
            Log.e("USERDATA", ex.getMessage(), ex);
        }
        return obj;
    }

    /**
     * Overwrites both keys even when values are already stored, then asks MainActivity's provider
     * to resend its token.
     */
    public void setProfileDataDefault(){
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().putString("username", getResourceString(R.string.user_name_default))
                    .putString("photo", getResourceString(R.string.user_photo_default)).apply();

        if (context instanceof MainActivity){
            final MainActivity main = (MainActivity)context;
            main.provider.resendToken();
        }
    }

    /**
     * Reads the profile contact's id, display name and photo URI; when the profile has no row, it
     * falls back to setProfileDataDefault instead.
     */
    @SuppressLint("Recycle")
    public void updateProfileData() {
        ContentResolver cr = context.getApplicationContext().getContentResolver();
        Cursor c = cr.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        if (c.getCount() > 0 && c.moveToFirst()) {
            Long profileId = 0L;
            String username = "";
            String photo = "";
            // Column read failures are only printed, leaving 0 or "" for whatever was not read;
            // the cursor is closed here and not touched afterwards.
            try {
                profileId = c.getLong(c.getColumnIndex(Contacts._ID));
                username = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
                photo = c.getString(c.getColumnIndex(Contacts.PHOTO_URI));
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                c.close();
            }
            Log.i(TAG, "CONTACT_ID: " + Long.toString(profileId));
            Log.i(TAG, "DISPLAY_NAME: " + username);

            if (TextUtils.isEmpty(photo) && profileId > 0){
                Uri photo_uri = ContentUris.withAppendedId(ContactsContract.Profile.CONTENT_URI, profileId);
                InputStream input = null;
                FileOutputStream output = null;
                final String imageName = Long.toString(profileId) + ".png";

                try {
                    input = cr.openInputStream(photo_uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // An undecodable stream is handled like an I/O failure, so photo becomes null
                    // and the stored photo stays as it was.
                    if (bitmap == null) throw new IOException("No image in " + photo_uri);

                    // Nulled after closing so the finally block does not close it again.
                    input.close(); input = null;

                    output = this.context.openFileOutput(imageName, Context.MODE_PRIVATE);
                    // PNG is lossless, so the quality value 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.flush(); output.close(); output = null;

                    File file = new File(this.context.getFilesDir(), imageName);
                    photo = Uri.fromFile(file).toString();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    photo = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    photo = null;
                } finally {
                    try {
                        if (input != null) input.close();
                        if (output != null) output.close();
                    } catch (IOException e) {}
                }
            }

            Log.i(TAG, "PHOTO_URI: " + photo);

            SharedPreferences prefs = getSharedPreferences();
            SharedPreferences.Editor edit = prefs.edit();
            boolean didEdit = false;

            // Defaulting to "" makes any first non-empty value count as a change.
            String oldName = prefs.getString("username", "");
            String oldPhoto = prefs.getString("photo", "");

            // Empty or null values never overwrite stored ones, and equal values are not
            // rewritten.
            if (!TextUtils.isEmpty(username) && !username.equals(oldName)){
                edit.putString("username", username); didEdit = true;
            }
            if (!TextUtils.isEmpty(photo) && !photo.equals(oldPhoto)) {
                edit.putString("photo", photo); didEdit = true;
            }
            // The token is resent only when at least one key changed.
            if (didEdit){
                edit.apply();

                if (context instanceof MainActivity){
                    final MainActivity main = (MainActivity)context;
                    main.provider.resendToken();
                }
            }
        } else { c.close(); setProfileDataDefault(); }
    }

    /**
     * Builds the dialog on the passed context rather than the provider's own, with the material
     * alert theme from Lollipop on.
     */
    public void showProfileDialog(Context context) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        else builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getResources().getString(R.string.start_title))
               .setMessage(context.getResources().getString(R.string.start_message));

        String username = getUsername();

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // An existing name is prefilled and selected so typing replaces it.
        if (username.length() > 0 ){
            input.setText(username);
            input.selectAll();
        }
        input.setPadding(70, input.getPaddingTop(), 70, input.getPaddingBottom());
        input.setGravity(Gravity.LEFT);

        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                // Stores the text as entered, including an empty string; Cancel leaves the name
                // unchanged.
                setUsername(name);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public boolean updateProfileData(String username, String imageName, String base64ImageData){
        Log.d(TAG, username); Log.d(TAG, imageName);
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("username", username);
        if (!imageName.isEmpty()){
            File imageFile = new File(this.context.getFilesDir(), imageName);
            if (!isInsideFilesDir(imageFile)) return false;
            // New data replaces an existing file; with null data an existing file is reused as it
            // is.
            if (imageFile.exists() && base64ImageData != null) imageFile.delete();
            if (!imageFile.exists()){
                FileOutputStream fos = null;
                if (base64ImageData != null) {
                    boolean success = false;
                    try {

                        fos = this.context.openFileOutput(imageName, Context.MODE_PRIVATE);
                        // Strips a data-URL prefix up to the first comma, e.g.
                        // "data:image/png;base64,XYZ" gives "XYZ"; with no comma indexOf is -1, so
                        // the whole string is decoded.
                        String pureBase64Encoded = base64ImageData.substring(base64ImageData.indexOf(",") + 1);

                        Log.d("BASE64", pureBase64Encoded);

                        byte[] decodedString = Base64.decode(pureBase64Encoded, Base64.DEFAULT);

                        fos.write(decodedString);
                        fos.flush();
                        fos.close();

                    } catch (Exception e ) {
                        try { if (fos != null) fos.close(); } catch (IOException closing) {}
                        // Returns false here without applying the editor, so the username is not
                        // saved either.
                        return success;
                    }
                }
            }

            final String image_url = Uri.fromFile(imageFile).toString();
            Log.d(TAG, image_url);
            editor.putString("photo", image_url);
        }
        editor.apply();
        if (context instanceof MainActivity){
            final MainActivity main = (MainActivity)context;
            main.provider.resendToken();
        }
        return true;
    }

    /**
     * Compares canonical paths against the files directory plus a trailing separator, so a name
     * like "../x" that resolves outside is rejected, and the separator keeps a sibling directory
     * whose path merely starts with the same text from matching; an IOException also yields false.
     */
    private boolean isInsideFilesDir(File file) {
        try {
            String base = this.context.getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
