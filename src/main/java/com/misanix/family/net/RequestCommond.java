/*
 * Builds the JSON bodies the client sends and returns each as bytes, or null when building throws,
 * since every method catches its own exceptions. The user id, stored message id and maxStreamIndex
 * come from SPUtils storage through a Context kept in a static field. chat reads that field
 * without setting it, so it depends on an earlier call to login, heartbeat, request_flock or
 * request_member. Requests are told apart by an integer "type": 1 for login and heartbeat, 2 for
 * chat, and 1000, 1001 and 1002 for the group calls.
 */
package com.misanix.family.net;

import android.content.Context;
import android.util.Log;

import com.misanix.family.bean.SendData;
import com.misanix.family.utils.SPUtils;
import com.welmenia.utility.GlobalValue;

import org.json.JSONObject;

public class RequestCommond {

    private static final String TAG = "RequestCommond";
    /**
     * Shared by all methods; each method that takes a Context overwrites it, so the most recent
     * caller's Context is the one chat uses.
     */
    private static Context contexts;

	/**
	 * Unlike the other builders, this one keys the request by "msgType", adds an "id" from
	 * GlobalValue and encodes the text as GB2312 rather than UTF-8.
	 */
	public static byte[] heart(int msgType, int realm) {
		byte[] heartByte = null;
		try {
			JSONObject object = new JSONObject();
			object.put("msgType", msgType);
			object.put("id",  GlobalValue.getInstance().getCmdID());
			object.put("realm", realm);
			Log.d("sdk_xxx", "heart cmd="+object.toString());
			heartByte = object.toString().getBytes("GB2312");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return heartByte;
	}
    public static byte[] chat(SendData msg){
        byte[] chat=null;
            try {
                // Falls back to an empty string when nothing is stored, and is always sent as a
                // string here, not a number.
                String maxStreamIndex=(String) SPUtils.get(contexts, "maxStreamIndex", "");
                JSONObject object = new JSONObject();
                object.put("chatType",msg.getType());
                object.put("type", 2);
                object.put("sessionId",msg.getMsgId());
                object.put("maxStreamIndex",maxStreamIndex);
                object.put("uid",msg.getUid());
                object.put("thirdId", msg.getThirdId());
                // clientId carries the same msgId value as sessionId.
                object.put("clientId", msg.getMsgId());
                // Each content field is added only when non-null, so missing content is left out
                // of the JSON instead of being sent as null; voiceDuration is added only together
                // with voice.
                if(msg.getWord()!=null) {
                    object.put("word", msg.getWord());
                }
                if(msg.getVoice()!=null) {
                    object.put("voice", msg.getVoice());
                    object.put("voiceDuration", msg.getVoiceDuration());
                }
                if(msg.getPicture()!=null) {
                    object.put("picture", msg.getPicture());
                }
                if(msg.getVideo()!=null) {
                    object.put("video", msg.getVideo());
                }
                if(msg.getEmotion()!=null) {
                    object.put("emotion", msg.getEmotion());
                }
                Log.e(TAG, object.toString());
                chat=object.toString().getBytes("UTF-8");
            } catch (Exception e) {
                Log.i(TAG, e.toString());
                e.printStackTrace();
            }
        return chat;
    }

    public static byte[] request_flock(Context context){
        byte[] flock=null;
        contexts = context;
            try {
                JSONObject object = new JSONObject();
                // Integer.parseInt on the empty default throws NumberFormatException, which the
                // catch absorbs, so with no stored ChatUserId this returns null.
                object.put("uid", Integer.parseInt((String) SPUtils.get(contexts, "ChatUserId", "")));
                object.put("type",1000);
                Log.e(TAG, object.toString());
                flock=object.toString().getBytes("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        return flock;
    }

    public static byte[] request_member(Context context,String groupId){
        byte[] member=null;
        contexts = context;
            try {
                JSONObject object = new JSONObject();
                // groupId goes out as a number and sessionId as the original string; a non-numeric
                // groupId makes parseLong throw and the method return null.
                object.put("groupId", Long.parseLong(groupId));
                object.put("type", 1001);
                object.put("sessionId",groupId);
                Log.e(TAG, object.toString());
                member=object.toString().getBytes("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        return member;
    }

    public static byte[] request_ignore(String groupId,String uid,int ignore){
        byte[] ignoreRequest=null;
            try {
                JSONObject object = new JSONObject();
                object.put("groupId",Long.parseLong(groupId));
                // uid is parsed the same way, so a non-numeric uid also yields null.
                object.put("uid",Long.parseLong(uid));
                object.put("ignore",ignore);
                object.put("type",1002);
                object.put("sessionId",groupId);
                Log.i(TAG, object.toString());
                ignoreRequest=object.toString().getBytes("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        return ignoreRequest;
    }

    public static byte[] login(Context context) {
        byte[] login = null;
        contexts = context;
        try {
            JSONObject object = new JSONObject();
            object.put("type", 1);
            String chatUserId = (String) SPUtils.get(contexts, "ChatUserId", "");

            String maxStreamIndex = (String) SPUtils.get(contexts, "maxStreamIndex", "");
            object.put("uid", Integer.parseInt(chatUserId));
            object.put("sessionId", "0");
            // An empty value means no index is stored. lastIndex then becomes the number 0;
            // otherwise it is the stored string, so the JSON reads "lastIndex":0 in one case and
            // "lastIndex":"42" in the other.
            if (!"".equals(maxStreamIndex)) {
                object.put("lastIndex", maxStreamIndex);
            } else {
                object.put("lastIndex", 0);
            }
            Log.e(TAG, object.toString());
            login = object.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return login;
    }


    /**
     * Same body as login, except that sessionId uses the stored msgId and falls back to "0" when
     * none is stored.
     */
    public static byte[] heartbeat(Context context) {
        byte[] heartbeat = null;
        contexts = context;
        try {
            JSONObject object = new JSONObject();
            object.put("type", 1);
            String chatUserId = (String) SPUtils.get(contexts, "ChatUserId", "");
            String msgid = (String) SPUtils.get(context, "msgId", "");
            String maxStreamIndex = (String) SPUtils.get(contexts, "maxStreamIndex", "");
            object.put("uid", Integer.parseInt(chatUserId));
            if (!"".equals(msgid)) {
                object.put("sessionId", msgid);
            } else {
                object.put("sessionId", "0");
            }
            if (!"".equals(maxStreamIndex)) {
                object.put("lastIndex", maxStreamIndex);
            } else {
                object.put("lastIndex", 0);
            }
            Log.e(TAG, object.toString());
            heartbeat = object.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return heartbeat;
    }

}
