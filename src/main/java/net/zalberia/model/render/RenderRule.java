/*
 * Captures one rule of a selectable for rendering, together with its 1-based position among that
 * selectable's rules and the display text taken from the rule. When the owning RenderRoster has
 * references enabled, the constructor asks the roster engine which publication the rule belongs to
 * and records that publication's name and the rule's page.
 */
package net.zalberia.model.render;

import java.io.Serializable;

import net.zalberia.model.data.BaseData;
import net.zalberia.model.data.INamed;
import net.zalberia.model.data.Rule;
import net.zalberia.model.roster.BaseSelectable;

import app.roster.RosterTextUtils;

public class RenderRule implements Serializable, INamed
{
  private Rule rule;
  private RenderRoster renderRoster;
  private int reference;
  private String name;
  private String description;
  private String publication;
  private String page;

  public RenderRule(RenderRoster rr, BaseSelectable baseSelectable, Rule rule, int reference)
  {
    this.rule = rule;
    this.renderRoster = rr;
    this.reference = reference;
    this.name = RosterTextUtils.emptyToNull(rule.getName());
    this.description = RosterTextUtils.emptyToNull(rule.getDescription());

    // With references off, publication and page stay null. When the lookup finds no publication,
    // publication is set to "" and page stays null. The page is kept only when it is non-empty and
    // not "0", so a page of "0" renders as no page.
    if(rr.isRenderReferences() == true)
    {
      BaseData publicationData = rr.getRosterManager().getPublicationForInfo(baseSelectable, rule);
      if(publicationData == null)
      {
        this.publication = "";
      }
      else
      {
        this.publication = publicationData.getName();
        if((RosterTextUtils.isEmpty(rule.getPage()) == false) &&
            (rule.getPage().equals("0") == false))
        {
          this.page = rule.getPage();
        }
      }
    }
  }

  public String getDescription()
  {
    return description;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public String getPage()
  {
    return page;
  }

  public String getPublication()
  {
    return publication;
  }

  public int getReference()
  {
    return reference;
  }
}
