/*
 * Runs one pass over a data source in three steps. start schedules work on the executor, and that
 * work hands a drain callback to the Transformer. The drain passes each item from the source to
 * the handler with the second argument 1.
 */
package app.di;

import model.Item;

import java.util.concurrent.Executor;

import app.callback.Transformer;
import data.DataSource;

public class ItemDispatcher {

    private final Executor executor;
    private final DataSource source;
    private final Handler2 handler;
    private final Transformer dispatcher;

    ItemDispatcher(Executor executor, DataSource source, Handler2 handler, Transformer dispatcher) {

        this.executor = executor;
        this.source =  source;
        this.handler = handler;
        this.dispatcher = dispatcher;
    }

    // Hands every item of the source to the handler.
    private Object drainItems() {
        for (Item item : source.getItems()) {
            handler.handle(item, 1);
        }
        return null;
    }

    private void dispatchDrain() {
        dispatcher.apply( () -> drainItems());
    }

    public void start() {
        executor.execute(() -> dispatchDrain());
    }
}
