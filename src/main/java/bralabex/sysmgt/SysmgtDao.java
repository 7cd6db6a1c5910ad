package bralabex.sysmgt;

import java.util.List;

import org.apache.shiro.realm.Realm;

import bralabex.core.util.Filter;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.Feature;
import bralabex.sysmgt.domain.Hierarchical;
import bralabex.sysmgt.domain.IUser;
import bralabex.sysmgt.domain.Menu;
import bralabex.sysmgt.domain.Role;
import bralabex.sysmgt.domain.User;

/**
 * Data access for users, roles, features and menus, plus the security hooks the realm uses.
 */
public interface SysmgtDao
{

    CommonDao getCommonDao();

    SecurityValidator getSecurityValidator();

    /**
     * DefaultAuthorizingRealm calls this from afterPropertiesSet, passing itself.
     */
    void setRealm(Realm realm);

    void registerUser(IUser user);

    IUser updateUser(IUser user);

    void runAs(String username);

    List<Feature> getUserFeatures(String principal);

    List<String> getUserFeatureCodes(String principal);

    /**
     * A null kind is not filtered here; callers pass it through as they get it.
     */
    List<String> getUserFeatureCodes(String principal, Integer kind);

    /**
     * loadUsers decides whether the role's user relations are also fetched.
     */
    Role getRoleWithFeatureRelations(String role, boolean loadUsers);

    /**
     * The reset methods replace the whole relation set with the given list, not add to it.
     */
    Role resetRoleFeatures(Role role, List<Feature> features);

    Role getRoleWithUserRelations(String role, boolean loadFeatures);

    User resetUserRoles(User user, List<Role> roles);

    Role resetRoleUsers(Role role, List<User> users);

    List<String> getUserRoleIds(String principal);
    
    List<String> getUserRoleNames(String principal);

    User getUserWithRoleRelations(String username, boolean loadFeatures);

    /**
     * Copies the source user's authorization to the target.
     */
    void copyAuthorizationTo(User source, User target);

    void resetMenuFeatures(Menu managedEntity, List<Feature> features);

    /**
     * Gets the most top-level entities. The level depends on implementation of {@link Hierarchical#getParent()}.
     * 
     * @param entityClass
     *            the entity class
     * @param eagerLoadChildren
     *            whether to load child entities eagerly
     * @return the most top-level entities
     */
    <T extends Hierarchical> List<T> getToplevelEntities(Class<T> entityClass, boolean eagerLoadChildren);

    /**
     * Gets the available menus under the given parent, including sub menus.
     * 
     * @param parentId
     * @param resultFilter
     *            to filter result. Can be <code>null</code>
     * @return all available menus
     */
    List<Menu> getMenusUnder(String parentId, Filter<Menu> resultFilter);

    /**
     * Builds a menu tree from the given menus.
     * 
     * @param menus
     * @param builtinNode
     *            whether built-in nodes may be added to the tree
     * @return menu(s)
     */

    List<Menu> buildTree(List<Menu> menus, boolean builtinNode);

    /**
     * Persists the menu together with its feature.
     */
    void persistMenuWithFeature(Menu menu);

}
