/*
 * A catalogue root entry, which adds the game system it targets by id and revision, a library flag
 * and a list of links to other catalogues. The XML mapping uses a fixed namespace and strict set
 * to false, so unknown elements in the file don't fail the read. Loading goes through the
 * no-argument constructor and a new catalogue comes from the game system constructor. copy builds
 * a fresh target, reuses copyToBaseRootEntry, then adds this class's fields and links.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import app.settings2.AppConstants;

@Namespace(reference = "http://www.zalberia.net/schema/catalogueSchema")
@Root(strict = false)
public class Catalogue extends BaseRootEntry implements IFilteredQueryChild {

    // attributes
    @Attribute
    private String gameSystemId;
    @Attribute
    private int gameSystemRevision;

    @Attribute(required = false)
    private boolean library = false;

    // element lists
    @ElementList(required = false)
    private ArrayList<CatalogueLink> catalogueLinks;

    // other
    private boolean importRootEntries;

    public Catalogue() {
        this(false);
    }

    // catalogue link
    public List<CatalogueLink> getCatalogueLinks() {
        return catalogueLinks;
    }

    // game system id
    public String getGameSystemId() {
        return gameSystemId;
    }

    // game system revision
    public int getGameSystemRevision() {
        return gameSystemRevision;
    }

    public boolean isImportRootEntries() {
        return importRootEntries;
    }

    public boolean isLibrary() {
        return library;
    }

    public void setGameSystemId(String gameSystemId) {
        this.gameSystemId = gameSystemId;
    }

    public void setGameSystemRevision(int gameSystemRevision) {
        this.gameSystemRevision = gameSystemRevision;
    }

    public void setImportRootEntries(boolean importRootEntries) {
        this.importRootEntries = importRootEntries;
    }

    public void setLibrary(boolean library) {
        this.library = library;
    }

    /**
     * The data type is set here because it has no XML mapping, and catalogueLinks starts empty so
     * copy and getCatalogueLinks can add to it.
     */
    public Catalogue(boolean isNew) {
        super(isNew);
        setDataType(AppConstants.DataType.CATALOGUE);
        this.catalogueLinks = new ArrayList<>(0);
    }

    @Override
    public Catalogue copy(boolean fullCopy, boolean forExport) {
        // Built with isNew false, so the copy counts as saved and skips the default version and
        // revision, which copyToBaseRootEntry overwrites anyway.
        Catalogue target = new Catalogue(false);

        // base model
        copyToBaseRootEntry(target, fullCopy, forExport);

        // attributes
        target.setLibrary(library);
        target.setGameSystemId(gameSystemId);
        target.setGameSystemRevision(gameSystemRevision);

        // element list
        for(CatalogueLink catalogueLink : catalogueLinks) {
            target.getCatalogueLinks().add(catalogueLink.copy(fullCopy, forExport));
        }

        return target;
    }

    /**
     * Starts a new catalogue bound to the given game system, recording its id and its current
     * revision; gameSystem must not be null.
     */
    public Catalogue(GameSystem gameSystem) {
        this(true);
        this.gameSystemId = gameSystem.getId();
        this.gameSystemRevision = gameSystem.getRevision();
    }
}
