package com.callatra.scala.util;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.CharsetUtil;

public class MessageWriter {

    /**
     * Writes one line to the push channel; an empty text is a heartbeat.
     */
    public static void send(ChannelHandlerContext ctx, String text) {
        ctx.writeAndFlush(Unpooled.copiedBuffer(text + "\n", CharsetUtil.UTF_8));
    }
}
