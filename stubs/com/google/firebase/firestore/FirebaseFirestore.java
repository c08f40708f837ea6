/*
 * Stand-in for Firebase Firestore (not served by Maven Central): an in-process document store that
 * starts empty. It holds only the members this app calls. Reads and writes answer with real
 * play-services Tasks completed on the main looper; snapshot listeners get the current state at
 * once and again after every write to their document or collection. terminate() drops the store,
 * so the next getInstance() starts empty, as after the real one.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    // Each listener with what it watches: "collection/id" for a document, "collection/" for all.
    private final Map<Runnable, String> listeners = new LinkedHashMap<>();

    private FirebaseFirestore() {}

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp.getInstance(); // throws, like the real one, when Firebase was not initialised
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public Task<Void> terminate() {
        synchronized (FirebaseFirestore.class) {
            if (instance == this) instance = null;
        }
        synchronized (this) {
            listeners.clear();
        }
        return complete(null);
    }

    <T> Task<T> complete(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        mainHandler.post(() -> source.setResult(value));
        return source.getTask();
    }

    synchronized Map<String, Object> read(String collection, String id) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        Map<String, Object> data = docs == null ? null : docs.get(id);
        return data == null ? null : new HashMap<>(data);
    }

    synchronized List<DocumentSnapshot> readAll(String collection) {
        List<DocumentSnapshot> result = new ArrayList<>();
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                result.add(new DocumentSnapshot(e.getKey(), new HashMap<>(e.getValue())));
            }
        }
        return result;
    }

    Task<Void> write(String collection, String id, Map<String, Object> data) {
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, ?> e : data.entrySet()) stored.put(e.getKey(), normalize(e.getValue()));
        List<Runnable> toNotify = new ArrayList<>();
        synchronized (this) {
            collections.computeIfAbsent(collection, k -> new TreeMap<>()).put(id, stored);
            for (Map.Entry<Runnable, String> e : listeners.entrySet()) {
                String watched = e.getValue();
                if (watched.equals(collection + "/") || watched.equals(collection + "/" + id)) {
                    toNotify.add(e.getKey());
                }
            }
        }
        for (Runnable listener : toNotify) listener.run();
        return complete(null);
    }

    ListenerRegistration listen(String watched, Runnable deliver) {
        synchronized (this) {
            listeners.put(deliver, watched);
        }
        deliver.run();
        return () -> {
            synchronized (this) {
                listeners.remove(deliver);
            }
        };
    }

    synchronized boolean isListening(Runnable deliver) {
        return listeners.containsKey(deliver);
    }

    // Stored as Firestore stores them: whole numbers as Long, other numbers as Double, and the
    // server timestamp resolved to the time of the write.
    private static Object normalize(Object value) {
        if (value == FieldValue.SERVER_TIMESTAMP) return Timestamp.now();
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        return value;
    }
}
