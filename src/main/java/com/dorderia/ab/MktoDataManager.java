package com.dorderia.ab;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the SDK's events (JSON texts) until they are reported: saved one by one or in a batch,
 * read all at once, cleared by id once the report succeeded.
 */
public class MktoDataManager {

    private static MktoDataManager instance;

    private final Map<Long, String> events = new TreeMap<Long, String>();
    private long nextId = 1;

    private MktoDataManager() {
    }

    public static synchronized MktoDataManager getSharedInstance(Context context) {
        if (instance == null) {
            instance = new MktoDataManager();
        }
        return instance;
    }

    public synchronized void saveEvent(String event) {
        events.put(nextId++, event);
    }

    public synchronized void saveEvents(List<String> list) {
        for (String event : list) {
            saveEvent(event);
        }
    }

    /**
     * All stored events in the order saved; an event that is not valid JSON is left out of the
     * array but keeps its id, so it is cleared with the rest.
     */
    public synchronized MktoEventDecriptor getAllEvents() {
        MktoEventDecriptor descriptor = new MktoEventDecriptor();
        descriptor.ids = new long[events.size()];
        JSONArray array = new JSONArray();
        int i = 0;
        for (Map.Entry<Long, String> entry : events.entrySet()) {
            descriptor.ids[i++] = entry.getKey();
            try {
                array.put(new JSONObject(entry.getValue()));
            } catch (JSONException e) {
                // not an event object
            }
        }
        descriptor.events = array.toString();
        return descriptor;
    }

    public synchronized void clearEvents(long[] ids) {
        for (long id : ids) {
            events.remove(id);
        }
    }
}
