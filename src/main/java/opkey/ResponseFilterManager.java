/*
 * Process-wide registry holding one ResponseFilter per session id, created lazily. A single static
 * lock guards both the creation and every map access. Callers check, then add or fetch, in
 * separate calls.
 */
package opkey;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ResponseFilterManager {
	private static ResponseFilterManager instance;
	
	private static Object syncObject = new Object();
	private Map<UUID, ResponseFilter> filterSessions = new HashMap<UUID, ResponseFilter>();
	private ResponseFilterManager() {
		
	}
	
	public static ResponseFilterManager get() {
		synchronized (syncObject) {
			if (instance==null) {
				instance = new ResponseFilterManager();
			}
			return instance;
		}
	}
	public boolean isResponseFilterExist(UUID sessionId) {
		synchronized (syncObject) {
			if (filterSessions.containsKey(sessionId)) {
				return true;
			} else {
				return false;
			}
		}
	}
	public void add(UUID sessionId, ResponseFilter filter) {
		synchronized (syncObject) {
			filterSessions.put(sessionId, filter);
		}
	}
	/**
	 * Returns null for a session id that was never added.
	 */
	public ResponseFilter get(UUID sessUuid) {
		synchronized (syncObject) {
			return filterSessions.get(sessUuid);
		}
	}

}
