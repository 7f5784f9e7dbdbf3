/*
 * Builds a Receiver from nine Providers, in the same way as DispatcherFactory. get() calls each
 * provider and casts the results, in order, to Context, Account, DataSource, Handler2, Executor,
 * Transformer, Cache, Cache and Logger before calling newInstance.
 */
package app.di;

import android.content.Context;

import account.Account;
import factory.Supplier;
import data.DataSource;
import data.Logger;
import cache.Cache;
import app.callback.Transformer;
import provider.Provider;

import java.util.concurrent.Executor;

public final class ServiceFactory implements Supplier {
  private final Provider contextProvider;

  private final Provider dataProvider;

  private final Provider configProvider;

  private final Provider clockProvider;

  private final Provider executorProvider;

  private final Provider listenerProvider;

  private final Provider storeProvider;

  private final Provider cacheProvider;

  private final Provider logProvider;

  /**
   * The providers are only stored here; none of them is called until get().
   */
  public ServiceFactory(Provider contextProvider, Provider dataProvider,
      Provider configProvider, Provider clockProvider, Provider executorProvider,
      Provider listenerProvider, Provider storeProvider, Provider cacheProvider,
      Provider logProvider) {
    this.contextProvider = contextProvider;
    this.dataProvider = dataProvider;
    this.configProvider = configProvider;
    this.clockProvider = clockProvider;
    this.executorProvider = executorProvider;
    this.listenerProvider = listenerProvider;
    this.storeProvider = storeProvider;
    this.cacheProvider = cacheProvider;
    this.logProvider = logProvider;
  }

  public static ServiceFactory create(Provider contextProvider, Provider dataProvider,
      Provider configProvider, Provider clockProvider, Provider executorProvider,
      Provider listenerProvider, Provider storeProvider, Provider cacheProvider,
      Provider logProvider) {
    return new ServiceFactory(contextProvider, dataProvider, configProvider, clockProvider, executorProvider, listenerProvider, storeProvider, cacheProvider, logProvider);
  }

  /**
   * Builds the Receiver straight from ready values without any provider; the two Cache arguments
   * keep their order into the constructor.
   */
  public static Receiver newInstance(Context context, Account account,
      DataSource dataSource, Handler2 handler, Executor executor, Transformer transformer,
      Cache cache, Cache cache2, Logger logger) {
    return new Receiver(context, account, dataSource, handler, executor, transformer, cache, cache2, logger);
  }

  @Override
  public Receiver get() {
    // The casts follow argument position, not field names: dataProvider supplies the Account,
    // configProvider the DataSource, clockProvider the Handler2 and listenerProvider the
    // Transformer. storeProvider supplies the first Cache and cacheProvider the second.
    return newInstance((Context) contextProvider.get(), (Account) dataProvider.get(), (DataSource) configProvider.get(), (Handler2) clockProvider.get(), (Executor) executorProvider.get(), (Transformer) listenerProvider.get(), (Cache) storeProvider.get(), (Cache) cacheProvider.get(), (Logger) logProvider.get());
  }
}
