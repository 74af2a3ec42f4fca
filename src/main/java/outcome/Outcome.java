/*
 * Immutable holder for an operation's result: a success flag, a value and an error. The error has
 * no getter and is read through its public field.
 */
package outcome;

public final class Outcome {
  public final boolean  success;
  public final Object   value;
  public final Throwable error;

  public Outcome(final boolean success, final Object value, final Throwable error) {
    this.success = success;
    this.value = value;
    this.error = error;
  }

  public final Object getValue() {
    return value;
  }

  public final boolean isSuccess() {
    return success;
  }
}
