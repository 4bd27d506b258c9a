/*
 * Runs a SessionCore connection on a background executor while delivering its listener callbacks
 * on the main thread. The constructor wraps the caller's ConnectionListener in a forwarding
 * listener that posts each event through MainThread.post on a handler. It hands that wrapper, the
 * auth settings and the client context to the SessionCore it owns. start() only schedules
 * delegate.start() on BackgroundExecutor, so the caller returns at once and events arrive later as
 * posted runnables.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MainThreadClient implements Connection {
    private final Context context;
    Handler handler;
    final SessionCore delegate;
    private final ClientContext config;

    public MainThreadClient(Context context, ConnectionRequest connectionRequest, final ConnectionListener connectionListener, AuthConfig authConfig, ClientContext clientContext) {
        this.context = context;
        this.config = clientContext;
        // Binds the handler to the main looper. If none is returned, the no-argument Handler binds
        // to the constructing thread's looper, which requires that thread to have one.
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            this.handler = new Handler(mainLooper);
        } else {
            this.handler = new Handler();
        }
        // Forwards every listener callback to the main thread
        this.delegate = new SessionCore(this.context, connectionRequest, new ConnectionListener() {
            @Override
            public final void onStart() {
                MainThread.post(MainThreadClient.this.handler, new Runnable() {
                    @Override
                    public final void run() {
                        connectionListener.onStart();
                    }
                });
            }

            @Override
            public final void onHeaders(final WebResponseHeaders webResponseHeaders) {
                MainThread.post(MainThreadClient.this.handler, new Runnable() {
                    @Override
                    public final void run() {
                        connectionListener.onHeaders(webResponseHeaders);
                    }
                });
            }

            @Override
            public final void onData(final byte[] bArr, final int i) {
                MainThread.post(MainThreadClient.this.handler, new Runnable() {
                    @Override
                    public final void run() {
                        connectionListener.onData(bArr, i);
                    }
                });
            }

            @Override
            public final void onComplete() {
                MainThread.post(MainThreadClient.this.handler, new Runnable() {
                    @Override
                    public final void run() {
                        connectionListener.onComplete();
                    }
                });
            }

            @Override
            public final void onError() {
                MainThread.post(MainThreadClient.this.handler, new Runnable() {
                    @Override
                    public final void run() {
                        connectionListener.onError();
                    }
                });
            }
        }, authConfig, this.config);
    }

    @Override
    public final void start() {
        // Moves the session work off the calling thread; callbacks still reach the listener
        // through the handler.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                MainThreadClient.this.delegate.start();
            }
        });
    }
}
