package app.callback;

/**
 * Transforms source value to a desired format defined by interface implementation
 */
public interface Transformer {
  public static interface Source {
    Object get();
  }

  /**
   * Converts the value supplied by the source into the implementation's format.
   */
  Object apply(Source value);
}
