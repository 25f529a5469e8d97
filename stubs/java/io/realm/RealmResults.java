// Stand-in for Realm's RealmResults: the objects that a query found, as they were when it ran.
package io.realm;

import java.util.ArrayList;

/**
 * Never updates, unlike Realm's live results.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
}
