package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Stand-in for the Unity player: records and prints every message the plug-ins send to Unity scripts.
public class UnityPlayer {

    /** One message to a Unity object: object name, method name, message text. */
    public static final class Message {
        public final String obj, method, msg;

        Message(String obj, String method, String msg) {
            this.obj = obj;
            this.method = method;
            this.msg = msg;
        }

        @Override
        public String toString() {
            return obj + "." + method + "(" + msg + ")";
        }
    }

    /** Every message sent so far, oldest first (synchronized list; clear it between runs). */
    public static final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

    public static void UnitySendMessage(String obj, String method, String msg) {
        Message m = new Message(obj, method, msg);
        messages.add(m);
        System.out.println("UnitySendMessage " + m);
    }
}
