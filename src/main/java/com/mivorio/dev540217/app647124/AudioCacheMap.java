package com.mivorio.dev540217.app647124;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by track URI. It travels to the saver and back from the loader
 * inside intents, and is saved as JSON. The listener is not carried along.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

    /** Stands for "no cache": AudioCacheService replaces it with a new map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Folder the downloaded files go to; AudioCacheService sets it in onCreate. */
    static String cacheFolder = "";

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /** The entry for the URI, made when there is none yet. */
    private CacheItem itemFor(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    @Override public boolean isCached(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null && item.cached;
    }

    @Override public CacheItem.CacheState getStatus(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override public String getFilePath(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item.path : "";
    }

    @Override public String getTempPath(String fileUri) {
        return getFilePath(fileUri) + ".tmp";
    }

    /** The file name is the name guessed from the URI, after the URI's hash so that tracks of the
     * same name from different places do not share a file. */
    @Override public String createPath(String fileUri) {
        String name = Integer.toHexString(fileUri.hashCode()) + "_" + URLUtil.guessFileName(fileUri, null, null);
        return new File(cacheFolder, name).getPath();
    }

    @Override public CacheItem getItem(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override public String getCacheFolder() {
        return cacheFolder;
    }

    @Override public void setListener(Listener callback) {
        listener = callback;
    }

    @Override public boolean contains(String fileUri) {
        return items.containsKey(fileUri);
    }

    @Override public void setProgress(String fileUri, int progress) {
        itemFor(fileUri).progress = progress;
    }

    @Override public void setProgressStatus(String fileUri, int progress, CacheItem.CacheState status) {
        setProgress(fileUri, progress);
        setStatus(fileUri, status);
    }

    /** The listener hears of a state only when it differs from the entry's former one. */
    @Override public void setStatus(String fileUri, CacheItem.CacheState status) {
        CacheItem item = itemFor(fileUri);
        if (item.state != status) {
            item.state = status;
            if (listener != null) listener.onStatusChanged(fileUri, status);
        }
    }

    @Override public void setCached(String fileUri, boolean cached) {
        itemFor(fileUri).cached = cached;
    }

    @Override public void setPath(String fileUri, String path) {
        itemFor(fileUri).path = path;
    }

    // Saved form: an array of {uri, path, cached, state, progress}.
    JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("path", item.path);
            object.put("cached", item.cached);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        return array;
    }

    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.itemFor(object.getString("uri"));
            item.path = object.getString("path");
            item.cached = object.getBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                CacheItem item = map.itemFor(in.readString());
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
