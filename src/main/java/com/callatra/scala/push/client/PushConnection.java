/*
 * Keeps one static Netty client that holds a line-based push connection to a server on port 8029.
 * ensureConnected builds the bootstrap on first use and then connects, and the pipeline passes
 * each received line to a PushHandler. That handler updates the connected and reconnecting flags
 * here and calls ensureConnected again after the channel unregisters. connect blocks its calling
 * thread until the channel closes.
 */
package com.callatra.scala.push.client;

import android.content.Context;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import com.callatra.scala.push.handler.PushHandler;

public class PushConnection {

    private static Bootstrap bootstrap;
    private static EventLoopGroup eventLoopGroup;
    private static boolean connected;
    private static boolean reconnecting;
    /**
     * Seconds to wait before reconnecting, read from the reconnectDelay system property with a
     * default of 5; a non-numeric value makes class initialization throw.
     */
    private static final int reconnectDelay = Integer.parseInt(System.getProperty("reconnectDelay", "5"));

    public static void connect() {
        try {
            // closeFuture().sync() waits for the channel to close, not just to open; any connect
            // or close failure is printed and the method returns.
            ChannelFuture future = bootstrap.connect("", 8029).channel().closeFuture();
            future.sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ensureConnected(Context context, String phone) {
        // The bootstrap is built once, so the context and phone from the first call stay in every
        // later pipeline.
        if (bootstrap == null || eventLoopGroup == null) {
            initBootstrap(context, phone);
        }
        connect();
    }

    public static void setConnected(boolean connected) {
        PushConnection.connected = connected;
    }

    public static int getReconnectDelay() {
        return reconnectDelay;
    }

    public static void initBootstrap(final Context context, final String phone) {
        bootstrap = new Bootstrap();
        eventLoopGroup = new NioEventLoopGroup();
        bootstrap.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        initPipeline((SocketChannel) ch);
                    }
                    private void initPipeline(SocketChannel ch) {
                        // Fires a writer-idle event after 30 s without writes, which PushHandler
                        // answers with a heartbeat; the reader and all-idle checks are off.
                        ch.pipeline().addLast(new IdleStateHandler(0, 30, 0, TimeUnit.SECONDS));
                        // Splits input on line endings and drops the delimiter; a line over 1024
                        // bytes raises TooLongFrameException, reported only after the whole line
                        // is read because failFast is false.
                        ch.pipeline().addLast(new LineBasedFrameDecoder(1024, true, false));
                        // Turns each frame into a String in the platform default charset, the type
                        // PushHandler casts to.
                        ch.pipeline().addLast(new StringDecoder());
                        ch.pipeline().addLast(new PushHandler(context, phone));
                    }
                });
    }

    public static void setReconnecting(boolean reconnecting) {
        PushConnection.reconnecting = reconnecting;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isReconnecting() {
        return reconnecting;
    }
}
