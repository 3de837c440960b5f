/*
 * Holds the app-wide data loaded at startup in one shared object reached through getInstance:
 * credentials, API token, sport definition, actions, menus, positions, the current match and its
 * store, and favorite teams. Startup stages fill it through the setters, and later code reads the
 * same fields back, so every caller sees one set of values. Getters hand out the stored lists
 * themselves, so a change made through one caller is visible to all others. getActionsOnMenu is
 * the one derived view, joining the full menu against the simple action list by id.
 */
package com.tallelin.smartcoach.datatypes;

import android.util.SparseArray;

import com.tallelin.smartcoach.rpc.MatchStore;

import java.util.ArrayList;

/**
 * Used to store all the large data objects needed by the App. 
 * Used during startup to give us a handy way of passing 
 * our bundle to stages. 
 *
 */
public class FullDataBundle {

    /**
     * Sentinel that getApiToken returns while no token is set, so callers can compare against it
     * instead of checking for null.
     */
    public static String NO_TOKEN = "com.tallelin.smartcoach.NO_TOKEN";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and never returns
     * null.
     */
    private static final FullDataBundle instance = new FullDataBundle();
    
    private String userName;
    private String password;
    private String apiToken;
    private ArrayList<CustomAction> customActions;
    private ArrayList<CustomAction> userDefinedCustomActions;
    private ArrayList<MenuEntry> fullMenu;              // Full menu (standard and user) including this match extras
    private ArrayList<MenuEntry> userDefinedMenu;       // Ordered list of menu entries, as keyed by the user
    private ArrayList<Position> positions;
    private String version;
    private int sportId;
    private SportDefinition sportDefinition;

    private ArrayList<SimpleAction> simpleActions;
    private Match match;
    private MatchStore matchStore;

    // A choice is made not to warn the user multiple times during the life of this bundle (application run)
    private Boolean hasWarnedReadOnly = false;
    
    private ArrayList<Team> favoriteTeams;

    public static FullDataBundle getInstance(){
        return instance;
    }

    public Match getMatch() {
        return match;
    }

    public void setMatch(Match match) {
        this.match = match;
    }
    
    public MatchStore getMatchStore() {
        return matchStore;
    }

    public void setMatchStore(MatchStore matchStore) {
        this.matchStore = matchStore;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getSportId() {
        return sportId;
    }

    public void setSportId(int sportId) {
        this.sportId = sportId;
    }

    public ArrayList<CustomAction> getCustomActions() {
        return customActions;
    }

    public void setCustomActions(ArrayList<CustomAction> customActions) {
        this.customActions = customActions;
    }
    
    public ArrayList<CustomAction> getUserDefinedCustomActions() {
        return userDefinedCustomActions;
    }

    public void setUserDefinedCustomActions(ArrayList<CustomAction> userDefinedCustomActions) {
        this.userDefinedCustomActions = userDefinedCustomActions;
    }

    public ArrayList<MenuEntry> getFullMenu() {
        return fullMenu;
    }

    public void setFullMenu(ArrayList<MenuEntry> menu) {
        this.fullMenu = menu;
    }
    
    public ArrayList<MenuEntry> getUserDefinedMenu() {
        return userDefinedMenu;
    }
    
    public void setUserDefinedMenu (ArrayList<MenuEntry> userDefinedMenu) {
        this.userDefinedMenu = userDefinedMenu;
    }

    public ArrayList<Position> getPositions() {
        return positions;
    }
    
    public void setPositions(ArrayList<Position> positions) {
    	this.positions = positions;
    }

    public String getApiToken() {
        // A null token, whether never set or cleared with setApiToken(null), is reported as
        // NO_TOKEN, so this getter never returns null.
        return (apiToken == null ? NO_TOKEN : apiToken);
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }
    
    public SportDefinition getSportDefinition() {
        return sportDefinition;
    }

    public void setSportDefinition(SportDefinition sportDefinition) {
        this.sportDefinition = sportDefinition;
    }

    public ArrayList<SimpleAction> getSimpleActions() {
        return simpleActions;
    }

    public void setSimpleActions(ArrayList<SimpleAction> simpleActions) {
        this.simpleActions = simpleActions;
    }
    
    /**
     * Collects, in menu order, the simple action for every normal entry action across the full
     * menu, each looked up by id in this bundle's own simpleActions list. If either list is null,
     * the result is an empty list rather than null.
     */
    public ArrayList<SimpleAction> getActionsOnMenu(){
        ArrayList<SimpleAction> ret = new ArrayList<SimpleAction>();
        if(simpleActions != null && fullMenu != null){
            // Indexing by id turns each menu lookup into a single key lookup instead of a scan of
            // the list. If two simple actions share an id, the later one in the list wins.
            SparseArray<SimpleAction> indexedActions = new SparseArray<SimpleAction>(simpleActions.size());
            for(SimpleAction simpleAction:simpleActions){
                indexedActions.put(simpleAction.getId(), simpleAction);
            }
            for(MenuEntry entry:fullMenu){
                for(EntryAction entryAction:entry.getEntryActions()){
                    // Entry actions of any other type carry no simple action to collect and are
                    // skipped.
                    if(entryAction.getType().equals(EntryAction.NORMAL)){
                        SimpleAction testAction = entryAction.getSimpleAction();
                        // This duplicate check tests the entry action's own instance, but the add below
                        // adds the indexed instance, so it only filters repeats when both are
                        // equal under SimpleAction's equals.
                        if(!ret.contains(testAction)){
                            // When a menu action's id is not in simpleActions, SparseArray.get
                            // returns null and that null is added to the result. Example: with
                            // simpleActions ids {3, 7} and a menu whose normal actions are 7, 3,
                            // 7, the result is [action 7, action 3] when the repeat is caught by
                            // the check above.
                            ret.add(indexedActions.get(testAction.getId()));
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Boxed Boolean initialized to false, so it reads as non-null unless a caller stores null.
     */
    public Boolean getHasWarnedReadOnly() {
        return hasWarnedReadOnly;
    }

    public void setHasWarnedReadOnly(Boolean hasWarnedReadOnly) {
        this.hasWarnedReadOnly = hasWarnedReadOnly;
    }

    public ArrayList<Team> getFavoriteTeams() {
        return favoriteTeams;
    }

    public void setFavoriteTeams(ArrayList<Team> favoriteTeams) {
        this.favoriteTeams = favoriteTeams;
    }
}
