package bralabex.sysmgt.auth;

/**
 * Looked up from the Spring context by UserPrincipal after refresh.
 */
public interface CurrentUserPrincipalProvider {

    /**
     * Gets the {@link UserPrincipal current user}.
     * 
     * @param throwIfNotFound
     *            whether to throw when the principal cannot be found
     */
    UserPrincipal getCurrent(boolean throwIfNotFound);
}
