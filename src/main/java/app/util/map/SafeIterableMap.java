/*
 * Keeps key and value entries in a doubly linked list in insertion order and lets entries be
 * removed while iterators are live. Every iterator handed out is registered in a weak map. remove
 * first notifies each registered iterator with the node being removed so it can move its bounds,
 * and only then unlinks the node. Lookup walks the list, and IndexedMap replaces this by
 * overriding findEntry. Entries cannot change once added: putIfAbsent keeps the existing value and
 * setValue throws.
 */
package app.util.map;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>>
{
  Node<K, V> head;
  /**
   * Weak keys let iterators that callers drop be garbage-collected, after which they get no
   * removal callbacks; only the key set is read.
   */
  private WeakHashMap<EntryRemovalListener<K, V>, Boolean> iterators = new WeakHashMap();
  /**
   * Kept up to date by appendEntry and remove, so size needs no traversal.
   */
  private int count = 0;
  private Node<K, V> tail;

  public Iterator<Map.Entry<K, V>> descendingIterator()
  {
    // Passes tail first, because the base class treats its first argument as the next entry to
    // return and its second as the last, so the walk runs from tail to head.
    DescendingIterator localDescendingIterator = new DescendingIterator(this.tail, this.head);
    this.iterators.put(localDescendingIterator, Boolean.valueOf(false));
    return localDescendingIterator;
  }

  public Map.Entry<K, V> eldest()
  {
    return this.head;
  }

  /**
   * Scans from head and calls each stored key's equals with the argument; returns null if no key
   * matches or the map is empty.
   */
  protected Node<K, V> findEntry(K paramK) {
    Node localNode = this.head;
    while ((localNode != null) && (!localNode.key.equals(paramK))) {
      localNode = localNode.next;
    }

    return localNode;
  }

  public boolean equals(Object paramObject) {
    if (paramObject == this) {
      return true;
    }
    if (!(paramObject instanceof SafeIterableMap)) {
      return false;
    }
    SafeIterableMap localSafeIterableMap = (SafeIterableMap)paramObject;
    // Different sizes fail at once; after that, entries are compared in pairs in insertion order,
    // so the same pairs added in another order are unequal.
    if (this.count != localSafeIterableMap.count) {
      return false;
    }
    Iterator localIterator1 = iterator();
    Iterator localIterator2 = localSafeIterableMap.iterator();
    while ((localIterator1.hasNext()) && (localIterator2.hasNext())) {
      Map.Entry localEntry1 = (Map.Entry)localIterator1.next();
      Map.Entry localEntry2 = (Map.Entry)localIterator2.next();
      // Continues when both entries are null or when the first equals the second; any other case
      // means the maps differ.
      if (((localEntry1 != null) || (localEntry2 == null)) && ((localEntry1 == null) || (localEntry1.equals(localEntry2))))
      {
        continue;
      }
      return false;
    }

    return (!localIterator1.hasNext()) && (!localIterator2.hasNext());
  }

  public Iterator<Map.Entry<K, V>> iterator() {
    AscendingIterator localAscendingIterator = new AscendingIterator(this.head, this.tail);
    this.iterators.put(localAscendingIterator, Boolean.valueOf(false));
    return localAscendingIterator;
  }

  public IteratorWithAdditions iteratorWithAdditions() {
    IteratorWithAdditions localIteratorWithAdditions = new IteratorWithAdditions();
    this.iterators.put(localIteratorWithAdditions, Boolean.valueOf(false));
    return localIteratorWithAdditions;
  }

  public Map.Entry<K, V> newest() {
    return this.tail;
  }

  /**
   * Appends at the tail and increments count; on an empty map the node becomes both head and tail.
   * It does not check for an existing key, so callers look one up first.
   */
  protected Node<K, V> appendEntry(K paramK, V paramV) {
    Node localNode = new Node(paramK, paramV);
    this.count += 1;
    if (this.tail == null) {
      this.head = localNode;
      this.tail = localNode;
      return localNode;
    }
    this.tail.next = localNode;
    localNode.prev = this.tail;
    this.tail = localNode;
    return localNode;
  }

  public int hashCode() {
    int i = 0;
    // Sums the hashes of all entries; each entry hash is the key hash XOR the value hash, so the
    // result does not depend on order.
    for (Iterator localIterator = iterator(); localIterator.hasNext(); 
      i += ((Map.Entry)localIterator.next()).hashCode());
    return i;
  }

  /**
   * Returns the existing value and leaves the map unchanged when the key is present; otherwise
   * appends and returns null.
   */
  public V putIfAbsent(K paramK, V paramV)
  {
    Node<K, V> localNode = findEntry(paramK);
    if (localNode != null) {
      return localNode.value;
    }
    appendEntry(paramK, paramV);
    return null;
  }

  public V remove(K paramK) {
    Node localNode = findEntry(paramK);
    if (localNode == null) {
      return null;
    }
    this.count -= 1;
    // Let live iterators step over the entry before it is unlinked
    if (!this.iterators.isEmpty()) {
      Iterator localIterator = this.iterators.keySet().iterator();
      while (localIterator.hasNext()) {
        EntryRemovalListener localEntryRemovalListener = (EntryRemovalListener)localIterator.next();
        localEntryRemovalListener.onEntryRemoved(localNode);
      }
    }
    // Removing the head moves head to the successor; in the same way, removing the tail moves tail
    // back, so removing the only entry leaves both null.
    if (localNode.prev != null)
      localNode.prev.next = localNode.next;
    else {
      this.head = localNode.next;
    }
    if (localNode.next != null)
      localNode.next.prev = localNode.prev;
    else {
      this.tail = localNode.prev;
    }
    // After this the removed node no longer points into the list.
    localNode.next = null;
    localNode.prev = null;
    return (V)localNode.value;
  }

  public int size() {
    return this.count;
  }

  public String toString() {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("[");
    Iterator localIterator = iterator();
    while (localIterator.hasNext()) {
      localStringBuilder.append(((Map.Entry)localIterator.next()).toString());
      if (localIterator.hasNext()) {
        localStringBuilder.append(", ");
      }
    }
    localStringBuilder.append("]");
    return localStringBuilder.toString();
  }

  /**
   * remove calls this on every live iterator while the node is still linked, so the iterator can
   * step to the node's neighbours.
   */
  interface EntryRemovalListener<K, V> {
    void onEntryRemoved(SafeIterableMap.Node<K, V> paramNode);
  }

  /**
   * Walks from head to tail: retreat follows next to move the next-to-return entry forward, and
   * advance follows prev to pull the last bound back when that entry is removed.
   */
  static class AscendingIterator<K, V> extends SafeIterableMap.ListIteratorBase<K, V> {
    AscendingIterator(SafeIterableMap.Node<K, V> paramNode1, SafeIterableMap.Node<K, V> paramNode2) {
      super(paramNode1, paramNode2);
    }

    SafeIterableMap.Node<K, V> advance(SafeIterableMap.Node<K, V> paramNode)
    {
      return paramNode.prev;
    }

    SafeIterableMap.Node<K, V> retreat(SafeIterableMap.Node<K, V> paramNode)
    {
      return paramNode.next;
    }
  }

  private abstract static class ListIteratorBase<K, V>
    implements Iterator<Map.Entry<K, V>>, SafeIterableMap.EntryRemovalListener<K, V>
  {
    SafeIterableMap.Node<K, V> cursor;
    SafeIterableMap.Node<K, V> end;

    /**
     * end holds the next entry to return and cursor the last one to return; the arguments arrive
     * as (first, last) and are stored crosswise.
     */
    ListIteratorBase(SafeIterableMap.Node<K, V> paramNode1, SafeIterableMap.Node<K, V> paramNode2)
    {
      this.cursor = paramNode2;
      this.end = paramNode1;
    }

    abstract SafeIterableMap.Node<K, V> advance(SafeIterableMap.Node<K, V> paramNode);

    public boolean hasNext()
    {
      // An empty map starts with end null; end also becomes null once next has returned the cursor
      // entry.
      return this.end != null;
    }

    public void onEntryRemoved(SafeIterableMap.Node<K, V> paramNode) {
      // Removing the only remaining entry, which is both bounds, ends the iteration at once.
      if ((this.cursor == paramNode) && (paramNode == this.end)) {
        this.end = null;
        this.cursor = null;
      }
      // When the last bound is removed, it moves one step toward the start; for example, iterating
      // A, B, C upward and removing C makes B the last.
      if (this.cursor == paramNode) {
        this.cursor = advance(this.cursor);
      }
      // When the next-to-return entry is removed, it steps forward, or the iteration ends if it
      // was also the last bound.
      if (this.end == paramNode)
        this.end = ((this.end == this.cursor) || (this.cursor == null) ? null : retreat(this.end));
    }

    public Map.Entry<K, V> next() {
      Map.Entry localEntry = this.end;
      // Returns end, then steps it toward cursor; after the cursor entry is returned, end becomes
      // null, and calling next again returns null rather than throwing.
      this.end = ((this.end == this.cursor) || (this.cursor == null) ? null : retreat(this.end));
      return localEntry;
    }

    abstract SafeIterableMap.Node<K, V> retreat(SafeIterableMap.Node<K, V> paramNode);
  }

  private static class DescendingIterator<K, V> extends SafeIterableMap.ListIteratorBase<K, V>
  {
    /**
     * Mirror of AscendingIterator: retreat follows prev, so the walk runs from tail to head.
     */
    DescendingIterator(SafeIterableMap.Node<K, V> tail, SafeIterableMap.Node<K, V> head) {
      super(tail, head);
    }

    SafeIterableMap.Node<K, V> advance(SafeIterableMap.Node<K, V> paramNode)
    {
      return paramNode.next;
    }

    SafeIterableMap.Node<K, V> retreat(SafeIterableMap.Node<K, V> paramNode)
    {
      return paramNode.prev;
    }
  }

  /**
   * Unlike the other iterators it has no fixed last bound and reads next links as it goes, so it
   * also returns entries appended during iteration.
   */
  private class IteratorWithAdditions implements Iterator<Map.Entry<K, V>>, SafeIterableMap.EntryRemovalListener<K, V> {
    private Node<K, V> cursor;
    private boolean atStart = true;

    IteratorWithAdditions() {
    }

    /**
     * When its current entry is removed it steps back to the predecessor, so the next call to next
     * lands on the removed node's successor; if there is no predecessor it resets to the start,
     * and next begins again at head.
     */
    public void onEntryRemoved(Node<K, V> paramNode) {
      if (paramNode == this.cursor) {
        this.cursor = this.cursor.prev;
        this.atStart = (this.cursor == null);
      }
    }

    public boolean hasNext()
    {
      boolean bool = false;
      // Before the first next, this is true exactly when the map is not empty; after that, it is
      // true when the current entry has a successor.
      if (this.atStart)
      {
        if (SafeIterableMap.this.head != null) bool = true;
        return bool;
      }
      if (this.cursor == null) return false;
      if (this.cursor.next != null) bool = true;

      return bool;
    }

    public Map.Entry<K, V> next() {
      if (this.atStart) {
        this.atStart = false;
        this.cursor = SafeIterableMap.this.head;
      } else {
        this.cursor = (this.cursor != null ? this.cursor.next : null);
      }
      return this.cursor;
    }
  }

  /**
   * Key and value are final; next and prev are the list links, and only SafeIterableMap changes
   * them.
   */
  static class Node<K, V> implements Map.Entry<K, V> {
    final K key;
    Node<K, V> next;
    Node<K, V> prev;
    final V value;

    Node(K paramK, V paramV) {
      this.key = paramK;
      this.value = paramV;
    }

    public boolean equals(Object paramObject) {
      if (paramObject == this) {
        return true;
      }
      if (!(paramObject instanceof Node)) {
        return false;
      }
      Node localNode = (Node)paramObject;
      // Equal when keys and values are equal, whatever their position in the list.
      return (this.key.equals(localNode.key)) && (this.value.equals(localNode.value));
    }

    public K getKey()
    {
      return this.key;
    }

    public V getValue() {
      return this.value;
    }

    public int hashCode() {
      return this.key.hashCode() ^ this.value.hashCode();
    }

    public V setValue(V paramV) {
      // Always throws, so an entry keeps its value for as long as it exists.
      throw new UnsupportedOperationException("An entry modification is not supported");
    }

    public String toString()
    {
      return this.key + "=" + this.value;
    }
  }
}
