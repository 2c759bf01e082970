/*
 * Vector whose overridden index methods count positions from 1: each subtracts one and passes the
 * result on to Vector. So get(1) returns the first element, while get(0) becomes index -1 and
 * Vector throws an exception.
 */
package device;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

// Vector whose index-based methods take 1-based indices.
public class OneIndexedVector<T> extends Vector<T> {
    @Override
    public void add(int index, T object) {
        super.add(index-1, object);
    }

    @Override
    public boolean addAll(int index, Collection collection)  {
        return super.addAll(index-1, collection);
    }

    @Override
    public T get(int index) {
        return super.get(index -1);
    }

    @Override
    public int indexOf(Object object, int index) {
        return super.indexOf(object, index-1);
    }

    @Override
    public T remove(int index) {
        return super.remove(index-1);
    }

    @Override
    public void removeElementAt(int index) {
        super.removeElementAt(index -1);
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex)
    {
        // The end index stays exclusive after the shift: removeRange(1, 3) removes zero-based 0
        // and 1, which are the first two elements.
        super.removeRange(fromIndex-1, toIndex-1);
    }

    @Override
    public T set(int index, T object) {
        return super.set(index -1, object);
    }

    @Override
    public void setElementAt(T object, int index) {
        super.setElementAt(object, index -1);
    }


    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        // Built on a view that calls Vector's own unshifted methods, because a sub-list indexes
        // its backing list with zero-based offsets that the overrides here would shift a second
        // time. For example, subList(1, 3) holds the first two elements.
        return zeroBasedView().subList(fromIndex -1, toIndex -1);
    }

    private List<T> zeroBasedView() {
        return new AbstractList<T>() {
            @Override
            public T get(int i) { return OneIndexedVector.super.get(i); }
            @Override
            public int size() { return OneIndexedVector.this.size(); }
            @Override
            public T set(int i, T o) { return OneIndexedVector.super.set(i, o); }
            @Override
            public void add(int i, T o) { OneIndexedVector.super.add(i, o); }
            @Override
            public T remove(int i) { return OneIndexedVector.super.remove(i); }
        };
    }
}
