/*
 * Handles callbacks from the Xiaomi push SDK. Every callback logs the received message. Only a
 * click on a notification does more: it sends an app broadcast with Constants.ACTION_NEW_MESSAGE
 * so other components can react.
 */
package com.elneto.caojil.citysafedefender.push;

import android.content.Context;
import android.content.Intent;

import com.elneto.caojil.citysafedefender.constant.Constants;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * 小米平台的 消息推送服务callback
 */
public class MiPushReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        LogUtils.debugPrint("onReceivePassThroughMessage is called.====" + " "+ message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogUtils.debugPrint("onNotificationMessageClicked is called. ========" + message.toString());
        // The intent carries only the action. None of the clicked message's fields are attached,
        // so receivers get no payload from it.
        Intent intent = new Intent();
        intent.setAction(Constants.ACTION_NEW_MESSAGE);
        context.sendBroadcast(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogUtils.debugPrint("onNotificationMessageArrived is called. =========" + message.toString());
    }

    /**
     * The registration result is only logged. Nothing from it is stored here.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        LogUtils.debugPrint("onReceiveRegisterResult is called. ========" + message.toString());
    }


    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        LogUtils.debugPrint("onCommandResult is called. =========" + message.toString());
    }
}
