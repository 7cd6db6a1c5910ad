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

    void runAs(String anotherUserId);

    List<Feature> getUserFeatures(String userId);

    List<String> getUserFeatureCodes(String userId);

    /**
     * A null featureKind is not filtered here; callers pass it through as they get it.
     */
    List<String> getUserFeatureCodes(String userId, Integer featureKind);

    /**
     * fetchFeature decides whether each relation's feature is also fetched.
     */
    Role getRoleWithFeatureRelations(String roleId, boolean fetchFeature);

    /**
     * The reset methods replace the whole relation set with the given list, not add to it.
     */
    Role resetRoleFeatures(Role role, List<Feature> features);

    Role getRoleWithUserRelations(String roleId, boolean fetchUser);

    User resetUserRoles(User user, List<Role> roles);

    Role resetRoleUsers(Role role, List<User> users);

    List<String> getUserRoleIds(String userId);
    
    List<String> getUserRoleNames(String userId);

    User getUserWithRoleRelations(String userId, boolean fetchRole);

    /**
     * Copies the source user's authorization to the target.
     */
    void copyAuthorizationTo(User source, User target);

    void resetMenuFeatures(Menu menu, List<Feature> features);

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
     * @param ignoreOrphan
     *            whether menus whose parent is not among the given menus are left out instead of
     *            being added as roots
     * @return menu(s)
     */

    List<Menu> buildTree(List<Menu> menus, boolean ignoreOrphan);

    /**
     * Persists the menu together with its feature.
     */
    void persistMenuWithFeature(Menu menu);

}
