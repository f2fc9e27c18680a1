/**
 * A growable list whose removed entries become null holes instead of shifting, so indices stay
 * stable and add() refills holes before growing. Callers iterate up to size and must skip nulls
 * returned by get().
 */
public final class ObjectList
{

    private Object[] items;
    public int size;

    public ObjectList()
    {
        items = new Object[1];
        items[0] = null;
        size = 0;
    }

    public final void add(Object item)
    {
        // Scans from the end for a free slot. size rises only when the slot is at or past it:
        // filling index 1 of three slots leaves size at 3.
        int i = items.length;
        while (--i >= 0)
        {
            if (items[i] == null)
            {
                items[i] = item;
                if (i >= size)
                    size++;
                return;
            }
        }
        if (size == items.length)
        {
            // Grows one slot at a time, so each append to a full array copies the whole array.
            Object[] temp = new Object[items.length + 1];
            System.arraycopy(items, 0, temp, 0, items.length);
            items = temp;
        }
        items[size] = item;
        size = size + 1;
    }

    public final Object get(int index)
    {
        return items[index];
    }

    public final void remove(int index)
    {
        items[index] = null;
    }

    public final void clear()
    {
        if (items == null) return;
        for (int i = 0; i < items.length; i++)
            items[i] = null;
        items = new Object[1];
        size = 0;
    }

}
