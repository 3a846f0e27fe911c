/*
 * Holds the shared header and contents of a top-level data file and maps them to XML through
 * Simple XML annotations. The header covers the format version, revision, author details and
 * readme, and the contents are fourteen lists of publications, types, entries, links, rules and
 * shared definitions. The constructor starts every list empty, and for a new entry it also sets a
 * default version and a revision of 1; subclasses then set their own data type.
 * copyToBaseRootEntry is the step a subclass's copy calls: it copies the base data and attributes,
 * then appends a copy of each list element to the target through its getters, which return the
 * live lists.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import app.settings2.AppConstants;

public abstract class BaseRootEntry extends BaseData {

    // attributes
    @Attribute
    private String zalbeRiaVersion;
    /**
     * dataType has no XML annotation, so it is not read from the file; code sets it, as
     * Catalogue's constructor does through setDataType.
     */
    private AppConstants.DataType dataType;

    @Attribute
    private int revision;

    @Attribute(required = false)
    private String authorName;

    @Attribute(required = false)
    private String authorContact;

    @Attribute(required = false)
    private String authorUrl;

    /**
     * flat, filePath and saved have no annotation and exist only in memory; copyToBaseRootEntry
     * carries over flat and filePath but not saved, so a copy keeps the saved value its own
     * constructor gave it.
     */
    private boolean flat;

    // elements
    @Element(required = false)
    private String readme;

    // element lists
    @ElementList(required = false)
    private ArrayList<Publication> publications;
    @ElementList(required = false)
    private ArrayList<CostType> costTypes;
    @ElementList(required = false)
    private ArrayList<ProfileType> profileTypes;
    @ElementList(required = false)
    private ArrayList<CategoryEntry> categoryEntries;
    @ElementList(required = false)
    private ArrayList<ForceEntry> forceEntries;
    @ElementList(required = false)
    private ArrayList<SelectionEntry> selectionEntries;
    @ElementList(required = false)
    private ArrayList<EntryLink> entryLinks;
    @ElementList(required = false)
    private ArrayList<Rule> rules;
    @ElementList(required = false)
    private ArrayList<InfoLink> infoLinks;
    @ElementList(required = false)
    private ArrayList<SelectionEntry> sharedSelectionEntries;
    @ElementList(required = false)
    private ArrayList<SelectionEntryGroup> sharedSelectionEntryGroups;
    @ElementList(required = false)
    private ArrayList<Profile> sharedProfiles;
    @ElementList(required = false)
    private ArrayList<Rule> sharedRules;
    @ElementList(required = false)
    private ArrayList<InfoGroup> sharedInfoGroups;

    // other
    private String filePath;

    // true unless the entry was created as new
    private boolean saved;

    /**
     * isNew separates building a fresh entry from one the deserializer fills: only a new entry
     * gets the default version string and revision 1, while a loaded one takes both required
     * attributes from the XML.
     */
    protected BaseRootEntry(boolean isNew) {
        super(isNew);

        if (isNew) {
            this.zalbeRiaVersion = "2.03";
            this.revision = 1;
        }

        // Every list starts empty so the getters and the copy loops never meet null on a freshly
        // constructed entry; a capacity of 0 reserves no room until the first add.
        publications = new ArrayList<>(0);
        costTypes = new ArrayList<>(0);
        profileTypes = new ArrayList<>(0);
        categoryEntries = new ArrayList<>(0);
        forceEntries = new ArrayList<>(0);
        selectionEntries = new ArrayList<>(0);
        entryLinks = new ArrayList<>(0);
        rules = new ArrayList<>(0);
        infoLinks = new ArrayList<>(0);
        sharedSelectionEntries = new ArrayList<>(0);
        sharedSelectionEntryGroups = new ArrayList<>(0);
        sharedProfiles = new ArrayList<>(0);
        sharedRules = new ArrayList<>(0);
        sharedInfoGroups = new ArrayList<>(0);

        this.saved = !isNew;
    }

    /**
     * Copies are appended rather than replacing the target's lists, so the target should come
     * straight from a constructor, as Catalogue.copy does with new Catalogue(false); a target that
     * already holds elements keeps them beside the new ones. fullCopy and forExport pass unchanged
     * to every element copy, and the base data copy gets null for its cost-merging link.
     */
    protected void copyToBaseRootEntry(BaseRootEntry target, boolean fullCopy, boolean forExport) {
        // base data
        super.copyToBaseData(target, fullCopy, forExport, null);

        // attributes
        target.setRevision(revision);
        target.setZalbeRiaVersion(zalbeRiaVersion);
        target.setAuthorName(authorName);
        target.setAuthorContact(authorContact);
        target.setAuthorUrl(authorUrl);
        target.setDataType(dataType);
        target.setFlat(flat);

        // other
        target.setFilePath(filePath);

        // element lists
        for (Publication publication : publications) {
            target.getPublications().add(publication.copy(fullCopy, forExport));
        }

        for (CostType costType : costTypes) {
            target.getCostTypes().add(costType.copy(fullCopy, forExport));
        }

        for (ProfileType profileType : profileTypes) {
            target.getProfileTypes().add(profileType.copy(fullCopy, forExport));
        }

        for (CategoryEntry categoryEntry : categoryEntries) {
            target.getCategoryEntries().add(categoryEntry.copy(fullCopy, forExport));
        }

        for (ForceEntry forceEntry : forceEntries) {
            target.getForceEntries().add(forceEntry.copy(fullCopy, forExport));
        }

        for (SelectionEntry selectionEntry : selectionEntries) {
            target.getSelectionEntries().add(selectionEntry.copy(fullCopy, forExport));
        }

        for (EntryLink entryLink : entryLinks) {
            target.getEntryLinks().add(entryLink.copy(fullCopy, forExport));
        }

        for (Rule rule : rules) {
            // Rules and info links in the main lists use the five-argument copy with no data
            // index, no link and forSave false, while sharedRules further down uses the
            // two-argument copy.
            target.getRules().add(rule.copy(null, fullCopy, forExport, null, false));
        }

        for (InfoLink infoLink : infoLinks) {
            target.getInfoLinks().add(infoLink.copy(null, fullCopy, forExport, null, false));
        }

        for (SelectionEntry sharedSelectionEntry : sharedSelectionEntries) {
            target.getSharedSelectionEntries().add(sharedSelectionEntry.copy(fullCopy, forExport));
        }

        for (SelectionEntryGroup sharedSelectionEntryGroup : sharedSelectionEntryGroups) {
            target.getSharedSelectionEntryGroups().add(sharedSelectionEntryGroup.copy(fullCopy, forExport));
        }

        for (Profile sharedProfile : sharedProfiles) {
            target.getSharedProfiles().add(sharedProfile.copy(fullCopy, forExport));
        }

        for (Rule sharedRule : sharedRules) {
            target.getSharedRules().add(sharedRule.copy(fullCopy, forExport));
        }

        for (InfoGroup sharedInfoGroup : sharedInfoGroups) {
            target.getSharedInfoGroups().add(sharedInfoGroup.copy(fullCopy, forExport));
        }
    }

    public String getAuthorContact() {
        return authorContact;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public String getZalbeRiaVersion() {
        return zalbeRiaVersion;
    }

    /**
     * Like the other list getters, this returns the live list and not a copy, so adding to it, as
     * copyToBaseRootEntry does on its target, changes this entry directly.
     */
    public List<CategoryEntry> getCategoryEntries() {
        return categoryEntries;
    }

    public List<CostType> getCostTypes() {
        return costTypes;
    }

    public AppConstants.DataType getDataType() {
        return dataType;
    }

    public List<EntryLink> getEntryLinks() {
        return entryLinks;
    }

    public String getFilePath() {
        return filePath;
    }

    public List<ForceEntry> getForceEntries() {
        return forceEntries;
    }

    public List<InfoLink> getInfoLinks() {
        return infoLinks;
    }

    public List<ProfileType> getProfileTypes() {
        return profileTypes;
    }

    public List<Publication> getPublications() {
        return publications;
    }

    public String getReadme() {
        return readme;
    }

    public int getRevision() {
        return revision;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public List<SelectionEntry> getSelectionEntries() {
        return selectionEntries;
    }

    public List<InfoGroup> getSharedInfoGroups() {
        return sharedInfoGroups;
    }

    public List<Profile> getSharedProfiles() {
        return sharedProfiles;
    }

    public List<Rule> getSharedRules() {
        return sharedRules;
    }

    public List<SelectionEntry> getSharedSelectionEntries() {
        return sharedSelectionEntries;
    }

    public List<SelectionEntryGroup> getSharedSelectionEntryGroups() {
        return sharedSelectionEntryGroups;
    }

    public boolean isFlat() {
        return flat;
    }

    /**
     * False only for an entry constructed as new, until setSaved changes it.
     */
    public boolean isSaved() {
        return saved;
    }

    public void setAuthorContact(String authorContact) {
        this.authorContact = authorContact;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public void setZalbeRiaVersion(String zalbeRiaVersion) {
        this.zalbeRiaVersion = zalbeRiaVersion;
    }

    /**
     * It is final, so the call from Catalogue's constructor cannot dispatch to an override in a
     * subclass that is not fully built yet.
     */
    public final void setDataType(AppConstants.DataType dataType) {
        this.dataType = dataType;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setReadme(String readme) {
        this.readme = readme;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Root types must override this; the base form always throws IllegalStateException, so a
     * subclass without its own copy fails on the first copy instead of returning a partial object.
     */
    @Override
    public BaseRootEntry copy(boolean fullCopy, boolean forExport) {
        throw new IllegalStateException();
    }
}
