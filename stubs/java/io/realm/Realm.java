// Stand-in for the Realm database: one in-memory store per application (on a phone, per
// process), which keeps copies of what is written to it. Writes need a transaction; a cancelled
// one puts back what was stored when it began. Once each instance got is closed, using it fails
// until it is got again.
package io.realm;

import android.app.ActivityThread;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    private static Realm instance;
    private static Object owner;

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private boolean inTransaction;
    private int references;
    private Map<Class<?>, List<RealmObject>> tablesBefore;
    private Map<RealmObject, RealmObject> valuesBefore;

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * One instance is shared by every thread; Realm keeps an instance per thread and throws when
     * one is used on another thread.
     */
    public static synchronized Realm getDefaultInstance() {
        Object application = ActivityThread.currentApplication();
        if (instance == null || owner != application) {
            instance = new Realm();
            owner = application;
        }
        instance.references++;
        return instance;
    }

    public synchronized void close() {
        checkOpen();
        references--;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public synchronized void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        inTransaction = true;
        tablesBefore = new HashMap<>();
        valuesBefore = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            tablesBefore.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject object : table.getValue()) {
                valuesBefore.put(object, copyFromRealm(object));
            }
        }
    }

    public synchronized boolean isInTransaction() {
        return inTransaction;
    }

    /** Ends the transaction and puts back the objects and values stored when it began. */
    public synchronized void cancelTransaction() {
        checkInTransaction();
        tables.clear();
        tables.putAll(tablesBefore);
        for (Map.Entry<RealmObject, RealmObject> value : valuesBefore.entrySet()) {
            copyFields(value.getValue(), value.getKey());
            value.getKey().realm = this;
        }
        inTransaction = false;
    }

    public synchronized void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            // Commits even when execute throws, which keeps a half-done write; Realm cancels the
            // transaction on a throw and rethrows.
            commitTransaction();
        }
    }

    /** Stores a copy and returns it; fails when an object with the same primary key is stored. */
    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (stored(object) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKey(object));
        }
        return insert(object);
    }

    /** Overwrites the stored object with the same primary key, or stores a copy when none is. */
    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        // A class without @PrimaryKey is simply stored again here; Realm throws
        // IllegalArgumentException for copyToRealmOrUpdate on such a class.
        E existing = (E) stored(object);
        if (existing == null) {
            return insert(object);
        }
        copyFields(object, existing);
        return existing;
    }

    /** Returns a copy that no Realm manages. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        try {
            // Copies any object, managed or not, without checking that the Realm is open; Realm
            // rejects an unmanaged object with IllegalArgumentException.
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> all(Class<E> clazz) {
        return new ArrayList<>((List<E>) table(clazz));
    }

    synchronized void delete(RealmObject object) {
        checkInTransaction();
        table(object.getClass()).remove(object);
        object.realm = null;
    }

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private void checkOpen() {
        if (references == 0) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private <E extends RealmObject> E insert(E object) {
        E copy = copyFromRealm(object);
        copy.realm = this;
        table(object.getClass()).add(copy);
        return copy;
    }

    private RealmObject stored(RealmObject object) {
        Field key = primaryKeyField(object.getClass());
        if (key == null) {
            return null;
        }
        for (RealmObject candidate : table(object.getClass())) {
            if (Objects.equals(read(key, candidate), read(key, object))) {
                return candidate;
            }
        }
        return null;
    }

    private Object primaryKey(RealmObject object) {
        return read(primaryKeyField(object.getClass()), object);
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : from.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(to, field.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
