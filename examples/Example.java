/*
 * Builds an IntTrieMap, a TrieHashMap and a LinkedTrieHashSet, fills each with a few values, and
 * prints what their lookups and views return. It is run against the compiled classes, as the
 * command in the class comment shows, and it asserts nothing.
 */
import ca.fentatec.trielib.IntTrieMap;
import ca.fentatec.trielib.LinkedTrieHashSet;
import ca.fentatec.trielib.TrieHashMap;

import java.util.Map;

/**
 * Uses the library as a caller would and prints what it got.
 * Run: mvn -B -q compile && java -cp target/classes examples/Example.java
 */
public class Example {

    public static void main(String[] args) {
        IntTrieMap<String> trie = new IntTrieMap<String>();
        trie.put(-20, "minus twenty");
        trie.put(3, "three");
        trie.put(40, "forty");
        System.out.print("IntTrieMap keys in order:");
        // Entries come back in signed key order, so -20 prints before 3 and 40.
        for (IntTrieMap.Entry<String> entry : trie.entrySet()) {
            System.out.print(" " + entry.getKey());
        }
        System.out.println();
        // The floor is the largest key at or below 10, which is 3, so this prints "three"; the
        // ceiling below is 40, so that prints "forty".
        System.out.println("floor of 10: " + trie.getLessThanOrEqualTo(10).getValue());
        System.out.println("ceiling of 10: " + trie.getGreaterThanOrEqualTo(10).getValue());
        // No key lies at or below -21, so there is no entry here; the result is printed whole
        // because calling getValue on it would fail.
        System.out.println("floor of -21: " + trie.getLessThanOrEqualTo(-21));

        Map<String, Integer> ages = new TrieHashMap<String, Integer>();
        ages.put("ann", 31);
        ages.put("bob", 45);
        System.out.println("TrieHashMap get(\"bob\"): " + ages.get("bob"));
        // remove returns the old value 31, and the map printed afterwards holds only bob.
        System.out.println("TrieHashMap remove(\"ann\"): " + ages.remove("ann") + ", now " + ages);

        LinkedTrieHashSet<String> words = new LinkedTrieHashSet<String>();
        words.add("pear");
        words.add("apple");
        words.add("fig");
        System.out.println("LinkedTrieHashSet in insertion order: " + words);
        // The same three words come back in hash order rather than in the insertion order pear,
        // apple, fig.
        System.out.println("the same set in hash order: " + words.hashOrderedView());
    }
}
