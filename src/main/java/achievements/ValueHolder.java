package achievements;

/**
 * Wraps one public int set at construction and read through getValue.
 */
public class ValueHolder {

	public int value;

	public ValueHolder(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
