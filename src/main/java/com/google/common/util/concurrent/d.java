package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Static utility methods pertaining to the {@link h} interface.
 *
 */
public final class d extends f {

  static {
    new b_2<h<Object>, Object>() {};
  }

  /**
   * Creates a future which immediately has the provided value.
   */
  public static <V> h<V> a(V value) {
    // A null value reuses one shared instance instead of allocating a new future each time.
    if (value == null) {
      // This cast is safe because null is assignable to V for all V
      @SuppressWarnings("unchecked")
      h<V> typedNull = (h<V>) g.b_2.e;
      return typedNull;
    }
    return new g.b_2<V>(value);
  }

  /**
   * Creates a future which immediately has the provided exception.
   */
  public static <V> h<V> a(
      Throwable throwable) {
    com.google.common.base.m.a(throwable);
    return new g.a_2<V>(throwable);
  }

  /**
   * Returns a new future whose result is derived by applying the given
   * function to the result of the given future.
   *
   * @param input The future to transform
   * @param function A function to transform the results of the provided future
   *     to the results of the returned future.
   * @return A future that holds result of the transformation.
   */
  public static <I, O> h<O> a(
      h<I> input,
      com.google.common.base.f<? super I, ? extends O> function) {
    // a_2.a registers the transforming future as a listener on input with MoreExecutors.a() and
    // returns it at once, before the input completes.
    return a_2.a(input, function);
  }

  /**
   * Returns the result of the input {@code Future}, which must have already completed.
   */
  public static <V> V a(Future<V> future) throws ExecutionException {
    com.google.common.base.m.b(future.isDone(), "Future was expected to be done: %s", future);
    return n.a(future);
  }
}
