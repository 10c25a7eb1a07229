/*
 * Stand-in for the support library's AppCompatActivity (Google's repository only, not served
 * here): a plain android.app.Activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * No Theme.AppCompat check and no support action bar here, unlike the support library's activity.
 */
public class AppCompatActivity extends Activity {
}
