/*
 * Groups profiles, rules, nested info groups and info links under shared BaseInfo data. One
 * protected copy routine does the work: it copies the base info, stops there if children are
 * omitted, and otherwise copies each child list in turn with the same builder, identity flag and
 * parent link. Nested groups copy recursively.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

import app.catalogue.CatalogueBuilder;

public class InfoGroup extends BaseInfo {

    @ElementList(required = false)
    private ArrayList<Profile> profiles;
    @ElementList(required = false)
    private ArrayList<Rule> rules;
    @ElementList(required = false)
    private ArrayList<InfoGroup> infoGroups;
    @ElementList(required = false)
    private ArrayList<InfoLink> infoLinks;

    public InfoGroup() {
        this(false);
    }

    public InfoGroup(boolean setDefaults) {
        // Call through
        super(setDefaults);

        // Initialize array lists
        profiles = new ArrayList<>(0);
        rules = new ArrayList<>(0);
        infoGroups = new ArrayList<>(0);
        infoLinks = new ArrayList<>(0);
    }

    /**
     * asInfoLink reaches the base copy for this group only, and every child is copied with false.
     */
    protected InfoGroup copy(CatalogueBuilder catalogueBuilder, boolean retainIdentity, boolean omitChildren, ILink parentLink, boolean asInfoLink) {
        InfoGroup output = new InfoGroup();

        super.copyToBaseInfo(catalogueBuilder, output, retainIdentity, omitChildren, parentLink, asInfoLink);

        // Check if children should be omitted and return if so
        if (omitChildren) return output;

        for (Profile profile : profiles) {
            output.getProfiles().add(profile.copy(catalogueBuilder, retainIdentity, omitChildren, parentLink, false));
        }

        for (Rule rule : rules) {
            output.getRules().add(rule.copy(catalogueBuilder, retainIdentity, omitChildren, parentLink, false));
        }

        for (InfoGroup infoGroup : infoGroups) {
            output.getInfoGroups().add(infoGroup.copy(catalogueBuilder, retainIdentity, omitChildren, parentLink, false));
        }

        for (InfoLink infoLink : infoLinks) {
            output.getInfoLinks().add(infoLink.copy(catalogueBuilder, retainIdentity, omitChildren, parentLink, false));
        }

        return output;
    }

    public InfoGroup copy(CatalogueBuilder catalogueBuilder, ILink parentLink, boolean asInfoLink) {
        // Public entry that never retains identity and never omits children.
        return copy(catalogueBuilder, false, false, parentLink, asInfoLink);
    }

    @Override
    public InfoGroup copy(boolean retainIdentity, boolean omitChildren) {
        // Passes no builder or parent link, and asInfoLink is false.
        return copy(null, retainIdentity, omitChildren, null, false);
    }

    /**
     * Each getter returns the live list, so changes show up in this group.
     */
    public List<InfoGroup> getInfoGroups() {
        return infoGroups;
    }

    public List<InfoLink> getInfoLinks() {
        return infoLinks;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    public List<Rule> getRules() {
        return rules;
    }
}
