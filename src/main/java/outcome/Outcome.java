package outcome;

/**
 * Immutable result holder: a success flag with either a value or an error; nothing checks that the
 * two agree.
 */
public final class Outcome {
  public final boolean  success;
  public final Object   value;
  public final Throwable error;

  public Outcome(final boolean s, final Object v, final Throwable e) {
    success = s;
    value = v;
    error = e;
  }

  public final Object getValue() {
    return value;
  }

  public final boolean isSuccess() {
    return success;
  }
}
