/**
 * Package-private mutable fields; unset ints start at 0, arrays and label null.
 */
public final class Options {

	boolean enabled;
	boolean visible;
	boolean locked;
	boolean dirty;
	int leftMargin;
	int rightMargin;
	int topMargin;
	int bottomMargin;
	int count;
	int limit;
	int offset;
	int size;
	int index;
	int total;
	int [] values;
	int [] weights;
	String label;
}
