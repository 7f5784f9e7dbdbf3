/*
 * Builds an ItemDispatcher from four Providers. Each get() call asks every provider for a value
 * and casts the results, in order, to Executor, DataSource, Handler2 and Transformer. It then
 * passes them to the package-private ItemDispatcher constructor through newInstance. The static
 * create is shorthand for the constructor.
 */
package app.di;

import java.util.concurrent.Executor;

import app.callback.Transformer;
import factory.Supplier;
import data.DataSource;
import provider.Provider;

public final class DispatcherFactory implements Supplier {
  private final Provider executorProvider;

  private final Provider sourceProvider;

  private final Provider handlerProvider;

  private final Provider dispatcherProvider;

  public DispatcherFactory(Provider executorProvider, Provider sourceProvider,
      Provider handlerProvider, Provider dispatcherProvider) {
    this.executorProvider = executorProvider;
    this.sourceProvider = sourceProvider;
    this.handlerProvider = handlerProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  public static DispatcherFactory create(Provider executorProvider, Provider sourceProvider,
      Provider handlerProvider, Provider dispatcherProvider) {
    return new DispatcherFactory(executorProvider, sourceProvider, handlerProvider, dispatcherProvider);
  }

  public static ItemDispatcher newInstance(Executor executor, DataSource source, Handler2 handler,
      Transformer dispatcher) {
    return new ItemDispatcher(executor, source, handler, dispatcher);
  }

  @Override
  public ItemDispatcher get() {
    // A provider returning a value of the wrong type fails here with ClassCastException.
    return newInstance((Executor) executorProvider.get(), (DataSource) sourceProvider.get(), (Handler2) handlerProvider.get(), (Transformer) dispatcherProvider.get());
  }
}
