/*
 * Activity base that keeps plugins in a map keyed by their simple class name and fills it through
 * setPlugins during onCreate. Every onActivityResult goes to every plugin, so each plugin must
 * check the request code itself.
 */
package at.tao.biopocket.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class PluggableActivity extends AppCompatActivity {

    protected Map<String, ActivityPlugin> plugins = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPlugins();
    }

    /**
     * A second plugin of the same class replaces the first, since both share one key. Returns this
     * so calls can be chained inside setPlugins.
     */
    protected PluggableActivity addPlugin(ActivityPlugin plugin){
        String name = plugin.getClass().getSimpleName();
        Log.d("PLUGIN", name + " ADDED!");
        this.plugins.put(name, plugin);
        return this;
    }

    public ActivityPlugin getPlugin(String name){
        return this.plugins.get(name);
    }

    public Map<String, ActivityPlugin> getPlugins() {
        return plugins;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Map.Entry<String, ActivityPlugin> entry : plugins.entrySet()) {
            ActivityPlugin plugin = entry.getValue();
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    abstract protected void setPlugins();
}
