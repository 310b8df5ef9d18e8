/*
 * Wraps an ArrayList of SongParcel built from an AlbumSearchResult and delegates every List
 * operation to it. The result constructor wraps each TrackDetails in order and copies seven paging
 * and filter values through the setters, and the no-argument constructor starts empty with those
 * values unset. get, remove(int) and setItem cast the stored element back to SongParcel. addAll
 * and addAll(int, Collection) pass their elements through unchecked, so only add and set enforce
 * the element type. getTotal is the only stored value that can be read back.
 */
package lyrics;

import com.valvotia.android.sdk.AlbumSearchResult;
import com.valvotia.android.sdk.TrackDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List of SongParcel items plus the paging and filter values copied from a AlbumSearchResult result. add and
 * set cast their argument, so other element types fail there with ClassCastException.
 */
public final class SongList
  implements List
{
  /**
   * Backing list for every List method, whichever constructor created it.
   */
  private final List items;
  private int total;
  private int page;
  private String sortKey;
  private String genre;
  private String language;
  private String keyword;
  private String query;

  /**
   * Starts empty, with total and page at 0 and every string value null until a setter runs.
   */
  public SongList() {
    this.items = new ArrayList();
  }


  /**
   * The cast runs before the insert, so a wrong type leaves the list unchanged; index must be in
   * 0..size() or ArrayList throws IndexOutOfBoundsException.
   */
  public void add(int index, Object object) {
    insertItem(index, (SongParcel)object);
  }


  /**
   * No cast here, unlike add: elements of any type are appended, and a later get on one that is
   * not a SongParcel throws ClassCastException.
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
    return addItem((SongParcel)object);
  }


  public boolean addAll(int index, Collection collection) {
    return this.items.addAll(index, collection);
  }


  public ListIterator listIterator(int index) {
    return this.items.listIterator(index);
  }


  /**
   * Removes the first equal element, where SongParcel equality compares the wrapped TrackDetails,
   * so a separate wrapper around an equal value matches.
   */
  public boolean remove(Object object) {
    return this.items.remove(object);
  }


  public Object[] toArray(Object[] array) {
    return this.items.toArray(array);
  }


  /**
   * The result must be non-null; an empty result gives an empty list, and its metadata is still
   * copied.
   */
  public SongList(AlbumSearchResult result) {
    this.items = new ArrayList(result.size());
    // Each element is read as a TrackDetails and wrapped in its own SongParcel, so the list keeps
    // the result's order and size.
    for (TrackDetails trackDetails : (Iterable<TrackDetails>)result) {
      this.items.add(new SongParcel(trackDetails));
    }

    // The field mapping differs from ArtistList. Here startDate is the keyword, endDate the query
    // and countryCode the language.
    setTotal(result.matchedCount);
    setPage(result.returnedCount);
    setSortKey(result.name);
    setGenre(result.date);
    setKeyword(result.startDate);
    setQuery(result.endDate);
    setLanguage(result.countryCode);
  }


  public void setPage(int page) {
    this.page = page;
  }


  public void setKeyword(String keyword) {
    this.keyword = keyword;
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


  public void insertItem(int index, SongParcel item) {
    this.items.add(index, item);
  }


  public boolean addItem(SongParcel item) {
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
  public SongParcel get(int index) {
    return (SongParcel)this.items.get(index);
  }


  /**
   * Returns what the result reported in offset (the matched count), unrelated to how many items this list currently holds.
   */
  public int getTotal() {
    return this.total;
  }


  public int lastIndexOf(Object object) {
    return this.items.lastIndexOf(object);
  }


  /**
   * For an int argument Java picks this overload over remove(Object); it returns the removed
   * element.
   */
  public SongParcel remove(int index) {
    return (SongParcel)this.items.remove(index);
  }


  /**
   * Returns the element that was at index before; set(int, Object) reaches here after its cast.
   */
  public SongParcel setItem(int index, SongParcel item) {
    return (SongParcel)this.items.set(index, item);
  }


  public boolean removeAll(Collection collection) {
    return this.items.removeAll(collection);
  }


  public boolean retainAll(Collection collection) {
    return this.items.retainAll(collection);
  }


  public void setLanguage(String language) {
    this.language = language;
  }


  public Object set(int index, Object object) {
    return setItem(index, (SongParcel)object);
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


  public void setGenre(String genre) {
    this.genre = genre;
  }


  public void setQuery(String query) {
    this.query = query;
  }


  /**
   * The value is stored as given and is not checked against the list's current size.
   */
  public void setTotal(int total) {
    this.total = total;
  }


  public void setSortKey(String sortKey) {
    this.sortKey = sortKey;
  }
}
