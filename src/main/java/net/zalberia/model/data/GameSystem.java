/*
 * Root object of a game system document, read by Simple XML with strict off so unmatched XML
 * content is ignored. It is always tagged with the GAME_SYSTEM data type.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import app.settings2.AppConstants;

@Root(strict = false)
@Namespace(reference = "http://www.zalberia.net/schema/gameSystemSchema")
public class GameSystem extends BaseRootEntry {

    public GameSystem() {
        this(false);
    }

    public GameSystem(boolean setDefaults) {
        // Always set up defaults, regardless of the argument
        super(true);

        // Set default data
        setDataType(AppConstants.DataType.GAME_SYSTEM);
    }

    @Override
    public GameSystem copy(boolean retainIdentity, boolean omitChildren) {
        // The new instance already has its defaults and data type from the constructor before the
        // base root data is copied onto it.
        GameSystem result = new GameSystem();

        super.copyToBaseRootEntry(result, retainIdentity, omitChildren);

        return result;
    }
}
