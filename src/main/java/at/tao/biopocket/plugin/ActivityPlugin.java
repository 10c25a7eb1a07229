/*
 * Base for helpers attached to a PluggableActivity: each supplies a request code and an Intent,
 * and receives every activity result the host forwards to it.
 */
package at.tao.biopocket.plugin;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityPlugin {

    protected PluggableActivity main;

    protected Intent intent;

    public ActivityPlugin(PluggableActivity main) {
        this.main = main;
    }


    abstract public int getCode();

    abstract public Intent getIntent();

    public Context getContext(){
        return main;
    }
    public PluggableActivity getMainActivity(){
        return main;
    }

    abstract public void onActivityResult(int requestCode, int resultCode, Intent data);
}
