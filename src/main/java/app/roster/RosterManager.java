/*
 * Keeps the editing state for one roster: the game system, the loaded catalogues keyed by ID, the
 * force entries drawn from them, the cost types in play and the current selection. Most methods
 * throw IllegalArgumentException until both a roster and a game system are set, so initialize or
 * setGameSystem has to run first. Selecting an element or catalogue rebuilds the entries that can
 * be added under it. Adding or removing a force records or drops its parent in a map and rebuilds
 * the cost types, which also prunes roster cost limits whose type is gone.
 */
package app.roster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.CatalogueLink;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.CostType;
import net.zalberia.model.data.ForceEntry;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.roster.BaseRosterElement;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import app.comparator.NameComparator;

public class RosterManager implements Serializable {
   private Roster                  roster;
   /**
    * When true, the constructor creates the roster and reset may clear or replace it; when false,
    * addForce, removeForce and getForceDepth are refused.
    */
   private final boolean           ownsRoster;
   private GameSystem              gameSystem;
   /**
    * Filled from the map given to setGameSystem; getCatalogue and catalogue-link lookups use its
    * keys.
    */
   private final Map<String, Catalogue>   catalogues;
   private Catalogue               selectedCatalogue;
   /**
    * Rebuilt by updateCostTypes: the game system's types, then a catalogue's types appended once
    * for each force that uses that catalogue.
    */
   private final List<CostType>           costTypes;
   /**
    * Every force entry of the game system and of all catalogues, nested ones included, so
    * findForceEntry can resolve an entry at any depth.
    */
   private final List<ForceEntry>         forceEntries;
   private BaseRosterElement       selectedElement;
   /**
    * Entries offered for adding under selectedElement, rebuilt by updateAvailableEntries.
    */
   private final List<ForceEntry>         availableEntries;
   private final List<GameSystem>         gameSystems;
   private ForceEntry              selectedEntry;
   /**
    * Only addForce fills this, so a force it did not create has no parent here: removeForce throws
    * for such a force and getForceDepth returns 0.
    */
   private final HashMap<Force, BaseRosterElement>  parents;

   /**
    * With ownsRoster true a fresh roster is created and selected; otherwise the roster stays null
    * until initialize supplies one.
    */
   public RosterManager(boolean ownsRoster) {
      this.ownsRoster = ownsRoster;
      if(ownsRoster)
         setRoster(new Roster(true));

      parents = new HashMap<>();
      gameSystems = new ArrayList<>();
      catalogues = new HashMap<>();
      costTypes = new ArrayList<>();
      forceEntries = new ArrayList<>();
      availableEntries = new ArrayList<>();
   }

   /**
    * Walks catalogue links transitively and returns every reachable catalogue keyed by ID; all
    * missing targets are gathered first and then reported together in one RosterException. The
    * start catalogue is included only if a link cycle leads back to it.
    */
   public static Map<String, Catalogue> findLinkedCatalogues(Catalogue catalogue, Map<String,
           Catalogue> catalogues) throws RosterException{
      Map<String, Catalogue> linkedCatalogues = new HashMap<>();
      List<ErrorEntry> errors = new ArrayList<>();
      RosterManager.collectLinkedCatalogues(catalogue, catalogues, linkedCatalogues, errors);
      if(!errors.isEmpty())
         throw new RosterException("There was an error finding one or more data files.", errors);
      return linkedCatalogues;
   }

   private static void collectLinkedCatalogues(Catalogue catalogue, Map<String,
           Catalogue> catalogues, Map<String, Catalogue> linkedCatalogues, List<ErrorEntry> errors){

      for(CatalogueLink catalogueLink : catalogue.getCatalogueLinks()){
         // Already collected targets are skipped, which ends the recursion on link cycles; a
         // missing target is not collected, so it is reported once for each link naming it.
         if(linkedCatalogues.containsKey(catalogueLink.getTargetId()))
            continue;

         Catalogue linkedCatalogue = catalogues.get(catalogueLink.getTargetId());
         if(linkedCatalogue == null){
            errors.add(new ErrorEntry(catalogueLink, "No catalogue found with ID " +
                                                     catalogueLink.getTargetId()));
         }else{
            // The import flag is set on the shared catalogue object by the first link that reaches
            // it. For example, if A links B then C and B links C, C gets B's flag.
            linkedCatalogue.setImportRootEntries(catalogueLink.isImportRootEntries());
            linkedCatalogues.put(linkedCatalogue.getId(), linkedCatalogue);
            collectLinkedCatalogues(linkedCatalogue, catalogues, linkedCatalogues, errors);
         }
      }
   }

   /**
    * Forces whose catalogue ID is not loaded add no types; a limit on a type that came only from a
    * removed force's catalogue is dropped afterwards.
    */
   private void updateCostTypes(){
      if(!isInitialized())
         throw new IllegalArgumentException();

      costTypes.clear();
      costTypes.addAll(gameSystem.getCostTypes());

      for(Force force : getAllForces()){
         BaseRootEntry rootEntry = getCatalogue(force.getCatalogueId());
         if(rootEntry == null)
            continue;

         costTypes.addAll(rootEntry.getCostTypes());
      }

      // iterate over a copy, since limits without a cost type are removed from the roster's list
      for(Cost cost : new ArrayList<>(getCostLimits())){
         CostType costType = findCostType(cost.getTypeId());
         if(costType == null)
            roster.getCostLimits().remove(cost);
      }
   }

   /**
    * For the roster: the game system's top-level entries plus those of the selected catalogue and
    * its linked catalogues. For a force: the child entries of that force's entry. Any other
    * element type throws.
    */
   private void updateAvailableEntries(){
      if(!isInitialized())
         throw new IllegalArgumentException();

      availableEntries.clear();

      if(selectedElement instanceof Roster){
         availableEntries.addAll(gameSystem.getForceEntries());
         if(selectedCatalogue != null)
            addCatalogueEntries(selectedCatalogue);
      }else if(selectedElement instanceof Force){
         Force force = (Force) selectedElement;
         ForceEntry forceEntry = findForceEntry(force.getEntryId());
         if(forceEntry != null)
            availableEntries.addAll(forceEntry.getForceEntries());
      }else{
         throw new IllegalArgumentException();
      }

      if(selectedEntry != null){
         // Re-resolves the selection by ID among the new entries; it becomes null when the entry
         // is no longer offered.
         selectedEntry = findAvailableEntry(selectedEntry.getId());
      }
   }

   private void setRoster(Roster roster){
      this.roster = roster;
      // The selection moves to the new roster so the next updateAvailableEntries takes the roster
      // branch.
      selectedElement = roster;
   }

   /**
    * Depth-first, each force before its sub-forces, with the siblings at every level sorted by
    * NameComparator on copies, leaving the roster's lists unchanged. Example: top-level B with
    * children Z and Y, plus A, gives A, B, Y, Z.
    */
   public static List<Force> flattenForces(Roster roster){
      List<Force> forces = new ArrayList<>(roster.getForces());
      Collections.sort(forces, new NameComparator());
      List<Force> flattenedForces = new ArrayList<>();
      for(Force force : forces){
         flattenedForces.add(force);
         addSubForces(force, flattenedForces);
      }
      return flattenedForces;
   }

   /**
    * Linked catalogues are only searched among the loaded ones, and missing targets are skipped.
    * Each catalogue is visited once, so cyclic or shared links add their entries only once.
    */
   private void addCatalogueEntries(Catalogue catalogue){
      // A fresh visited set for each top-level call.
      addCatalogueEntries(catalogue, new HashSet<String>());
   }

   private void addCatalogueEntries(Catalogue catalogue, Set<String> visited){
      // Set.add returns false when the ID is already present, so a catalogue reached a second time
      // is skipped.
      if(!visited.add(catalogue.getId()))
         return;
      availableEntries.addAll(catalogue.getForceEntries());
      for(CatalogueLink catalogueLink : catalogue.getCatalogueLinks()){
         Catalogue linkedCatalogue = getCatalogue(catalogueLink.getTargetId());
         if(linkedCatalogue == null)
            continue;
         addCatalogueEntries(linkedCatalogue, visited);
      }
   }

   /**
    * Adds the entry before its children, recursively, so nested entries are flattened into the
    * list.
    */
   private void addEntryTree(ForceEntry forceEntry, List<ForceEntry> listToUpdate){
      listToUpdate.add(forceEntry);
      for(ForceEntry subForceEntry : forceEntry.getForceEntries())
         addEntryTree(subForceEntry, listToUpdate);
   }

   private ForceEntry findForceEntry(String id){
      if(!isInitialized() || id == null)
         throw new IllegalArgumentException();

      for(ForceEntry forceEntry : forceEntries)
         if(forceEntry.getId().equals(id))
            return forceEntry;

      return null;
   }

   /**
    * Same ordering rule as flattenForces, applied to one force's children.
    */
   private static void addSubForces(Force force, List<Force> flattenedForces){
      if(force.getForces().isEmpty())
         return;

      List<Force> subForces = new ArrayList<>(force.getForces());
      Collections.sort(subForces, new NameComparator());
      for(Force subForce : subForces){
         flattenedForces.add(subForce);
         addSubForces(subForce, flattenedForces);
      }
   }

   public Roster getRoster(){
      return roster;
   }

   public boolean hasGameSystem(){
      return gameSystem != null;
   }

   public boolean isInitialized(){
      return hasRoster() && hasGameSystem();
   }

   public boolean isOwnsRoster(){
      return ownsRoster;
   }

   public boolean hasRoster(){
      return roster != null;
   }

   /**
    * Removes sub-forces depth-first before detaching this force from its recorded parent, then
    * returns whether that final list removal found the force. Cost types are rebuilt after each
    * removal, nested ones included.
    */
   public boolean removeForce(Force force){
      if(force == null || !isInitialized() || !isOwnsRoster())
         throw new IllegalArgumentException();

      // Handle subForces
      List<Force> forces = new ArrayList<>();
      for(Force subForce : force.getForces()) // copied first, since the recursive call removes from force.getForces()
         forces.add(subForce);
      for(Force subForce : forces)
         removeForce(subForce);

      // A missing parent is null, which falls to the throwing branch.
      BaseRosterElement parent = parents.get(force);
      boolean code;
      if(parent instanceof Roster){
         code = roster.getForces().remove(force);
      }else if(parent instanceof Force){
         Force forceParent = (Force) parent;
         code = forceParent.getForces().remove(force);
      }else{
         throw new IllegalArgumentException();
      }

      parents.remove(force);
      // The removed force's catalogue may have been the only source of some cost types.
      updateCostTypes();
      return code;
   }

   /**
    * Copies into the manager's own list, so later changes to the argument do not reach it.
    */
   public void setGameSystems(List<GameSystem> gameSystems){
      this.gameSystems.clear();
      this.gameSystems.addAll(gameSystems);
   }

   public void setCostLimit(String typeId, double value){ // a negative value removes the cost limit
      if(!isInitialized() || typeId == null)
         throw new IllegalArgumentException();

      // Cases: no limit and value at least 0 creates one if the type is known, and silently does
      // nothing if it is not; a limit with a negative value is removed; a limit with value at
      // least 0 is updated; no limit with a negative value changes nothing. Example: ("pts", 1000)
      // then ("pts", -1) adds and then removes the limit.
      Cost cost = findCostLimit(typeId);
      if(cost == null && value >= 0){
         CostType costType = findCostType(typeId);
         if(costType == null)
            return;
         cost = new Cost(costType);
         cost.setValue(value);
         roster.getCostLimits().add(cost);
      }else if(cost != null && value < 0){
         roster.getCostLimits().remove(cost);
      }else if(cost != null){
         cost.setValue(value);
      }

   }

   public void setSelectedCatalogue(Catalogue catalogue){
      if(!isInitialized() || catalogue == null)
         throw new IllegalArgumentException();

      selectedCatalogue = catalogue;
      // The catalogue only affects the result when the roster is the selected element.
      updateAvailableEntries();
   }

   public void setSelectedEntry(ForceEntry entry){
      if(entry == null || !isInitialized())
         throw new IllegalArgumentException();

      // Sets the selection without rebuilding the available entries.
      selectedEntry = entry;
   }

   public void setSelectedElement(BaseRosterElement element){
      if(!isInitialized() || element == null)
         throw new IllegalArgumentException();

      selectedElement = element;
      updateAvailableEntries();
   }

   public void setGameSystem(GameSystem gameSystem, Map<String, Catalogue> catalogues){
      if(gameSystem == null || catalogues == null || !hasRoster())
         throw new IllegalArgumentException();

      // Same game system ID: returns early and keeps the current catalogues, even if a different
      // map is passed.
      if(this.gameSystem != null && this.gameSystem.getId().equals(gameSystem.getId()))
         return;

      // Clears all state derived from the old game system, and also the forces of an owned roster.
      reset(false);
      // reset(false) leaves the selection alone for a roster the manager does not own, so it could
      // still be a force; the roster is selected so the rebuild takes the roster branch.
      selectedElement = roster;
      this.gameSystem = gameSystem;
      if(isOwnsRoster())
         roster.setGameSystem(gameSystem);
      this.catalogues.putAll(catalogues);

      for(ForceEntry forceEntry : this.gameSystem.getForceEntries())
         addEntryTree(forceEntry, forceEntries);

      for(Catalogue catalogue : this.catalogues.values()){
         for(ForceEntry forceEntry : catalogue.getForceEntries()){
            addEntryTree(forceEntry, forceEntries);
         }
      }

      // Both calls need isInitialized, which is true only once gameSystem is set above; cost types
      // come from the forces' catalogues, and the entries from the selection.
      updateCostTypes();
      updateAvailableEntries();
   }

   public void initialize(Roster roster, GameSystem gameSystem, Map<String, Catalogue> catalogues){
      if(roster == null || gameSystem == null || catalogues == null)
         throw new IllegalArgumentException();

      // The roster is set first because setGameSystem requires hasRoster.
      setRoster(roster);
      setGameSystem(gameSystem, catalogues);
   }

   /**
    * Returns the first rule that fails, checking for forces before the roster name, or null when
    * both pass.
    */
   public ErrorEntry validate(){
      if(!isInitialized())
         throw new IllegalArgumentException();

      if(gameSystem == null)
         return new ErrorEntry(roster, "You must select a game system");
      if(getAllForces().isEmpty())
         return new ErrorEntry(roster, "You must add at least one force");
      if(RosterTextUtils.isEmpty(getRoster().getName()))
         return new ErrorEntry(roster, "Roster must have a name");

      return null;
   }

   public Force addForce(){
      if(!isInitialized() || !canAddForce() || !isOwnsRoster())
         throw new IllegalArgumentException();

      Force force = new Force(selectedCatalogue, selectedEntry, true);

      // The new force goes under the selected element and is recorded in parents so removeForce
      // and getForceDepth can find it later.
      if(selectedElement instanceof Roster){
         roster.getForces().add(force);
      }else if(selectedElement instanceof Force){
         Force forceParent = (Force) selectedElement;
         forceParent.getForces().add(force);
      }else{
         throw new IllegalArgumentException();
      }

      parents.put(force, selectedElement);
      // Its catalogue may bring new cost types.
      updateCostTypes();
      return force;
   }

   public boolean canAddForce(){
      return roster != null && gameSystem != null && selectedElement != null &&
             selectedCatalogue != null && selectedEntry != null;
   }

   /**
    * The roster always qualifies; a force qualifies only if its entry is found and has child
    * entries.
    */
   public boolean canHaveForces(BaseRosterElement baseRosterElement){
      if(!isInitialized())
         throw new IllegalArgumentException();
      if(baseRosterElement instanceof Roster){
         return true;
      }else if(baseRosterElement instanceof Force){
         Force force = (Force) baseRosterElement;
         ForceEntry forceEntry = findForceEntry(force.getEntryId());
         return forceEntry != null && !forceEntry.getForceEntries().isEmpty();
      }else{
         return false;
      }
   }

   /**
    * With newRoster true an owned roster is replaced and a roster the manager does not own is
    * dropped. With false only an owned roster's forces are cleared. Either way all game-system
    * state is cleared, so isInitialized is false afterwards.
    */
   public void reset(boolean newRoster){
      if(newRoster){
         if(isOwnsRoster()){
            setRoster(new Roster(true));
         }else{
            this.roster = null;
            selectedElement = null;
         }
      }else{
         if(isOwnsRoster()){
            roster.getForces().clear();
            selectedElement = roster;
         }
      }
      parents.clear();

      gameSystem = null;
      catalogues.clear();
      selectedCatalogue = null;
      forceEntries.clear();
      availableEntries.clear();
      selectedEntry = null;
      costTypes.clear();
   }

   /**
    * Builds a new sorted, flattened list on each call.
    */
   public List<Force> getAllForces(){
      if(!isInitialized())
         throw new IllegalArgumentException();
      return flattenForces(roster);
   }

   public Catalogue getCatalogue(String id){
      if(!isInitialized() || id == null)
         throw new IllegalArgumentException();
      return catalogues.get(id);
   }

   public Map<String, Catalogue> getCatalogues(){
      if(!isInitialized())
         throw new IllegalArgumentException();
      // The live map is returned, so changes to it affect later lookups.
      return catalogues;
   }

   public CostType findCostType(String typeId){
      if(!isInitialized() || typeId == null)
         throw new IllegalArgumentException();

      // Linear search; the first type with a matching ID wins.
      for(CostType costType : getCostTypes())
         if(costType.getId().equals(typeId))
            return costType;
      return null;
   }

   public List<CostType> getCostTypes(){
      if(!isInitialized())
         throw new IllegalArgumentException();
      return costTypes;
   }

   public boolean isCostLimitsEnabled(){ // limits need a cost type from the game system or a force's catalogue
      return isInitialized() && !costTypes.isEmpty();
   }

   public List<ForceEntry> getAvailableEntries(){
      if(!isInitialized())
         throw new IllegalArgumentException();
      return availableEntries;
   }

   public ForceEntry findAvailableEntry(String id){
      if(!isInitialized() || id == null)
         throw new IllegalArgumentException();
      for(ForceEntry entry : getAvailableEntries())
         if(entry.getId().equals(id))
            return entry;
      return null;
   }

   /**
    * The roster comes first, then, in flattened order, each force that can hold sub-forces.
    */
   public List<BaseRosterElement> getSelectableElements(){
      if(!isInitialized())
         throw new IllegalArgumentException();

      List<BaseRosterElement> baseRosterElements = new ArrayList<>();
      baseRosterElements.add(roster);
      for(Force force : getAllForces()){
         if(canHaveForces(force))
            baseRosterElements.add(force);
      }
      return baseRosterElements;
   }

   public List<GameSystem> getGameSystems(){
      return gameSystems;
   }

   public List<Catalogue> getNonLibraryCatalogues(){
      if(!isInitialized())
         throw new IllegalArgumentException();

      List<Catalogue> nonLibraryCatalogs = new ArrayList<>();
      // The order follows HashMap iteration, so it is not defined.
      for(Catalogue catalogue : catalogues.values())
         if(!catalogue.isLibrary())
            nonLibraryCatalogs.add(catalogue);
      return nonLibraryCatalogs;
   }

   public Cost findCostLimit(String typeId){
      if(!isInitialized() || typeId == null)
         throw new IllegalArgumentException();
      for(Cost cost : getCostLimits())
         if(cost.getTypeId().equals(typeId))
            return cost;
      return null;
   }

   /**
    * The roster's live list is returned, so edits made to it change the roster's limits.
    */
   public List<Cost> getCostLimits(){
      if(!isInitialized())
         throw new IllegalArgumentException();
      return roster.getCostLimits();
   }

   public Catalogue getSelectedCatalogue(){
      if(!isInitialized())
         throw new IllegalArgumentException();
      return selectedCatalogue;
   }

   public ForceEntry getSelectedEntry(){
      if(!isInitialized())
         throw new IllegalArgumentException();
      return selectedEntry;
   }

   public BaseRosterElement getSelectedElement(){
      if(!isInitialized())
         throw new IllegalArgumentException();
      return selectedElement;
   }

   public int getForceDepth(Force ch){ // gets the depth of a force in the forces tree
      if(!isInitialized() || !isOwnsRoster())
         throw new IllegalArgumentException();
      // Counts the force ancestors through parents. A top-level force gives 0 and its child gives
      // 1.
      Object parent = parents.get(ch);
      int depth = 0;
      while(parent instanceof Force){
         parent = parents.get((Force) parent);
         depth++;
      }
      return depth;
   }

   public GameSystem getGameSystem(){
      if(!isInitialized())
         throw new IllegalArgumentException();
      return gameSystem;
   }
}
