/*
 * Implemented by objects that expose a list of category links.
 */
package net.zalberia.model.data;

import java.util.List;

public interface ICategorised {

    List<CategoryLink> getCategoryLinks();
}
