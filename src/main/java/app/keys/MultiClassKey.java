/*
 * A key made of up to three Class values, with equality and hash code based on all three and the
 * third allowed to be null. setClasses lets one instance be refilled and reused, so an instance
 * must not be changed while it is stored in a hash-based collection.
 */
package app.keys;

public class MultiClassKey {
    public Class first;
    public Class second;
    public Class third;

    public MultiClassKey() {
    }

    public MultiClassKey(Class first, Class second, Class third) {
        setClasses(first, second, third);
    }

    public void setClasses(Class first, Class second, Class third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MultiClassKey that = (MultiClassKey) o;

        // first and second are dereferenced without a null check, so both must be set before
        // equals or hashCode is called; the third is compared with Glide's Util.bothNullOrEqual.
        if (!first.equals(that.first)) {
            return false;
        }
        if (!second.equals(that.second)) {
            return false;
        }
        return com.bumptech.glide.util.Util.bothNullOrEqual(third, that.third);

    }

    @Override
    public int hashCode() {
        int result = first.hashCode();
        result = 31 * result + second.hashCode();
        // A null third class contributes 0 to the hash, which matches equals treating two null
        // values as equal.
        result = 31 * result + (third != null ? third.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The string shows only first and second.
        return "MultiClassKey{" + "first=" + first + ", second=" + second + '}';
    }
}
