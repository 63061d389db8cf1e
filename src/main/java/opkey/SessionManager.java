package opkey;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * SessionManager - This class will be used to manage all the session data per user/tab/instance here. All the session
 * data will be indexed by session id.
 *
 */
public class SessionManager
{
    // private static variables
    private static SessionManager instance;
    /**
     * All access to instance and sessionDataMap is guarded by this one lock, so get() and the map
     * methods never run concurrently with each other.
     */
    private static Object syncObject = new Object();

    /**
     * Keyed by session UUID; a later add with the same id replaces the earlier entry, and null
     * values are not rejected.
     */
    private Map<UUID, SessionData> sessionDataMap;

    /**
     * Constructor - private
     *
     */
    private SessionManager()
    {
        sessionDataMap = new HashMap<>();
    }

    /**
     * Singleton pattern
     * @return
     */
    public static SessionManager get()
    {
        // Lazy creation happens under the lock so two threads calling get() at once cannot build
        // two managers.
        synchronized (syncObject)
        {
            if (instance == null)
            {
                instance = new SessionManager();
            }

            return instance;
        }
    }

    /**
     * Returns whether there is session data exists or not for the given sessionId
     *
     * @param sessionId
     * @return
     */
    public boolean isSessionDataExists(UUID sessionId)
    {
        synchronized (syncObject)
        {
            if (sessionDataMap.containsKey(sessionId))
            {
                return true;
            }

            return false;
        }
    }

    /**
     * Returns SessionData for the given sessionId
     *
     * @param sessionId
     * @return
     */
    public SessionData getSessionData(UUID sessionId)
    {
        synchronized (syncObject)
        {
            // The nested call takes syncObject again; Java monitors are reentrant, so this does
            // not deadlock.
            if (isSessionDataExists(sessionId))
            {
                return sessionDataMap.get(sessionId);
            }

            // Callers must handle null for an unknown id, since no exception is thrown.
            return null;
        }
    }

    /**
     * Adds SessionData for the given sessionId
     *
     * @param sessionId
     * @param sessionData
     */
    public void addSessionData(UUID sessionId, SessionData sessionData)
    {
        synchronized (syncObject)
        {
            sessionDataMap.put(sessionId, sessionData);
        }
    }

    /**
     * Removes SessionData for the given sessionId
     *
     * @param sessionId
     */
    public void removeSessionData(UUID sessionId)
    {
        // The existence check and the removal take the lock separately; removing an absent key is
        // a no-op in HashMap either way.
        if (isSessionDataExists(sessionId))
        {
            synchronized (syncObject)
            {
                sessionDataMap.remove(sessionId);
            }
        }
    }
}
