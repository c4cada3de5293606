/*
 * Decides whether two collections hold the same elements, as judged by a comparator, regardless of
 * order, and logs details when they do not. Both are copied into lists and sorted with the
 * comparator. A size check then precedes a pairwise comparison.
 */
package pl.com.norveno.android.libs.commons.list;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ListComparator {
    
    public static <T>  boolean areEqualIgnoringOrder(Collection<T> collection1, Collection<T> collection2, Comparator<? super T> comparator) {
        
        // A null on either side, including both, yields false instead of an exception.
        if (collection1 == null || collection2 == null) {
            Log.e("ListComparator", "One of collections doesn't exist collection1="+(collection1 == null)+" ; collection2="+(collection2 == null));
            return false;
        }
        
        // Copies leave the callers' collections unordered and give Collections.sort the List it
        // needs.
        List<T> list1 = new ArrayList<T>(collection1);
        List<T> list2 = new ArrayList<T>(collection2);

        Collections.sort(list1, comparator);
        Collections.sort(list2, comparator);

        // Duplicates count: [a,a,b] and [a,b,b] pass this size check but differ at the second
        // sorted position.
        if (collection1.size() != collection2.size()) {
            Log.e("ListComparator", "Collections size mismatch collection1.size()="+collection1.size()+" ; collection2.size()="+collection2.size());
            if (collection1.size() > collection2.size()) {
                // removeAll matches by equals, not by the comparator, and drops every copy; for
                // [a,a] against [a] nothing is left to log.
                list1.removeAll(list2);
                for (T o : list1 ) {
                    Log.e("ListComparator", "Collection 2 does not contain: " + o.toString());
                }
            } else {
                list2.removeAll(list1);
                for (T o : list2 ) {
                    Log.e("ListComparator", "Collection 1 does not contain: " + o.toString());
                }
            }
            
            return false;
        }
            
        Iterator<T> list1_iter = list1.iterator();
        Iterator<T> list2_iter = list2.iterator();
        
        // Equal sizes guarantee that list2_iter has an element for each one in list1_iter.
        while (list1_iter.hasNext()) {
            T o1 = list1_iter.next();
            T o2 = list2_iter.next();
        
            if (comparator.compare(o1, o2) != 0) {
                Log.e("ListComparator", "items not equal " + o1.toString() + " =/= " + o2.toString());
                return false;
            }
        }

        return (true);
    }
    
}
