package com.ixvetro.utils;

/**
 *	Like Vector except uses array internally and runs much faster.
 *	Its limitations: because it uses arrays, the interface is not extensible.
 *	Also, it does not allow for negative indices.
 */
public class ArrayVector 
{
	/**
	 * Slots from count up to elements.length are spare capacity that addElement fills before any
	 * reallocation.
	 */
	protected Object[] elements;
	protected int count;

	protected final static int INITIAL_SIZE = 32;
	protected final static int GROWTH_FACTOR = 2;
	
	/**
	 *	Constructs a Vector with capacity of 32
	 */
	public ArrayVector()
	{
		this(INITIAL_SIZE);
	}
	
	/**
	 *	Constructs a Vector with capacity initialSize
	 */
	public ArrayVector(int initialSize)
	{
		// Rejecting zero keeps elements.length above zero, so the doubling in addElement always
		// makes the array larger.
		if (initialSize <= 0)
		{
			throw new IllegalArgumentException("Invalid value for initialSize: " + initialSize);
		}
		count = 0;
		elements = new Object[initialSize];
	}
	
	/**
	 *	Constructs a Vector using the given array to be the initial contents
	 * the Vector.  Other objects are not added before or after the elements
	 * of vals, so the size of the Vector will be exactly equal to the dimension
	 * of vals.
	 */
	public ArrayVector(Object[] vals)
	{
		// An empty input still gets INITIAL_SIZE slots. Otherwise capacity equals vals.length, so
		// the first append doubles it. vals is copied, so later changes to it are not seen here.
		if (vals.length == 0)
		{
			elements = new Object[INITIAL_SIZE];
		}
		else
		{
			elements = new Object[vals.length];
			System. arraycopy(vals, 0, elements, 0, vals.length);
		}
		count = vals.length;
	}
	
	/**
	 *	Appends o to the end of the Vector
	 */
	public void addElement(Object o)
	{
		if (count >= elements.length)
		{	// Have to allocate a larger array
			// Capacity doubles each time (32, 64, 128), so n appends cost amortized constant time
			// each.
			Object[] tmp = new Object[(elements.length != 0) ? (elements.length * GROWTH_FACTOR)
				: INITIAL_SIZE];
			System. arraycopy(elements, 0, tmp, 0, elements.length);
			elements = tmp;
		}
		elements[count++] = o;
	}
	
	/**
	 *	Adds o to the element of the Vector at index index.  All
	 *	other elements of the Vector are moved down an element.
	 */
	public void addElementAt(Object o, int index)
	{
		if (index == count)
		{
			addElement(o);
			return;
		}
		Object[] tmp = null;
		if (count >= elements.length)
		{	// Have to allocate a larger array
			tmp = new Object[(elements.length != 0) ? (elements.length * GROWTH_FACTOR) : INITIAL_SIZE];
			// Only the prefix before index is copied here; the next copy moves the suffix one slot
			// to the right.
			System. arraycopy(elements, 0, tmp, 0, index);
		}
		else
		{
			tmp = elements;
		}
		// Example: with count 3 and index 1, elements 1..2 move to 2..3. System.arraycopy copies
		// correctly even when source and destination are the same array.
		System. arraycopy(elements, index, tmp, index + 1, count - index);
		tmp[index] = o;
		elements = tmp;
		count++;
	}
	
	/**
	 *	Replaces the element at index with o
	 */
	public void setElementAt(Object o, int index)
	{
		if (index >= count)
		{
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		elements[index] = o;
	}
	
	/**
	 *	Returns the element at index
	 */
	public Object elementAt(int index)
	{
		if (index >= count)
		{
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		return elements[index];
	}
	
	/**
	 *	Converts the Vector back to an array with the same dimension of the Vector
	 */
	public Object[] getElements()
	{
		Object[] res = new Object[count];
		System. arraycopy(elements, 0, res, 0, count);
		return res;
	}
	
	/**
	 *	Returns the Vector into res.  res must be at least as big as the Vector
	 */
	public void getElements(Object[] res)
	{
		System. arraycopy(elements, 0, res, 0, count);
	}
	
	/**
	 *	Returns the current number of elements in the Vector.
	 */
	public int size()
	{
		return count;
	}
	
	/**
	 *	Removes all elements from the Vector and frees any objects
	 * held in the Vector.
	 */
	public void clear()
	{
		// Nulling the used slots drops the references so they can be collected; the capacity is
		// kept for reuse.
		for (int i = 0; i < count; i++)
			elements[i] = null;
		count = 0;
	}
}
