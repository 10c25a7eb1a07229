/*
 * Keeps invitation IDs as a string set in a private preferences file. Each change reads a copy of
 * the set, edits it and writes the whole set back with apply.
 */
package at.tao.biopocket.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import at.tao.biopocket.R;

import java.util.HashSet;
import java.util.Set;

public class Invites {

    private static final String sTAG   = "LOCAL_INVITE";
    private static final String INVITE_IDS = "INVITE_IDS";

    private static SharedPreferences getSharedPreferences(final Context context){
        return context.getSharedPreferences(context.getResources().getString(R.string.preference_invite_token), Context.MODE_PRIVATE);
    }

    public static Set<String> getInvites(final Context context){
        // copy: the set held by SharedPreferences must not be changed in place
        return new HashSet<String>(getSharedPreferences(context).getStringSet(INVITE_IDS, new HashSet<String>()));
    }

    public static void addInvite(final String id, final Context context){
        final Set<String> invitationIDs = getInvites(context);
        // A duplicate id leaves the set unchanged, but the set is still written back.
        if (!invitationIDs.contains(id)){
            invitationIDs.add(id);
            Log.d(sTAG, "Invitation Added: " + id);
        }
        getSharedPreferences(context).edit().putStringSet(INVITE_IDS, invitationIDs).apply();
    }

    public static void clearInvite(final String id, final Context context){
        final Set<String> invitationIDs = getInvites(context);
        // Clearing an unknown id changes nothing apart from the rewrite.
        if (invitationIDs.contains(id)){
            invitationIDs.remove(id);
            Log.d(sTAG, "Invitation Cleared: " + id);
        }
        // Removing the key when the last id goes leaves getInvites returning an empty set, just as
        // before any invite was added.
        if (invitationIDs.isEmpty())
            getSharedPreferences(context).edit().remove(INVITE_IDS).apply();
        else
            getSharedPreferences(context).edit().putStringSet(INVITE_IDS, invitationIDs).apply();
    }
}
