/*
 * Handles the push channel's life cycle and turns each pushed message into a system notification.
 * When the channel opens it marks the connection up and sends a connect request carrying the phone
 * number; each decoded line is parsed from JSON into a RespPushMessage and shown. On unregister it
 * marks the connection as reconnecting and schedules PushConnection.ensureConnected after the
 * configured delay, and errors close the channel so that path runs. Writer-idle events send a
 * heartbeat.
 */
package com.callatra.scala.push.handler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.callatra.scala.R;
import com.callatra.scala.enums.ConnectType;
import com.callatra.scala.activity.msg.MsgDetailActivity;
import com.callatra.scala.push.client.PushConnection;
import com.callatra.scala.util.MessageWriter;
import com.callatra.scala.model.ReqPushMessage;
import com.callatra.scala.model.RespPushMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Raw generic type, so channelRead0 receives Object; the String cast relies on the StringDecoder
 * ahead of this handler in the pipeline.
 */
public class PushHandler extends SimpleChannelInboundHandler {

    /**
     * The context and phone captured when the pipeline was built, reused for notifications and
     * reconnects.
     */
    private Context context;
    private String phone;

    public PushHandler(Context context, String phone) {
        this.context = context;
        this.phone = phone;
    }

    private void showNotification(RespPushMessage msg) {
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // From API 26 a notification needs a channel; creating the same channel id again for later
        // messages still leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            NotificationChannel channel = new NotificationChannel("Test", this.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this.context, "Test");
        } else {
            builder = new NotificationCompat.Builder(this.context);
        }
        builder.setTicker(msg.getTitle());
        builder.setContentTitle(msg.getTitle());
        // The body is the message digest followed by a fixed suffix.
        builder.setContentText(msg.getContentDigest() + "  点此查看详情");
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.icon_product);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.icon_product));
        Intent intent = new Intent(this.context, MsgDetailActivity.class);
        intent.putExtra("msgId", msg.getId().toString());
        // The message id is the PendingIntent request code, so each id keeps its own msgId extra;
        // a repeated id reuses that PendingIntent, and FLAG_UPDATE_CURRENT replaces its extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, msg.getId().intValue(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        Notification notification = builder.build();
        // A random notification id shows each push as a separate notification instead of replacing
        // the previous one.
        manager.notify(new Random().nextInt(), notification);
    }

    private void sendConnectRequest(ChannelHandlerContext ctx) {
        ReqPushMessage request = new ReqPushMessage();
        // Marks the message as a connection request with the ConnectType.申请建立连接 code; the body
        // carries only the phone.
        request.setId(ConnectType.申请建立连接.getCode());
        Map<String, Object> body = new HashMap<>();
        body.put("phone", phone);
        request.setBody(body);

        MessageWriter.send(ctx, JSON.toJSONString(request));
    }

    public RespPushMessage parseMessage(String raw) {
        return JSON.parseObject(raw, RespPushMessage.class);
    }

    public void handleRawMessage(ChannelHandlerContext ctx, String raw) {
        if (StringUtils.isBlank(raw)) {
            return;
        }
        // A null parse result shows nothing, while a JSON parse exception propagates to
        // exceptionCaught and closes the channel.
        RespPushMessage message = this.parseMessage(raw);
        if (message != null) {
            this.showNotification(message);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Runs for each new channel, including every reconnect, so the connect request is sent
        // again each time.
        PushConnection.setReconnecting(false);
        PushConnection.setConnected(true);
        this.sendConnectRequest(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        PushConnection.setConnected(false);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) {
        String raw = (String) msg;
        this.handleRawMessage(ctx, raw);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {
        // Runs whenever the channel is unregistered after a close; the reconnect task runs on that
        // channel's event loop after getReconnectDelay seconds.
        PushConnection.setReconnecting(true);
        ctx.channel().eventLoop().schedule(new Runnable() {
            @Override
            public void run() {
                PushConnection.ensureConnected(PushHandler.this.context, PushHandler.this.phone);
            }
        }, PushConnection.getReconnectDelay(), TimeUnit.SECONDS);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // Closing unregisters the channel, which schedules the reconnect
        ctx.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Writer idle timeout: send an empty line as heartbeat
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // The reader and all-idle timeouts are 0, so writer-idle is the only idle state
            // expected here.
            if (e.state() == IdleState.WRITER_IDLE) {
                MessageWriter.send(ctx, "");
            }
        } else {
            // Events that are not idle events pass on down the pipeline.
            super.userEventTriggered(ctx, evt);
        }
    }
}
