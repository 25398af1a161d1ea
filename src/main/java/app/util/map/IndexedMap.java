/*
 * Adds a HashMap index from key to list node on top of SafeIterableMap. Lookups, putIfAbsent and
 * remove then find an entry in constant time, while iteration keeps insertion order.
 */
package app.util.map;

import java.util.HashMap;
import java.util.Map;

public class IndexedMap<K, V> extends SafeIterableMap<K, V> {
  private HashMap<K, Node<K, V>> index = new HashMap<K, Node<K, V>>();

  public boolean contains(K key) {
    return this.index.containsKey(key);
  }

  protected Node<K, V> findEntry(K key) {
    return this.index.get(key);
  }

  public V putIfAbsent(K key, V value) {
    Node<K, V> entry = this.index.get(key);
    if (entry != null) {
      return entry.value;
    }
    // Nodes enter the index only here, so entries must be added through this method to stay
    // findable.
    this.index.put(key, appendEntry(key, value));
    return null;
  }

  public V remove(K key) {
    // super.remove finds the node through the overridden findEntry, so the key must still be in
    // the index at that point; the key is dropped after.
    V value = super.remove(key);
    this.index.remove(key);
    return value;
  }

  // Returns the entry inserted just before the one for the given key.
  public Map.Entry<K, V> getEntry(K key) {
    if (this.index.containsKey(key)) {
      return index.get(key).prev;
    }
    return null;
  }
}
