/*
 * Builds WorkRunner instances for dependency injection from four providers of its dependencies.
 * get() asks each provider for a fresh value on every call and so builds a new runner each time.
 * create wraps the providers, and newInstance builds a runner from values already in hand.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ProviderFactory implements InstanceFactory<WorkRunner> {
  public final InstanceProvider<Executor> executorProvider;

  public final InstanceProvider<WorkConfig> configProvider;

  public final InstanceProvider<WorkStore> storeProvider;

  public final InstanceProvider<WorkClock> clockProvider;

  public ProviderFactory(InstanceProvider<Executor> executorProvider, InstanceProvider<WorkConfig> configProvider,
      InstanceProvider<WorkStore> storeProvider, InstanceProvider<WorkClock> clockProvider) {
    this.executorProvider = executorProvider;
    this.configProvider = configProvider;
    this.storeProvider = storeProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public WorkRunner get() {
    // The arguments are evaluated in order, so the executor provider is asked first and the clock
    // last.
    return newInstance(executorProvider.get(), configProvider.get(), storeProvider.get(), clockProvider.get());
  }

  public static ProviderFactory create(InstanceProvider<Executor> executorProvider,
      InstanceProvider<WorkConfig> configProvider, InstanceProvider<WorkStore> storeProvider, InstanceProvider<WorkClock> clockProvider) {
    return new ProviderFactory(executorProvider, configProvider, storeProvider, clockProvider);
  }

  /**
   * Takes resolved values, so callers can build a runner without any providers.
   */
  public static WorkRunner newInstance(Executor executor, WorkConfig config,
      WorkStore storage, WorkClock clock) {
    return new WorkRunner(executor, config, storage, clock);
  }
}
