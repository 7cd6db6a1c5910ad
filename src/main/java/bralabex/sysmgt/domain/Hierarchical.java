/*
 * Contract for tree nodes that expose an ordering value, a parent and children.
 */
package bralabex.sysmgt.domain;

import java.util.List;

public interface Hierarchical {

	Double getOrdinal();

	Hierarchical getParent();

	List<? extends Hierarchical> getChildren();

}
