/*
 * Pairs an equality test with a matching hash. IDENTITY_COMPARER uses reference identity and
 * System.identityHashCode; DEFAULT_EQUALITY_COMPARER uses equals and hashCode, with 0 as the hash
 * of null.
 */
package ca.fentatec.trielib;

public interface EqualityComparer<T> {

    static final public EqualityComparer<Object> IDENTITY_COMPARER = new EqualityComparer<Object>() {

        public boolean areEqual(Object obj1, Object obj2) {
            if (obj1 == obj2) return true;
            return false;
        }

        public int getHashCode(Object obj) {
            return System.identityHashCode(obj);
        }
    };

    static final public EqualityComparer<Object> DEFAULT_EQUALITY_COMPARER = new EqualityComparer<Object>() {

        public boolean areEqual(Object obj1, Object obj2) {
            // Two nulls are equal, and a null first argument never matches a non-null one, so
            // equals is never called on null.
            if (obj1 == obj2 || (obj1 != null && obj1.equals(obj2))) {
                return true;
            }
            return false;
        }

        public int getHashCode(Object obj) {
            if (obj == null) return 0;
            return obj.hashCode();
        }
    };

    public boolean areEqual(T obj1, T obj2);

    public int getHashCode(T obj);
}
