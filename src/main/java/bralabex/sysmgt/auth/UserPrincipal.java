package bralabex.sysmgt.auth;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.context.ZSpringApplicationListener;
import bralabex.core.util.ZCollectionUtils;
import bralabex.sysmgt.auth.support.CurrentUserPrincipalShiroProvider;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.license.LicenseUtils;
import bralabex.sysmgt.util.ZSecurityUtils;

/**
 * Authentication Principal
 * <p>
 * Provides also basic accessing utilities for the current user.
 *
 */
public class UserPrincipal implements Serializable {

    private static final long serialVersionUID = -4164108285708130268L;

    /**
     * Stays null until the context refresh event; calling the static helpers earlier throws
     * NullPointerException.
     */
    private static transient CurrentUserPrincipalProvider provider;

    /**
     * Sets the provider on each context refresh; it must be added to
     * {@link ZSpringApplicationListener} after {@link LicenseUtils.ContextListener}.
     */
    public static class ContextRefreshEventUserPrincipalListener implements ContextRefreshEventListener {
        // use the context's provider if any, otherwise fall back to the shiro one
        @Override
        public void postContextRefresh(ApplicationContext applicationContext) {
            // Startup fails here if LicenseUtils.context is null when the context refreshes.
            Assert.notNull(LicenseUtils.context, "LicenseUtils.context is requried");
            // Any failure to find the bean, including none defined, falls back to the Shiro
            // provider.
            try {
                provider = applicationContext.getBean(CurrentUserPrincipalProvider.class);
            } catch (Exception e) {
                provider = CurrentUserPrincipalShiroProvider.INSTANCE;
            }
        }
    }

    // ------------------------------

    private transient String sessionId = "";

    /**
     * Holds a clone, so later changes to the passed user are not seen here.
     */
    private User userCopy;
    private String string0, string1, string2;
    private int int0, int1;
    private Object[] array;
    private Map<String, Object> map;


    public UserPrincipal(User user) {
        // Only a persisted user is accepted; a new or null user throws IllegalArgumentException.
        if (user == null || user.isNew()) {
            throw new IllegalArgumentException("[user] must be authenticated");
        }
        this.userCopy = user.clone();
        // Any error while reading the session is ignored and the id stays empty.
        try{
            this.sessionId=ZSecurityUtils.getSession().getId().toString();
        }catch(Exception e){
            ;
        }
    }

    public User getUser() {
        return this.userCopy;
    }

    /**
     * If no session, return an empty string
     */
    public String getSessionId() {
        return sessionId;
    }

    public String getId() {
        return this.userCopy.getId();
    }


    public String getString0() {
        return string0;
    }

    public void setString0(String string0) {
        this.string0 = string0;
    }

    public String getString1() {
        return string1;
    }

    public void setString1(String string1) {
        this.string1 = string1;
    }

    public String getString2() {
        return string2;
    }

    public void setString2(String string2) {
        this.string2 = string2;
    }


    public int getInt0() {
        return int0;
    }

    public void setInt0(int int0) {
        this.int0 = int0;
    }

    public int getInt1() {
        return int1;
    }

    public void setInt1(int int1) {
        this.int1 = int1;
    }

    public Object[] getArray() {
        return array;
    }

    public void setArray(Object[] array) {
        this.array = array;
    }

    /**
     * Reset {@link #array} to given length, return the instance.
     * 
     * @param length
     */
    public Object[] resetArray(int length) {
        // Replaces any earlier array; its entries start as null.
        this.array = new Object[length];
        return this.array;
    }

    /**
     * Gets array value with index
     * 
     * @param <T>
     * @param index
     * @return T
     */
    @SuppressWarnings("unchecked")
    public <T> T getArrayValue(int index) {
        // Throws NullPointerException if no array is set, and ArrayIndexOutOfBoundsException if
        // the index is out of range; a wrong type T fails at the caller's assignment.
        return (T) array[index];
    }


    /**
     * @see UserPrincipal#map
     */
    public Map<String, Object> getMap() {
        return this.map;
    }

    /**
     * @see UserPrincipal#map
     */
    public void setMap(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * ensure self.map != null
     * 
     * @return self.map
     */
    public Map<String, Object> ensureMap() {
        // Creates the map lazily, only on the first call.
        if (this.map == null) {
            this.map = ZCollectionUtils.stringMap();
        }
        return this.map;
    }

    /**
     * Gets map value with key, maybe `null` if no such key
     * 
     * @param <T>
     * @param key
     * @return T
     */
    @SuppressWarnings("unchecked")
    public <T> T getMapValue(String key) {
        return this.map == null ? null : (T) this.map.get(key);
    }

    @Override
    public String toString() {
        return "UserPrincipal:" + userCopy.getId();
    }

    // static utils

    public static boolean hasPrincipal() {
        // Asks with throwIfNotFound false, so a missing principal gives false instead of an
        // exception.
        return provider.getCurrent(false) != null;
    }

    public static UserPrincipal getCurrent(boolean throwIfNotFound) {
        return provider.getCurrent(throwIfNotFound);
    }

    public static UserPrincipal getCurrent() {
        return provider.getCurrent(true);
    }

    public static boolean isCurrentUser(User user) {
        // Uses getCurrent(), which throws when no principal exists, but only once user is
        // non-null.
        return user != null && Objects.equals(getCurrent().getId(), user.getId());
    }
}
