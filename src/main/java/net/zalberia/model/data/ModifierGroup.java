/*
 * Groups modifiers and nested modifier groups under shared BaseModifier data. Copying duplicates
 * the whole tree recursively with the same builder, identity flag and parent link.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

import app.catalogue.CatalogueBuilder;

public class ModifierGroup extends BaseModifier {

    @ElementList(required = false)
    private ArrayList<Modifier> modifiers = new ArrayList<>(0);
    @ElementList(required = false)
    private ArrayList<ModifierGroup> modifierGroups = new ArrayList<>(0);

    public ModifierGroup copy() {
        return copy(null, false, null);
    }

    public ModifierGroup copy(CatalogueBuilder catalogueBuilder, boolean retainIdentity, ILink parentLink) {
        ModifierGroup output = new ModifierGroup();

        super.copyToBaseModifier(catalogueBuilder, output, retainIdentity, parentLink);

        // Populate collection fields
        for (Modifier modifier : modifiers) {
            output.getModifiers().add(modifier.copy(catalogueBuilder, retainIdentity, parentLink));
        }

        for (ModifierGroup childModifierGroup : modifierGroups) {
            // Each child group copies its own modifiers and groups in turn.
            output.getModifierGroups().add(childModifierGroup.copy(catalogueBuilder, retainIdentity, parentLink));
        }

        return output;
    }

    public List<ModifierGroup> getModifierGroups() {
        return modifierGroups;
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }
}
