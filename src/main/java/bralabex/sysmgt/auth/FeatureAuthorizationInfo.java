/*
 * Read-only Shiro authorization info built once from a user's features and role names. The
 * constructor keeps only features that have a non-empty code. It copies their codes and kinds into
 * two parallel arrays that share indexes, and it uses the codes as the string permissions.
 * getFeatureCodes either returns every code or scans the kinds array for matches. Every
 * add-permission method throws, so permissions cannot change after construction.
 */
package bralabex.sysmgt.auth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;

import bralabex.core.util.StringPatriciaTrieSet;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.sysmgt.domain.Feature;

public class FeatureAuthorizationInfo extends SimpleAuthorizationInfo {
    // holds feature codes, to build permissions
    protected String[] featureCodes;

    // feature kinds, parallel to featureCodes
    protected Integer[] featureKinds;

    protected Set<String> roleNames;

    /**
     * Leaves the arrays, permissions and roles null; a subclass using this must fill them itself.
     */
    protected FeatureAuthorizationInfo() {
    }

    public FeatureAuthorizationInfo(List<Feature> managedFeatures) {
        this(managedFeatures, null);
    }

    public FeatureAuthorizationInfo(List<Feature> managedFeatures, List<String> roleNames) {
        super();
        // A null or empty list gives empty arrays and an empty permission set, never null.
        if (!ZCollectionUtils.isEmpty(managedFeatures)) {
            // skip null features and features without code
            List<Feature> valids = new ArrayList<>(managedFeatures.size());
            for (Feature f : managedFeatures) {
                if (f != null && ZStringUtils.notEmpty(f.getCode())) {
                    valids.add(f);
                }
            }
            // Sized from the filtered list, so index i in both arrays refers to the same feature.
            // For example, [a with kind 1, null, b with empty code] gives codes [a] and kinds [1].
            this.featureCodes = new String[valids.size()];
            this.featureKinds = new Integer[valids.size()];
            int index = 0;
            for (Feature f : valids) {
                this.featureCodes[index] = f.getCode();
                // The kind may be null; such a code is returned only by getFeatureCodes(null).
                this.featureKinds[index] = f.getKind();
                ++index;
            }
            this.stringPermissions = new StringPatriciaTrieSet(featureCodes);
        } else {
            this.featureCodes = ZStringUtils.EMPTY_STRING_ARRAY;
            this.stringPermissions = Collections.emptySet();
            this.featureKinds = ZCollectionUtils.EMPTY_INTEGER_ARRAY;
        }

        // Null role names give an empty set, so getRoles never returns null.
        if (roleNames == null) {
            this.roleNames = Collections.emptySet();
        } else {
            this.roleNames = new StringPatriciaTrieSet(roleNames);
        }
    }

    /**
     * @param kind
     *            feature kind, null means all codes with feature
     */
    public Collection<String> getFeatureCodes(Integer kind) {
        if (kind == null) {
            // Returns the permission set itself rather than a copy, so it includes every kept code
            // whatever its kind.
            return this.stringPermissions;
        } else {
            List<String> match = new ArrayList<>(16);
            for (int i = 0; i < this.featureKinds.length; i++) {
                // Calling equals on the non-null argument means null entries in featureKinds are
                // skipped without error.
                if (kind.equals(this.featureKinds[i])) {
                    match.add(featureCodes[i]);
                }
            }
            return match;
        }
    }

    public Integer[] getFeatureKinds() {
        // Returns the internal array, so changes made by a caller also change this object.
        return featureKinds;
    }

    @Override
    public Set<String> getRoles() {
        return this.roleNames;
    }

    @Override
    public void addObjectPermission(Permission permission) {
        // The add methods throw because permissions are fixed at construction.
        throw new UnsupportedOperationException();
    }

    @Override
    public void addObjectPermissions(Collection<Permission> permissions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addStringPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addStringPermissions(Collection<String> permissions) {
        throw new UnsupportedOperationException();
    }

}
