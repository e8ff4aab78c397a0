/*
 * Pairs a BasePanel with an integer index, and setters can replace either one; the class holds the
 * two values and adds no other behaviour.
 */
package lu.lorvavio.afelo;

public class IndexedItem {
    public static final int MODE_NONE = 0;
    public static final int MODE_ALL = 1;
    private BasePanel item;
    private int index;

    public IndexedItem(BasePanel item, int index) {
        this.item = item;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BasePanel getItem() {
        return item;
    }

    public void setItem(BasePanel item) {
        this.item = item;
    }
}
