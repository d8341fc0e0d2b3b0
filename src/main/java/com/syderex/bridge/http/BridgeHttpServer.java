package com.syderex.bridge.http;

import com.syderex.bridge.api.ApiException;
import com.syderex.bridge.api.Jsons;
import com.syderex.bridge.config.BridgeConfig;
import com.syderex.bridge.event.EventHub;
import com.syderex.bridge.security.RequestAuthenticator;
import com.syderex.bridge.server.BridgeMetrics;
import com.google.gson.JsonObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.NetUtil;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Netty listener for the v1 API: remote address, size and signature checks, then ApiRouter, plus
 * the /v1/events WebSocket.
 */
public final class BridgeHttpServer {
    private static final String EVENTS_PATH = "/v1/events";

    private final BridgeConfig config;
    private final ApiRouter router;
    private final EventHub events;
    private final RequestAuthenticator authenticator;
    private Set<InetAddress> allowedAddresses = Set.of();
    private EventLoopGroup boss;
    private EventLoopGroup workers;
    private Channel channel;

    public record Request(String method, String target, Map<String, String> headers, byte[] body, String serverId) {}

    /** An empty content type sends no Content-Type header (used by 304). */
    public record Response(int status, String contentType, byte[] body, Map<String, String> headers) {
        public static Response json(int status, JsonObject body) {
            return new Response(status, "application/json", Jsons.bytes(body), Map.of());
        }

        public static Response binary(int status, String contentType, byte[] body, Map<String, String> headers) {
            return new Response(status, contentType, body, headers);
        }
    }

    public BridgeHttpServer(BridgeConfig config, ApiRouter router, EventHub events) {
        this.config = config;
        this.router = router;
        this.events = events;
        this.authenticator = new RequestAuthenticator(config);
    }

    public void start() throws IOException {
        // Entries were validated when the config loaded; they are parsed once here.
        Set<InetAddress> allowed = new HashSet<>();
        for (String address : config.allowedRemoteAddresses()) allowed.add(InetAddress.getByName(address));
        allowedAddresses = allowed;
        boss = new NioEventLoopGroup(1, new DefaultThreadFactory("SyderexBridge HTTP boss", true));
        workers = new NioEventLoopGroup(2, new DefaultThreadFactory("SyderexBridge HTTP", true));
        try {
            channel = new ServerBootstrap()
                    .group(boss, workers)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socket) {
                            socket.pipeline()
                                    .addLast("codec", new HttpServerCodec())
                                    .addLast("guard", new HeadGuard())
                                    .addLast("aggregator", new HttpObjectAggregator(config.maxRequestBytes()) {
                                        // Bodies without a Content-Length are only caught here,
                                        // once they grow past the limit.
                                        @Override
                                        protected void handleOversizedMessage(ChannelHandlerContext ctx, HttpMessage oversized) {
                                            reject(ctx, new ApiException(413, "PAYLOAD_TOO_LARGE", "The request body is too large."));
                                        }
                                    })
                                    .addLast("handler", new RequestHandler());
                        }
                    })
                    .bind(config.bind(), config.port()).sync().channel();
        } catch (Exception exception) {
            // sync() rethrows the bind failure (a checked BindException) without declaring it.
            close();
            if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new IOException("SyderexBridge could not listen on " + config.bind() + ":" + config.port(), exception);
        }
    }

    public void close() {
        if (channel != null) channel.close().awaitUninterruptibly(2, TimeUnit.SECONDS);
        if (boss != null) boss.shutdownGracefully(0, 2, TimeUnit.SECONDS);
        if (workers != null) workers.shutdownGracefully(0, 2, TimeUnit.SECONDS);
        if (boss != null) boss.terminationFuture().awaitUninterruptibly(3, TimeUnit.SECONDS);
        if (workers != null) workers.terminationFuture().awaitUninterruptibly(3, TimeUnit.SECONDS);
        channel = null;
        boss = null;
        workers = null;
    }

    /**
     * Sees each request head before its body is aggregated, so the remote address and a declared
     * Content-Length are rejected before anything is buffered.
     */
    private final class HeadGuard extends ChannelInboundHandlerAdapter {
        private boolean rejected;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object message) {
            if (message instanceof HttpRequest head && !rejected) {
                BridgeMetrics.GLOBAL.recordRequest();
                if (!remoteAllowed(ctx, head)) {
                    rejected = reject(ctx, new ApiException(403, "FORBIDDEN_REMOTE_ADDRESS",
                            "This remote address may not use SyderexBridge."));
                } else if (declaredLength(head) > config.maxRequestBytes()) {
                    rejected = reject(ctx, new ApiException(413, "PAYLOAD_TOO_LARGE", "The request body is too large."));
                }
            }
            // After a rejection the connection is closing; the rest of its input is dropped.
            if (rejected) ReferenceCountUtil.release(message);
            else ctx.fireChannelRead(message);
        }
    }

    private final class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest message) {
            if (!message.decoderResult().isSuccess()) {
                reject(ctx, ApiException.invalid("The HTTP request is malformed."));
                return;
            }
            boolean keepAlive = HttpUtil.isKeepAlive(message);
            try {
                // Repeated headers are joined with ", ".
                Map<String, String> headers = new HashMap<>();
                message.headers().forEach(header -> headers.merge(header.getKey().toLowerCase(Locale.ROOT),
                        header.getValue(), (first, second) -> first + ", " + second));
                byte[] body = ByteBufUtil.getBytes(message.content());
                String method = message.method().name();
                String serverId = authenticator.authenticate(method, message.uri(), headers, body);
                if (isEventsUpgrade(message)) {
                    upgrade(ctx, message);
                    return;
                }
                // The future may complete on the server thread; Netty hands the write to the
                // channel's event loop.
                router.handle(new Request(method, message.uri(), headers, body, serverId))
                        .whenComplete((response, failure) ->
                                send(ctx, failure == null ? response : errorResponse(failure), keepAlive));
            } catch (Throwable failure) {
                send(ctx, errorResponse(failure), keepAlive);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }

        private void upgrade(ChannelHandlerContext ctx, FullHttpRequest message) {
            String location = "ws://" + message.headers().get(HttpHeaderNames.HOST, "localhost") + EVENTS_PATH;
            WebSocketServerHandshaker handshaker = new WebSocketServerHandshakerFactory(
                    location, null, false, config.maxRequestBytes()).newHandshaker(message);
            if (handshaker == null) {
                BridgeMetrics.GLOBAL.recordResponse(426);
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
                return;
            }
            try {
                // Writes the 101 and swaps the HTTP codec and aggregator for frame codecs.
                handshaker.handshake(ctx.channel(), message);
            } catch (WebSocketHandshakeException exception) {
                throw ApiException.invalid("Invalid WebSocket handshake.");
            }
            ctx.pipeline().remove("guard");
            ctx.pipeline().replace(this, "events", new EventSocket(handshaker, new EventClient(ctx.channel())));
        }
    }

    private final class EventSocket extends SimpleChannelInboundHandler<WebSocketFrame> {
        private final WebSocketServerHandshaker handshaker;
        private final EventClient client;

        EventSocket(WebSocketServerHandshaker handshaker, EventClient client) {
            this.handshaker = handshaker;
            this.client = client;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
            if (frame instanceof CloseWebSocketFrame close) {
                handshaker.close(ctx.channel(), close.retain());
            } else if (frame instanceof PingWebSocketFrame) {
                ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
            } else if (frame instanceof TextWebSocketFrame) {
                try {
                    events.subscribe(client, Jsons.parseObject(ByteBufUtil.getBytes(frame.content())));
                } catch (Throwable failure) {
                    // A failed subscribe is reported on the socket, which stays open.
                    JsonObject error = new JsonObject();
                    error.addProperty("type", "error");
                    error.add("error", errorJson(apiFailure(failure)));
                    client.sendText(Jsons.GSON.toJson(error));
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            events.remove(client);
            ctx.fireChannelInactive();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }

    private record EventClient(Channel channel) implements EventHub.WebSocketClient {
        @Override
        public boolean isOpen() { return channel.isActive(); }

        @Override
        public void sendText(String text) { channel.writeAndFlush(new TextWebSocketFrame(text)); }
    }

    private boolean remoteAllowed(ChannelHandlerContext ctx, HttpRequest head) {
        if (allowedAddresses.isEmpty()) return true;
        InetAddress remote = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
        if (config.trustProxy()) {
            // The last X-Forwarded-For entry was added by the trusted proxy itself. NetUtil only
            // parses IP literals, so a forwarded name is never resolved (it is simply refused).
            List<String> forwarded = head.headers().getAll("X-Forwarded-For");
            if (!forwarded.isEmpty()) {
                String last = forwarded.get(forwarded.size() - 1);
                remote = NetUtil.createInetAddressFromIpAddressString(last.substring(last.lastIndexOf(',') + 1).strip());
            }
        }
        return remote != null && allowedAddresses.contains(remote);
    }

    private static long declaredLength(HttpRequest head) {
        try {
            return HttpUtil.getContentLength(head, -1L);
        } catch (NumberFormatException exception) {
            return -1L;
        }
    }

    private static boolean isEventsUpgrade(FullHttpRequest message) {
        return message.method().equals(HttpMethod.GET)
                && EVENTS_PATH.equals(new QueryStringDecoder(message.uri()).path())
                && message.headers().containsValue(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET, true);
    }

    /** Strips CompletionException and ExecutionException layers to find an ApiException. */
    private ApiException apiFailure(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof ApiException api) return api;
        router.logFailure("SyderexBridge request failed", cause);
        return new ApiException(500, "INTERNAL_ERROR", "An internal error occurred.");
    }

    private Response errorResponse(Throwable failure) {
        ApiException api = apiFailure(failure);
        JsonObject body = new JsonObject();
        body.add("error", errorJson(api));
        return Response.json(api.status(), body);
    }

    private static JsonObject errorJson(ApiException api) {
        JsonObject error = new JsonObject();
        error.addProperty("code", api.code());
        error.addProperty("message", api.getMessage());
        error.add("details", api.details().deepCopy());
        return error;
    }

    /** Answers with the error and closes the connection; returns true for HeadGuard. */
    private boolean reject(ChannelHandlerContext ctx, ApiException api) {
        send(ctx, errorResponse(api), false);
        return true;
    }

    private static void send(ChannelHandlerContext ctx, Response response, boolean keepAlive) {
        FullHttpResponse http = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(response.status()), Unpooled.wrappedBuffer(response.body()));
        response.headers().forEach((name, value) -> http.headers().set(name, value));
        if (!response.contentType().isEmpty()) http.headers().set(HttpHeaderNames.CONTENT_TYPE, response.contentType());
        // A 304 may only repeat the 200's length, which is unknown here, so it sends none.
        if (response.status() != 304) HttpUtil.setContentLength(http, response.body().length);
        HttpUtil.setKeepAlive(http, keepAlive);
        BridgeMetrics.GLOBAL.recordResponse(response.status());
        ChannelFuture written = ctx.writeAndFlush(http);
        if (!keepAlive) written.addListener(ChannelFutureListener.CLOSE);
    }
}
