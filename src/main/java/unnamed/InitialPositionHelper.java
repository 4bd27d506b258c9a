/*
 * Chooses the position at which to open a book by asking an ordered chain of resolvers, then
 * checking the answer against the book map. The chain is, in order: the stored last position, the
 * synced MRPR position (skipped for samples), the metadata SRL, and the start of the first piece
 * whose page range begins at page 1. tryResolvers calls them one at a time and moves on only when
 * a resolver reports null, so the first non-null answer wins. That answer is then checked against
 * the manifest's pieces. If nothing resolves, or the check's load reports an error, the start of
 * the manifest's position range is used, and position 1 if even that load fails. A boolean travels
 * along the chain and turns true once an authoritative resolver has been tried.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper utilities for determining initial open position for new book open.
 * In general we would attempt to render at:
 * 1. last known position
 * 2. WS latest position
 * 3. metadata SRL
 * 4. first book piece with page 1 in range
 * 5. Fallback to position 1
 */
public final class InitialPositionHelper {
    private static final String TAG = "InitialPositionHelper";

    /**
     * The receiver gets the position, the authoritative flag as primary, and the name of the
     * resolver that produced it, or FALLBACK_FIRST_BOOK_POSITION.
     */
    public interface PositionResultCallback {
        /**
         * Called with the resolved position.
         */
        void onPositionReady(int position, boolean primary, String source);
    }
    interface IntegerCallback {
        void onResolved(Integer it);
    }
    /**
     * resolve must call its callback exactly once, with null meaning "no answer". tryResolvers
     * advances only from inside that callback, so a resolver that never calls it stalls the whole
     * chain.
     */
    interface PositionResolver {
        String getName();
        void resolve(IntegerCallback on_resolve);
        boolean isAuthoritative();
    }

    /***
     * Perform logic to resolve book open position.
     */
    public static void resolveInitialPosition(
            final Context context,
            final BookMapLoader service,
            final LibraryDatabase repository,
            final BookTarget request,
            final PositionResultCallback callback) {

        // List order is the priority order.
        final List<PositionResolver> resolvers = new ArrayList<>();
        resolvers.add(new LastPositionResolver(repository, request));
        // Samples skip the synced-position resolver.
        if (!request.sample) {
            resolvers.add(new WhispersyncResolver(context, service, request));
        }
        resolvers.add(new BookMetadataSrlResolver(service));
        resolvers.add(new FirstBookPositionResolver(service));
        InitialPositionHelper.tryResolvers(resolvers, 0, false, new PositionCallback() {
            @Override
            public void onPositionResolved(final Integer result, final boolean is_authoritative,
                                           final String result_source) {
                // Null here means every resolver reported null.
                if (result == null) {
                    InitialPositionHelper.fallbackToFirstPosition(service, is_authoritative, callback);
                    return;
                }

                // trust but verify
                service.loadStreamedWithError("APP_VALIDATE_POSITION", new BookMapLoader.MapFilter() {
                    @Override
                    public boolean accept(final BookContent content) {
                        if (content.manifest != null && !CollectionUtils.isEmpty(content.manifest.pieces)) {
                            for (final Piece piece : content.manifest.pieces) {
                                // Range bounds are inclusive: a piece covering 100 to 250 accepts
                                // 100 and 250 but not 251.
                                if (piece.positionRange[0] <= result &&
                                        result <= piece.positionRange[1]) {
                                    Log.d(TAG, "Position validation: OK");
                                    return true;
                                }
                            }
                        }
                        Log.d(TAG, "Position validation: Unknown");
                        return false;
                    }
                }, new BookMapLoader.LoadCallback() {
                    @Override
                    public void onLoaded(final BookContent content, final int for_version) {
                        // The resolved value is reported together with the flag and the resolver
                        // name that came from tryResolvers.
                        callback.onPositionReady(result, is_authoritative, result_source);
                    }
                }, new BookMapLoader.ErrorCallback() {
                    @Override
                    public void onError(final Exception exception) {
                        // The position was not valid; fall back to the first position.
                        Log.w(TAG, "Position " + result +
                                " is not a valid position in this book. Will fallback to the first" +
                                " position in the book.");
                        // The authoritative flag from the chain is kept even though the resolved
                        // position is dropped.
                        InitialPositionHelper.fallbackToFirstPosition(service, is_authoritative, callback);
                    }
                });
            }
        });
    }

    /**
     * Waits for a manifest that has a position range and reports its lower bound. If the load
     * reports an error, it reports position 1. Both paths use the same source name.
     */
    static void fallbackToFirstPosition(final BookMapLoader service, final boolean is_valid,
                                        final PositionResultCallback callback) {
        service.loadStreamedWithError("APP_FALLBACK_TO_FIRST_POS", new BookMapLoader.MapFilter() {
            @Override
            public boolean accept(final BookContent content) {
                return content.manifest != null &&
                        content.manifest.positionRange != null;
            }
        }, new BookMapLoader.LoadCallback() {
            @Override
            public void onLoaded(final BookContent content, final int for_version) {
                // Lower bound of the whole book's position range.
                final int position = content.manifest.positionRange[0];
                Log.d(TAG, "Falling back to the first book position: " + position);
                callback.onPositionReady(position, is_valid, "FALLBACK_FIRST_BOOK_POSITION");
            }
        }, new BookMapLoader.ErrorCallback() {
            @Override
            public void onError(final Exception exception) {
                Log.w(TAG, "Everything failed. Could not determine the starting position. " +
                        "This should be very rare. Falling back to position 1.");
                callback.onPositionReady(1, is_valid, "FALLBACK_FIRST_BOOK_POSITION");
            }
        });
    }

    static void tryResolvers(final List<PositionResolver> resolvers, final int index,
                             final boolean is_valid, final PositionCallback callback) {
        // Past the last resolver: report null, keeping the accumulated flag.
        if (index >= resolvers.size()) {
            callback.onPositionResolved(null, is_valid, null);
        } else {
            // Used only to log how long each resolver took.
            final long resolver_start_millis = System.currentTimeMillis();
            final PositionResolver resolver = resolvers.get(index);
            resolver.resolve(new IntegerCallback() {
                @Override
                public void onResolved(final Integer result) {
                    final long duration_totalMillis = System.currentTimeMillis() - resolver_start_millis;
                    if (result != null) {
                        Log.d(TAG, "Initial position resolved to " + result + " by " +
                                resolver.getName() + " (" + duration_totalMillis + " ms)");
                        // The flag is true if this resolver, or any earlier one that returned
                        // null, is authoritative.
                        callback.onPositionResolved(result, is_valid || resolver.isAuthoritative(), resolver.getName());
                    } else {
                        Log.d(TAG, "Initial position not resolved by " + resolver.getName()+
                                " (" + duration_totalMillis + " ms)");
                        // Recursion happens through the callback, so the next resolver starts only
                        // after this one has answered.
                        InitialPositionHelper.tryResolvers(resolvers, index + 1, is_valid || resolver.isAuthoritative(),
                                callback);
                    }
                }
            });
        }
    }

    /**
     * Reports the start of the first piece, in manifest order, whose page range begins at page 1.
     * It is never authoritative.
     */
    static final class FirstBookPositionResolver implements PositionResolver {
        private BookMapLoader service;

        FirstBookPositionResolver(final BookMapLoader service) {
            this.service = service;
        }

        @Override
        public String getName() {
            return "FIRST_BOOK_POSITION";
        }

        @Override
        public void resolve(final IntegerCallback on_resolve) {
            this.service.loadStreamedWithError("APP_GET_FIRST_POS", new BookMapLoader.MapFilter() {
                @Override
                public boolean accept(final BookContent input) {
                    // The load callback below repeats this same scan to pick the piece.
                    if (input.manifest != null && !CollectionUtils.isEmpty(input.manifest.pieces)) {
                        for (final Piece piece : input.manifest.pieces) {
                            if (piece.pageRange[0] == 1) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }, new BookMapLoader.LoadCallback() {
                @Override
                public void onLoaded(final BookContent content, final int for_version) {
                    Piece first = null;
                    if (content.manifest != null && !CollectionUtils.isEmpty(content.manifest.pieces)) {
                        for (final Piece piece : content.manifest.pieces) {
                            if (piece.pageRange[0] == 1) {
                                first = piece;
                                break;
                            }
                        }
                    }
                    // Reached only if the loaded content has no piece starting at page 1. Here an
                    // exception is thrown from the load callback instead of null being reported.
                    if (first == null) {
                        throw new IllegalStateException();
                    }
                    final int pos1 = first.positionRange[0];
                    on_resolve.onResolved(pos1);
                }
            }, new BookMapLoader.ErrorCallback() {
                @Override
                public void onError(final Exception exception) {
                    Log.w(TAG, "There is no piece with page 1 in this book.", exception);
                    on_resolve.onResolved(null);
                }
            });
        }

        @Override
        public boolean isAuthoritative() {
            return false;
        }
    }

    /**
     * Waits until metadata is marked available, then reports its SRL. A null SRL simply passes
     * control to the next resolver.
     */
    static final class BookMetadataSrlResolver implements PositionResolver {
        private BookMapLoader service;

        BookMetadataSrlResolver(final BookMapLoader service) {
            this.service = service;
        }

        @Override
        public String getName() {
            return "BOOK_METADATA_SRL";
        }

        @Override
        public void resolve(final IntegerCallback on_resolve) {
            this.service.loadStreamedWithError("APP_GET_SRL", new BookMapLoader.MapFilter() {
                @Override
                public boolean accept(final BookContent result) {
                    // available marks that metadata has arrived, even when srl itself is null.
                    return result.available;
                }
            }, new BookMapLoader.LoadCallback() {
                @Override
                public void onLoaded(final BookContent content, final int for_version) {
                    if (content.srl == null) {
                        Log.w(TAG, "SRL not present in book metadata.");
                    }
                    on_resolve.onResolved(content.srl);
                }
            }, new BookMapLoader.ErrorCallback() {
                @Override
                public void onError(final Exception result) {
                    Log.w(TAG, "Missing renderer metadata. SRL not found.", result);
                    on_resolve.onResolved(null);
                }
            });
        }

        @Override
        public boolean isAuthoritative() {
            return false;
        }
    }

    /**
     * The only authoritative resolver. Anonymous users get null at once, without any load.
     */
    static final class WhispersyncResolver implements PositionResolver {
        private Context context;
        private BookMapLoader service;
        private BookTarget request;

        WhispersyncResolver(final Context context, final BookMapLoader service, final BookTarget request) {
            this.context = context;
            this.service = service;
            this.request = request;
        }

        @Override
        public String getName() {
            return "WHISPERSYNC";
        }

        @Override
        public void resolve(final IntegerCallback on_resolve) {
            if (MapAccountHelper.isAnonymousUser(context)) {
                on_resolve.onResolved(null);
                return;
            }
            this.service.loadStreamedWithError("APP_GET_MRPR", new BookMapLoader.MapFilter() {
                @Override
                public boolean accept(final BookContent result) {
                    return result.mrprTimestamp != null;
                }
            }, new BookMapLoader.LoadCallback() {
                @Override
                public void onLoaded(final BookContent content, final int for_version) {
                    // 15 * 60 * 1000 is 900000 ms. A timestamp 10 minutes old (600000 ms) is used;
                    // one 20 minutes old (1200000 ms) is ignored. Any timestamp later than now
                    // also passes the check.
                    if (System.currentTimeMillis() - content.mrprTimestamp < 15 * 60 * 1000) {
                        // Use position if no older than 15 min
                        on_resolve.onResolved(content.mrprPosition);
                    } else {
                        // Ignore position if too old
                        on_resolve.onResolved(null);
                    }
                }
            }, new BookMapLoader.ErrorCallback() {
                @Override
                public void onError(final Exception result) {
                    Log.w(TAG, "Unable to retrieve MRPR for first time book open", result);
                    on_resolve.onResolved(null);
                }
            });
        }

        @Override
        public boolean isAuthoritative() {
            return true;
        }
    }

    static final class LastPositionResolver implements PositionResolver {
        private BookTarget request;
        private LibraryDatabase repository;

        LastPositionResolver(final LibraryDatabase repository, final BookTarget request) {
            this.request = request;
            this.repository = repository;
        }

        @Override
        public String getName() {
            return "LOCAL_LAST_POSITION";
        }

        @Override
        public void resolve(final IntegerCallback on_resolve) {
            // The record is looked up with both the asin and the sample flag of the request.
            final BookState book = this.repository.getBook(this.request.asin, this.request.sample);
            // Null if there is no stored record, or the record has no last position.
            on_resolve.onResolved(book != null && book.lastPosition != null ?
                        book.lastPosition :
                        null);
        }

        @Override
        public boolean isAuthoritative() {
            return false;
        }
    }

    /**
     * Internal callback for the resolver chain, separate from the public PositionResultCallback.
     */
    interface PositionCallback {
        /***
         * @param result The initial position to use. This will be null if no position could be
         *               determined.
         */
        void onPositionResolved(Integer result, boolean validated, String source);
    }
}
