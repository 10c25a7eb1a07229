/*
 * Holds one game as an id, type, image and a JSON payload, and stores it as a JSON file named
 * game_ plus the id in the app's private files. The JSON constructor and toJSON use the same four
 * keys (id, type, image, game), so an object written by saveLocal can be read back by getLocal and
 * rebuilt unchanged.
 */
package at.tao.biopocket.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BiopocketGame {
    private int id;
    private String type;
    private String image;
    private JSONObject data;

    /**
     * Throws JSONException if any of the four keys is missing or has the wrong type, so a partial
     * object never yields a game.
     */
    public BiopocketGame(JSONObject obj) throws JSONException {
        this(obj.getInt("id"), obj.getString("type"), obj.getString("image"), obj.getJSONObject("game"));
    }

    public BiopocketGame(int id, String type, String image, JSONObject data) {
        this.id = id;
        this.type = type;
        this.image = image;
        this.data = data;
    }

    /**
     * Throws FileNotFoundException before opening when no file exists for the id; for example, id
     * 7 looks for game_7 in the files directory.
     */
    public static BiopocketGame getLocal(Context context, int id) throws IOException, JSONException{
        String filename = "game_" + Integer.toString(id);
        File file = new File(context.getFilesDir(), filename);
        if(!file.exists()){
            throw new FileNotFoundException();
        }

        FileInputStream fis = context.openFileInput(filename);
        // The buffer is sized by available() and filled by one read call, then decoded as UTF-8
        // and parsed.
        int size = fis.available();
        byte[] buffer = new byte[size];
        fis.read(buffer);
        fis.close();
        String json = new String(buffer, "UTF-8");
        Log.d("GAMEREAD", json);
        JSONObject obj = new JSONObject(json);

        return new BiopocketGame(obj);
    }

    /**
     * Returns true only when write, flush and close all succeed; IO or JSON errors are printed and
     * give false. An existing file for the same id is overwritten.
     */
    public boolean saveLocal(Context context){
        boolean saved = false;
        String filename = "game_" + Integer.toString(id);
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(toJSON().toString().getBytes());
            fos.flush();
            fos.close();
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream if the try block failed before its own close; on success the
            // stream is already closed, and any IOException from this close is swallowed.
            try { if (fos != null) fos.close(); } catch (IOException e) {}
        }
        return saved;
    }

    /**
     * Returns false when no file exists for this id, otherwise the result of File.delete.
     */
    public boolean deleteLocal(Context context){
        String filename = "game_" + Integer.toString(id);
        File file = new File(context.getFilesDir(), filename);
        if(file.exists()) {
            return file.delete();
        }

        return false;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("type", type);
        obj.put("image", image);
        obj.put("game", data);
        return obj;
    }


}
