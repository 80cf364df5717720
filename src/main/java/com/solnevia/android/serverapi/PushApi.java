/*
 * Handles messages the server pushes over the WebSocket. isPushApi lets a caller test a router
 * name against the known push commands. handler reads the message's command and, for the
 * unread-notification push, copies the count and icon URL into the current user held by
 * UserManager. The posted event carries no data, so subscribers read the new values from
 * UserManager.
 */
package com.solnevia.android.serverapi;

import com.google.gson.Gson;
import com.solnevia.android.bean.ResultBeans;
import com.solnevia.android.event.PushUnreadCountEvent;
import com.solnevia.android.model.UserManager;
import com.solnevia.android.websocket.WebSocketHelper;

import de.greenrobot.event.EventBus;

/**
 * 处理服务器推送过来的消息，更新用户的未读通知信息
 */
public class PushApi implements WebSocketHelper.ResponseHandler {

   private final static String PUSH_NOTIFY = "User.Push.Noti";

    /**
     * Adding a command here makes isPushApi accept it, but handler also needs a matching branch to
     * act on it.
     */
    private static final String[] api = {
            PUSH_NOTIFY,
    };

    private Gson gson = new Gson();


    /**
     * 是否是服务器推送命令
     */
    public static boolean isPushApi(String router) {
        if (router == null || router.equals(""))
            return false;
        for (int i = 0; i < api.length; i++) {
            if (api[i].equals(router))
                return true;
        }
        return false;
    }

    @Override
    public void handler(String response) {
        // The response is parsed twice: once only for the command field C, then in full as the
        // type that matches the command.
        ResultBeans.ProtocolBase resultBase = gson.fromJson(response, ResultBeans.ProtocolBase.class);
        if (PUSH_NOTIFY.equals(resultBase.C)) {
            pushNotify(response);
        }
    }

    private void pushNotify(String response){
        ResultBeans.UnreadComm value = new Gson().fromJson(response, ResultBeans.UnreadComm.class);
        UserManager userManager = UserManager.getInstance();
        UserManager.User user = userManager.getUser();

        // Mutates the user object returned by getUser, then stores it back through setUser.
        user.notifyCount = value.v.notifyCnt;
        user.notifyIconUrl = value.v.notifyUserpic;

        UserManager.getInstance().setUser(user);

        // The event is posted only when something subscribes to it.
        if (EventBus.getDefault().hasSubscriberForEvent(PushUnreadCountEvent.class)) {
            EventBus.getDefault().post(new PushUnreadCountEvent());
        }
    }
}
