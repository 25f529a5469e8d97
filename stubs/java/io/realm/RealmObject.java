// Stand-in for Realm's RealmObject: the base of a stored class; an object that a Realm returns
// is managed by it and can be deleted from it.
package io.realm;

public abstract class RealmObject {

    transient Realm realm;

    /**
     * Skips Realm's write-transaction check.
     */
    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("This object is not managed by a Realm.");
        }
        realm.delete(this);
    }
}
