package at.tao.biopocket.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Lets the page pick a file: setup keeps the page's callback and builds the picker's intent, and
 * the picked file goes back to that callback.
 */
public class FileChooser extends ActivityPlugin {

    /**
     * Results with any other request code are ignored; the tests check this by passing 1.
     */
    private static final int REQUEST_CODE = 1001;

    /**
     * setup fills only one of these two callbacks, and each is cleared once it has been answered,
     * so a callback receives one value.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> filePathCallback;

    public FileChooser(PluggableActivity main) {
        super(main);
    }

    public FileChooser setup(ValueCallback<Uri> uploadMsg, String acceptType) {
        uploadMessage = uploadMsg;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or empty accept type falls back to any type.
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        return this;
    }

    public FileChooser setup(WebView view, ValueCallback<Uri[]> filePath,
                             WebChromeClient.FileChooserParams fileChooserParams) {
        filePathCallback = filePath;
        intent = fileChooserParams.createIntent();
        return this;
    }

    @Override
    public int getCode() {
        return REQUEST_CODE;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    /**
     * Hands the picked file to the kept callback, null when the picker was cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // A cancelled pick or a result without data gives null. The kept callback is still called,
        // so the page is not left waiting.
        Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
        if (filePathCallback != null) {
            // On cancel the page gets null rather than an empty array.
            filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            filePathCallback = null;
        }
    }
}
