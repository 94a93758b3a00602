package com.fenratix.circleback.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenratix.circleback.bean.contact.CBContactBean;
import com.fenratix.circleback.data.CBDataMergeManager;
import com.fenratix.circleback.data.offlinehelper.CBCrudManager;
import com.fenratix.circleback.data.offlinehelper.OnNetworkActions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The legacy contact list's delete and merge calls, taking their ids in a JSON object ("idList"
 * to delete, "ids" to merge). They go through the current managers: CBCrudManager deletes on the
 * server and locally (queued while offline), CBDataMergeManager merges into the first id.
 */
public final class ContactApi {

    private ContactApi() {
    }

    /** Offline, the delete is queued and the listener hears at once, as online. */
    public static void deleteContacts(JSONObject params, final Response.Listener<JSONObject> listener,
                                      final Response.ErrorListener errorListener) {
        CBCrudManager.INSTANCE.deleteContact(ids(params.optJSONArray("idList")), new OnNetworkActions() {
            @Override
            public void online(CBContactBean contact) {
                listener.onResponse(null);
            }

            @Override
            public void offline() {
                listener.onResponse(null);
            }

            @Override
            public void onError(String error) {
                errorListener.onErrorResponse(new VolleyError(error));
            }
        });
    }

    public static void mergeContacts(JSONObject params, final Response.Listener<JSONObject> listener,
                                     final Response.ErrorListener errorListener) {
        CBDataMergeManager.getInstance().mergeContacts(ids(params.optJSONArray("ids")), new ArrayList<String>(),
                new CBDataMergeManager.MergeListener() {
                    @Override
                    public void onMergeCompleted(String contactId) {
                        listener.onResponse(null);
                    }

                    @Override
                    public void onMergeFailed() {
                        errorListener.onErrorResponse(new VolleyError("merge failed"));
                    }
                });
    }

    private static List<String> ids(JSONArray array) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }
}
