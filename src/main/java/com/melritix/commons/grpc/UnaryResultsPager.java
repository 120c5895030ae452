package com.melritix.commons.grpc;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.google.protobuf.Message;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadManagement;

import io.grpc.Status;
import io.grpc.StatusException;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to construct an in-memory paging iterator for unary RPC endpoints. The list of results will be stored
 * in memory, at least until all the pages are consumed. A potential sign of client misbehavior, {@linkplain Cursor},
 * is expired after a given period of time.
 *
 * This class is thread-safe.
 *
 * @param <T> Type of results.
 *
 * @see #newInstance()
 * @see #newBuilder()
 */
public final class UnaryResultsPager<T> {

    private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

    /**
     * 8 random bytes encode to a 12-character Base64 token ending in one '=' pad.
     */
    private static final int TOKEN_LENGTH_BYTES = 8;

    /**
     * 10 seconds, i.e. 10000 ms, counted from when each cursor is stored.
     */
    private static final long DEFAULT_EXPIRATION_TIME_MILLIS = Duration.ofSeconds(10).toMillis();
    private static final String DEFAULT_PAGE_TOKEN_FIELD_NAME = "page_token";

    private final String pageTokenFieldName;
    private final long expirationTimeMillis;

    /**
     * Keyed by page token. Each stored cursor is removed when it is consumed or expires, so a
     * token can be used at most once.
     */
    private final Map<String, Cursor> cursorMap = new ConcurrentHashMap<>();


    /**
     * Creates a {@code UnaryResultsPager} object with default settings.
     *
     * @param <T> Results type.
     *
     * @return a {@code UnaryResultsPager} object.
     *
     * @see #newBuilder()
     */
    public static <T> UnaryResultsPager<T> newInstance() {
        return new Builder().build();
    }


    /**
     * Creates a {@code Builder} object.
     *
     * @return a {@code Builder} object.
     */
    public static Builder newBuilder() {
        return new Builder();
    }


    private UnaryResultsPager(String pageTokenFieldName, long expirationTimeMillis) {
        checkNull(pageTokenFieldName);

        // Zero is allowed and turns off expiry: cursors then stay in memory until their page is
        // requested.
        if (expirationTimeMillis < 0) {
            throw new IllegalArgumentException("expirationTimeMillis is negative: " + expirationTimeMillis);
        }
        this.pageTokenFieldName = pageTokenFieldName;
        this.expirationTimeMillis = expirationTimeMillis;
    }


    /**
     * Returns the first page of results based {@code request}. If the list of {@code results} is greater than
     * {@code pageSize}, a paging cursor will be generated and stored.
     *
     * @param request The request message.
     * @param results The list of results.
     * @param pageSize The number of results to include in a page.
     *
     * @return the requested page.
     *
     * @throws IllegalArgumentException if {@code pageSize <= 0}.
     */
    public Page<T> firstPage(Message request, List<T> results, int pageSize) {
        checkNull(request);
        checkNull(results);

        if (pageSize <= 0) {
            throw new IllegalArgumentException("invalid page size: " + pageSize);
        }

        // Only store the results if all the results could not fit on the first page
        if (results.size() <= pageSize) {
            return new PageImpl(results, null);
        }

        // Create the cursor
        Cursor _cursor = new Cursor(CollectionUtils.toImmutableList(results), pageSize, 0, request.toByteArray());

        // Create the first page and next cursor
        ImmutablePair<Cursor, Page<T>> _next = _cursor.nextPage();
        Cursor _nextCursor = _next.getFirst();
        Page<T> _page = _next.getSecond();

        // Store the cursor for future pages (note that _nextCursor will not be null in this case)
        _nextCursor.store();

        return _page;
    }


    /**
     * Returns the page of results which matches the given {@code pageToken}.
     * <ul>
     *     <li>A {@link StatusException} with {@code NOT_FOUND} will be thrown for one of the following reasons.
     * <ul>
     *          <li>No cursor was found which matches the given {@code pageToken}</li>
     *          <li>The cursor was found but the {@code request} does not match</li>
     *      </ul>
     *      </li>
     * </ul>
     *
     * Note that this method does not parse the message in order to retrieve the page token. If the page token was
     * retrieved from the same {@code request} instance, for simplicity it can left as-is and the pager will ignore it
     * during the cursor lookup. Generally speaking, it is highly recommended to include additional fields in the
     * request message in order to allow easier service evolution.
     *
     * @param request The request message.
     * @param pageToken The page token which was originally returned by a previous invocation of this method.
     *
     * @return the requested page.
     *
     * @throws StatusException with {@code NOT_FOUND} if cannot find a page which matches the given page token and request.
     */
    public Page<T> nextPage(Message request, String pageToken) throws StatusException {
        checkNull(request);
        checkNull(pageToken);

        // Grab the possible cursor
        Cursor _cursor = cursorMap.get(pageToken);
        StatusException _ex = null;

        if (_cursor != null) {
            // Note: we only check the request body (not headers, authentication, etc...)
            // Remove the page token field before performing the match
            Message _adjustedSource = ProtobufUtils.clearFieldIfExists(request, pageTokenFieldName);

            // Attempt to match the cursor and remove it from the map
            if (_cursor.matchesRequest(_adjustedSource.toByteArray()) && cursorMap.remove(pageToken, _cursor)) {
                // Remove the expiration task since it must have the cursor strongly referenced
                _cursor.unscheduleExpiration();
            }
            else {
                _cursor = null;
            }
        }

        if (_cursor == null) {
            _ex = Status.NOT_FOUND.withDescription(String.format("page token not found or invalid: %s", pageToken)).asException();
        }
        else {
            // Generate the next page
            ImmutablePair<Cursor, Page<T>> _next = _cursor.nextPage();
            // The consumed cursor is replaced by one with a fresh token, so every page hands out a
            // new token. Null means this was the last page.
            _cursor = _next.getFirst();

            Page<T> _page = _next.getSecond();

            if (_cursor != null) {
                // Store the cursor
                _cursor.store();
            }
            return _page;
        }

        // Reached only when no matching cursor was found and claimed.
        throw _ex;
    }


    public interface Page<T> {
        List<T> getResults();

        String getNextPageToken();
    }


    private final class PageImpl implements Page<T> {

        private final List<T> results;
        private final String nextPageToken;

        public PageImpl(List<T> results, String nextPageToken) {
            checkNull(results);

            this.results = results;
            this.nextPageToken = nextPageToken;
        }

        @Override
        public List<T> getResults() {
            return results;
        }

        @Override
        public String getNextPageToken() {
            return nextPageToken;
        }
    }


    /**
     * One page boundary over a shared result list. position is the index where the next page
     * starts and always lies inside the list.
     */
    private class Cursor {

        private final ImmutableList<T> results;
        private final int pageSize;
        private final int position;

        // We only check the request fields for valid cursor matches
        private final byte[] requestBytes;
        private final String token;

        private volatile ScheduledFuture<?> expirationTask;


        public Cursor(ImmutableList<T> results, int pageSize, int position, byte[] requestBytes) {
            checkNull(results);

            if (pageSize <= 0) {
                throw new IllegalArgumentException("invalid page size: " + pageSize);
            }

            // Keeps position inside the list, so a cursor always has at least one result left. An
            // exhausted list yields no cursor instead.
            if (position < 0 || position >= results.size()) {
                throw new IllegalArgumentException("position out of bounds");
            }

            checkNull(requestBytes);

            this.results = results;
            this.pageSize = pageSize;
            this.position = position;
            this.requestBytes = requestBytes;
            this.token = generateToken();
        }


        private String generateToken() {
            byte[] _bytes = new byte[TOKEN_LENGTH_BYTES];
            SecureRandom _random = new SecureRandom();
            _random.nextBytes(_bytes);

            return Base64.getEncoder().encodeToString(_bytes);
        }


        public boolean matchesRequest(byte[] requestBytes) {
            checkNull(requestBytes);
            // Byte-for-byte comparison of serialized requests: any difference left after the token
            // field is cleared fails the match.
            return Arrays.equals(this.requestBytes, requestBytes);
        }


        public ImmutablePair<Cursor, Page<T>> nextPage() {
            // Example with 25 results and page size 10. Position 0 gives indexes 0–10 and a cursor
            // at 10, and position 10 gives 10–20 and a cursor at 20. Position 20 gives the last 5
            // results, indexes 20–25, with no next token.
            int _newPosition = Math.min(results.size(), position + pageSize);
            boolean _hasMore = (_newPosition < results.size());

            Cursor _nextCursor = _hasMore ? new Cursor(results, pageSize, _newPosition, requestBytes) : null;

            Page<T> _page = new PageImpl(results.subList(position, _newPosition), (_nextCursor != null ? _nextCursor.token : null));

            return new ImmutablePair(_nextCursor, _page);
        }


        public void store() {
            // Expiry removes by token alone, expirationTimeMillis after this call.
            cursorMap.put(token, this);

            if (expirationTimeMillis > 0) {
                expirationTask = SCHEDULER.schedule(() -> cursorMap.remove(token), expirationTimeMillis, TimeUnit.MILLISECONDS);
            }
        }


        public void unscheduleExpiration() {
            if (expirationTask != null) {
                // cancel(false) does not interrupt a running task. If the task runs anyway, its
                // remove finds nothing, since the caller has already removed the cursor.
                expirationTask.cancel(false);
            }
        }
    }


    /**
     * {@code UnaryResultsPager} builder class.
     */
    public static class Builder {

        /**
         * Defaults used unless overridden: 10 seconds and the field name "page_token".
         */
        private long expirationTimeMillis = DEFAULT_EXPIRATION_TIME_MILLIS;
        private String pageTokenFieldName = DEFAULT_PAGE_TOKEN_FIELD_NAME;


        private Builder() {
        }


        /**
         * This is the same check as in the constructor, but it fails at the setter call rather
         * than at build.
         */
        public Builder setExpirationTimeMillis(long expirationTimeMillis) {
            if (expirationTimeMillis < 0) {
                throw new IllegalArgumentException("expirationTimeMillis is negative: " + expirationTimeMillis);
            }
            this.expirationTimeMillis = expirationTimeMillis;
            return this;
        }


        public Builder setPageTokenFieldName(String pageTokenFieldName) {
            checkNull(pageTokenFieldName);
            this.pageTokenFieldName = pageTokenFieldName;
            return this;
        }


        public <T> UnaryResultsPager<T> build() {
            return new UnaryResultsPager<>(pageTokenFieldName, expirationTimeMillis);
        }
    }

}
