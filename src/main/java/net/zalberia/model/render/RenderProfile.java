/*
 * Render view of one profile: its name, type name, a reference number given by the caller, an
 * optional publication and page, and a characteristics list built on first access and then cached.
 * The publication and page are looked up through the roster manager only when renderReferences is
 * set.
 */
package net.zalberia.model.render;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.BaseData;
import net.zalberia.model.data.Characteristic;
import net.zalberia.model.data.INamed;
import net.zalberia.model.data.Profile;
import net.zalberia.model.roster.BaseSelectable;

import app.roster.RosterTextUtils;

public class RenderProfile implements Serializable, INamed {
    private String name;
    private String type;
    private String page;
    private String publication;
    private int reference;

    private Profile profile;
    private RenderRoster renderRoster;

    private List<RenderCharacteristic> renderCharacteristics;

    public RenderProfile(RenderRoster renderRoster, BaseSelectable profileOwner, Profile profile, int reference) {
        this.profile = profile;
        this.renderRoster = renderRoster;
        this.reference = reference;

        this.name = RosterTextUtils.emptyToNull(profile.getName());
        this.type = RosterTextUtils.emptyToNull(profile.getTypeName());

        // With references off, publication and page both stay null.
        if (renderRoster.isRenderReferences()) {
            final BaseData data = renderRoster.getRosterManager().getPublicationForInfo(profileOwner, profile);
            // No publication found gives an empty string rather than null, so callers can tell
            // "none found" from "references off"; page then stays null.
            if (data == null) {
                this.publication = "";
            } else {
                this.publication = data.getName();

                // A page of "0" counts as no page, the same as an empty one.
                if (!RosterTextUtils.isEmpty(profile.getPage()) && !profile.getPage().equals("0")) {
                    this.page = profile.getPage();
                }
            }
        }
    }

    /**
     * Built once, with one RenderCharacteristic per characteristic in the profile's order.
     */
    public List<RenderCharacteristic> getCharacteristics() {
        if (renderCharacteristics == null) {
            renderCharacteristics = new ArrayList<>();

            for (final Characteristic characteristic : profile.getCharacteristics()) {
                renderCharacteristics.add(new RenderCharacteristic(renderRoster, characteristic));
            }
        }

        return renderCharacteristics;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPage() {
        return page;
    }

    public String getPublication() {
        return publication;
    }

    public int getReference() {
        return reference;
    }

    public String getType() {
        return type;
    }
}
