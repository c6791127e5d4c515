package velrerix.utils;

/**
 * Interface for objects that can be ordered relative to one another.
 */
public interface Sortable
{
	/**
	 * smallerThan
	 * @param obj object to compare with
	 * @return true if this object sorts before obj
	 */	
	public boolean smallerThan(Sortable obj);
}
