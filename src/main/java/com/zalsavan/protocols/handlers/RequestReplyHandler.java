/*
 * Sends a request and returns its reply, either straight from a synchronous transport or by
 * waiting up to a fixed timeout for a matching reply on an asynchronous one. On the waiting path,
 * send registers a future in pendingReplies under the request id. handleReply completes that
 * future when a reply carries the id in replyTo, and send removes the entry afterwards. sendAsync
 * runs send on a cached thread pool. onStop fails any still-waiting futures before shutting that
 * pool down.
 */
package com.zalsavan.protocols.handlers;

import com.zalsavan.protocols.models.Message;
import com.zalsavan.protocols.transport.Transport;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implements request/reply pattern with timeout.
 * Sends request message and waits for reply.
 */
public final class RequestReplyHandler extends AbstractProtocolHandler {

    /**
     * Upper bound in milliseconds for waiting on an asynchronous reply; the synchronous path never
     * uses it and waits as long as transport.send takes.
     */
    private final long timeoutMillis;
    /**
     * Used only by sendAsync; a cached pool reuses idle threads and creates a new one for each
     * task when none is free.
     */
    private final ExecutorService executor;
    /**
     * Keyed by the original message id, which is the value a reply must carry in replyTo for
     * handleReply to match it.
     */
    private final Map<String, CompletableFuture<Message>> pendingReplies = new ConcurrentHashMap<>();

    public RequestReplyHandler(Transport transport, long timeoutMillis) {
        super(transport);
        // Rejects values such as 0 or -1 with IllegalArgumentException before any field is set.
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("Timeout must be positive");
        }
        this.timeoutMillis = timeoutMillis;
        this.executor = Executors.newCachedThreadPool();
    }

    @Override
    protected String getHandlerName() {
        return "RequestReply";
    }

    /**
     * Fails waiting requests first, so each blocked send wakes with an ExecutionException wrapping
     * 'Handler stopped' and reports 'Request failed'; then it lets the pool drain for up to five
     * seconds before forcing it down.
     */
    @Override
    protected void onStop() {
        // Cancel pending replies and prevent CompletableFuture leaks
        pendingReplies.forEach((id, future) -> {
            if (!future.isDone()) {
                future.completeExceptionally(new HandlerException("Handler stopped"));
                logger.debug("Cancelled pending request {} due to handler stop", id);
            }
        });
        pendingReplies.clear();
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag after forcing shutdown so the thread that called onStop
            // can still observe it.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Message send(Message message) throws HandlerException {
        validateRunning();

        logger.debug("Sending request from {} to {} (timeout: {}ms)",
            message.getSender().getAgentId(),
            message.getReceiver().getAgentId(),
            timeoutMillis);

        try {
            // Set message type to REQUEST
            Message requestMessage = message.toBuilder()
                .type(Message.MessageType.REQUEST)
                .build();

            // Internal and HTTP transports both return true here, so with them pendingReplies and
            // timeoutMillis are never used.
            if (transport.isSynchronous()) {
                // For sync transports (Internal, HTTP), send directly and get reply
                Message reply = transport.send(requestMessage);
                logger.debug("Received synchronous reply for request {}", message.getId());
                return reply;
            } else {
                // For async transports, use CompletableFuture
                CompletableFuture<Message> replyFuture = new CompletableFuture<>();
                // Registered before transport.send so that a reply arriving during the send still
                // finds its future.
                pendingReplies.put(message.getId(), replyFuture);

                try {
                    transport.send(requestMessage);
                    Message reply = replyFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
                    logger.debug("Received reply for request {}", message.getId());
                    return reply;
                } finally {
                    // Runs on reply, timeout, interrupt and transport failure alike, so
                    // getPendingCount counts only requests still waiting.
                    pendingReplies.remove(message.getId());
                }
            }

        } catch (TimeoutException e) {
            // With timeoutMillis 5000 and no matching reply, get gives up after about five seconds
            // and the caller receives 'Request timed out'.
            logger.error("Request {} timed out after {}ms", message.getId(), timeoutMillis);
            throw new HandlerException("Request timed out", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HandlerException("Request interrupted", e);
        } catch (ExecutionException e) {
            // Reports the future's own failure cause rather than the ExecutionException wrapper.
            throw new HandlerException("Request failed", e.getCause());
        } catch (Transport.TransportException e) {
            throw new HandlerException("Transport error", e);
        }
    }

    @Override
    public void sendAsync(Message message, HandlerCallback callback) {
        try {
            // Checked on the caller's thread so a stopped handler fails at once instead of queuing
            // a task.
            validateRunning();
        } catch (HandlerException e) {
            callback.onFailure(e);
            return;
        }

        // Submit for async execution
        executor.submit(() -> {
            try {
                // send checks the running state again inside the task, and every HandlerException,
                // timeouts included, reaches the callback on a pool thread.
                Message reply = send(message);
                callback.onSuccess(reply);
            } catch (HandlerException e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Handles incoming reply messages.
     * Called by transport layer when a reply is received.
     *
     * @param reply the reply message
     */
    public void handleReply(Message reply) {
        // Correlate reply using replyTo field
        String requestId = reply.getReplyTo();
        // A reply without replyTo cannot be correlated and is dropped.
        if (requestId == null) {
            logger.warn("Received reply without replyTo field");
            return;
        }
        CompletableFuture<Message> future = pendingReplies.get(requestId);
        if (future != null) {
            // Wakes the send blocked in get; a reply whose entry was already removed after a
            // timeout falls into the unknown branch instead.
            future.complete(reply);
            logger.debug("Reply matched to request {}", requestId);
        } else {
            logger.warn("Received reply for unknown request {}", requestId);
        }
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Counts asynchronous requests still awaiting a reply; the synchronous path never adds
     * entries.
     */
    public int getPendingCount() {
        return pendingReplies.size();
    }
}
