/*
 * Keeps one session per id in a static map, creating and registering a session on first request
 * and returning that same instance for later requests with the id.
 */
package com.wellebex.message.net;

import android.content.Context;

import com.wellebex.message.HsSessionException;

import java.util.HashMap;

public class HsSessionManager {
	
    /**
     * Lives for the whole process; nothing here removes entries.
     */
    private static HashMap<String, Session> sSessionMap = new HashMap<String, Session>();
    
    public static Session createSession(String sessionId, Context context) throws HsSessionException{
    	if(sessionId == null || sessionId.isEmpty()){
    		throw new HsSessionException("session id can't null.");
    	}
    	Session session;
    	// A repeated id returns the existing session and ignores the context passed in this call.
    	if (sSessionMap.containsKey(sessionId)){
    		session = sSessionMap.get(sessionId);
    	}else{
    		session = new Session(context);
    		session.setId(sessionId);
    		sSessionMap.put(sessionId,session);
    	}
    	return session;
    }
	
}
