/*
 * Wraps an ArrayList of ResponseParcel built from an ArtistSearchResult and delegates every List
 * operation to it. The constructor wraps each TrackInfo in the result, in order, and copies seven
 * paging and filter values through the setters. get, remove(int) and setItem cast the stored
 * element back to ResponseParcel. addAll and addAll(int, Collection) pass their elements through
 * unchecked, so only add and set enforce the element type.
 */
package lyrics;

import com.valvotia.android.sdk.ArtistSearchResult;
import com.valvotia.android.sdk.TrackInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List of ResponseParcel items plus the paging and filter values copied from an ArtistSearchResult result. add
 * and set cast their argument, so other element types fail there with ClassCastException.
 */
public final class ArtistList
  implements List
{
  /**
   * Backing list for every List method, sized from the result so the constructor fills it without
   * growing.
   */
  private final List items;
  private int total;
  private int page;
  private String sortKey;
  private String genre;
  private String language;
  private String query;
  private String keyword;

  /**
   * The result must be non-null; an empty result gives an empty list, and its metadata is still
   * copied.
   */
  public ArtistList(ArtistSearchResult result) {
    this.items = new ArrayList(result.size());
    // Each element of the result is read as a TrackInfo and wrapped in its own ResponseParcel, so
    // the list keeps the result's order and size.
    for (TrackInfo artistInfo : (Iterable<TrackInfo>)result) {
      this.items.add(new ResponseParcel(artistInfo));
    }

    // The field mapping differs from SongList. Here startDate is the language, endDate the query
    // and lastUpdated the keyword. In SongList, startDate is the keyword and countryCode the
    // language.
    setTotal(result.matchedCount);
    setPage(result.returnedCount);
    setSortKey(result.name);
    setGenre(result.date);
    setLanguage(result.startDate);
    setQuery(result.endDate);
    setKeyword(result.lastUpdated);
  }


  /**
   * The cast runs before the insert, so a wrong type leaves the list unchanged; index must be in
   * 0..size() or ArrayList throws IndexOutOfBoundsException.
   */
  public void add(int index, Object object) {
    insertItem(index, (ResponseParcel)object);
  }


  /**
   * No cast here, unlike add: elements of any type are appended, and a later get on one that is
   * not a ResponseParcel throws ClassCastException.
   */
  public boolean addAll(Collection collection) {
    return this.items.addAll(collection);
  }


  public ListIterator listIterator() {
    return this.items.listIterator();
  }


  public Object[] toArray() {
    return this.items.toArray();
  }


  public boolean add(Object object) {
    return addItem((ResponseParcel)object);
  }


  /**
   * Also unchecked; inserts the collection's elements in order, starting at index.
   */
  public boolean addAll(int index, Collection collection) {
    return this.items.addAll(index, collection);
  }


  public ListIterator listIterator(int index) {
    return this.items.listIterator(index);
  }


  /**
   * Removes the first equal element, where ResponseParcel equality compares the wrapped TrackInfo,
   * so a different wrapper around an equal value matches.
   */
  public boolean remove(Object object) {
    return this.items.remove(object);
  }


  public Object[] toArray(Object[] array) {
    return this.items.toArray(array);
  }


  public void setLanguage(String language) {
    this.language = language;
  }


  public void clear() {
    this.items.clear();
  }


  public boolean contains(Object object) {
    return this.items.contains(object);
  }


  public boolean containsAll(Collection collection) {
    return this.items.containsAll(collection);
  }


  public void insertItem(int index, ResponseParcel item) {
    this.items.add(index, item);
  }


  public boolean addItem(ResponseParcel item) {
    return this.items.add(item);
  }


  public int indexOf(Object object) {
    return this.items.indexOf(object);
  }


  public boolean isEmpty() {
    return this.items.isEmpty();
  }


  public Iterator iterator() {
    return this.items.iterator();
  }


  /**
   * Throws ClassCastException for an element that entered unchecked through addAll or subList.
   */
  public ResponseParcel get(int index) {
    return (ResponseParcel)this.items.get(index);
  }


  /**
   * For an int argument Java picks this overload over remove(Object); it returns the removed
   * element.
   */
  public ResponseParcel remove(int index) {
    return (ResponseParcel)this.items.remove(index);
  }


  public int lastIndexOf(Object object) {
    return this.items.lastIndexOf(object);
  }


  /**
   * Returns the element that was at index before; set(int, Object) reaches here after its cast.
   */
  public ResponseParcel setItem(int index, ResponseParcel item) {
    return (ResponseParcel)this.items.set(index, item);
  }


  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }


  public boolean removeAll(Collection collection) {
    return this.items.removeAll(collection);
  }


  public boolean retainAll(Collection collection) {
    return this.items.retainAll(collection);
  }


  public void setGenre(String genre) {
    this.genre = genre;
  }


  public Object set(int index, Object object) {
    return setItem(index, (ResponseParcel)object);
  } public int size() {
    return this.items.size();
  }


  /**
   * The sublist is a view backed by items, so changes through it change this list and skip this
   * class's casts.
   */
  public List subList(int fromIndex, int toIndex) {
    return this.items.subList(fromIndex, toIndex);
  }


  public void setQuery(String query) {
    this.query = query;
  }


  public void setTotal(int total) {
    this.total = total;
  }


  public void setSortKey(String sortKey) {
    this.sortKey = sortKey;
  }


  public void setPage(int page) {
    this.page = page;
  }
}
