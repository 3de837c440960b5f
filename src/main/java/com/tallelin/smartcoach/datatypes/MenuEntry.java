/*
 * Describes one button of the action menu: its labels, background and text colors, a slot number,
 * the entry actions it triggers, a uid and whether it is a default entry. It travels between
 * Android components as a Parcelable, with writeToParcel and the Parcel constructor keeping one
 * field order. Identity for equals and hashCode rests on the uid alone, while compare orders
 * entries by long label ignoring case. getActions and getLastActionColor reach through the normal
 * entry actions to the simple actions behind them.
 */
package com.tallelin.smartcoach.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;

public class MenuEntry implements Parcelable, Comparator<MenuEntry> {

    private String shortLabel;
    private String longLabel;
    private String color;
    private String textColor;
    private int slot;
    private ArrayList<EntryAction> entryActions;
    private String uid;
    private Boolean isDefault;

    /**
     * A new entry is non-default and has an empty, non-null action list.
     */
    public MenuEntry() {
        this.entryActions = new ArrayList<EntryAction>();
        this.isDefault = false;
    }

    /**
     * The entry action list is shared, not copied, so adding or removing actions through the copy
     * changes the original too. Every other field is a String, an int or a Boolean, so copying the
     * references is enough.
     */
    public MenuEntry(MenuEntry toCopy) {
        this.shortLabel = toCopy.getShortLabel();
        this.longLabel = toCopy.getLongLabel();
        this.color = toCopy.getColor();
        this.textColor = toCopy.getTextColor();
        this.slot = toCopy.getSlot();
        this.entryActions = toCopy.getEntryActions();
        this.uid = toCopy.getUid();
        this.isDefault = toCopy.isDefault;
    }

    public MenuEntry(Parcel in) {

        // Run first so that entryActions exists for readTypedList to fill.
        this();

        this.shortLabel = in.readString();
        this.longLabel = in.readString();

        this.color = in.readString();
        this.textColor = in.readString();
        this.slot = in.readInt();

        in.readTypedList(this.entryActions, EntryAction.CREATOR);
        this.uid = in.readString();
        // isDefault travels as a single byte, 1 for true and 0 for false, matching writeToParcel.
        this.isDefault = in.readByte() == 1;
    }
    
    public String getShortLabel() {
        return shortLabel;
    }

    public void setShortLabel(String shortLabel) {
        this.shortLabel = shortLabel;
    }

    public String getLongLabel() {
        return longLabel;
    }

    public void setLongLabel(String longLabel) {
        this.longLabel = longLabel;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public ArrayList<EntryAction> getEntryActions() {
        return entryActions;
    }

    public void setEntryActions(ArrayList<EntryAction> entryActions) {
        this.entryActions = entryActions;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * Returns the color of the last normal action of this menu entry, 
     * or white if it has no normal action.
     */
    public String getLastActionColor(){
        // Example: normal actions colored red and then blue return blue, because each normal
        // action overwrites the color found before it.
        String color = "#FFFFFF";
        for(EntryAction entryAction:entryActions){
            if(entryAction.getType().equals(EntryAction.NORMAL)){
                color = entryAction.getSimpleAction().getColor();
            }
        }
        return color;
    }

    /**
     * Returns the simple actions behind the normal entry actions of this menu item
     */
    public ArrayList<SimpleAction> getActions(){

        // Order follows entryActions, and actions of other types are left out, so an entry with no
        // normal action returns an empty list.
        ArrayList<SimpleAction> actions =  new ArrayList<SimpleAction>();
        for(EntryAction entryAction:this.entryActions){
            if(entryAction.getType().equals(EntryAction.NORMAL)){
                actions.add(entryAction.getSimpleAction());
            }
        }
        return actions;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MenuEntry> CREATOR
            = new Parcelable.Creator<MenuEntry>() {
        @Override
        public MenuEntry createFromParcel(Parcel in) {
            return new MenuEntry(in);
        }

        @Override
        public MenuEntry[] newArray(int size) {
            return new MenuEntry[size];
        }
    };

    @Override
    public int hashCode()
    {
        // The hash depends only on uid, to agree with equals. A null uid hashes to 31, and a uid
        // whose hash is h gives 31 + h.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        MenuEntry other = (MenuEntry) obj;
        // Two entries with null uids are equal, as are any two with the same uid, however their
        // labels, colors or actions differ.
        if (uid == null)
        {
            if (other.uid != null) return false;
        }
        else if (!uid.equals(other.uid)) return false;
        return true;
    }

    /**
     * The write order must match the read order in MenuEntry(Parcel)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.shortLabel);
        dest.writeString(this.longLabel);
        dest.writeString(this.color);
        dest.writeString(this.textColor);
        dest.writeInt(this.slot);
        dest.writeTypedList(this.entryActions);
        dest.writeString(this.uid);
        dest.writeByte((byte) (isDefault ? 1 : 0)); 
    }

    /**
     * Used to sort MenuEntry list according to label  
     */
    @Override
    public int compare(MenuEntry lhs, MenuEntry rhs) {
        // Any MenuEntry instance can serve as the Comparator, since compare uses only its two
        // arguments. Example: "attack" sorts before "Block" because case is ignored.
        return lhs.getLongLabel().compareToIgnoreCase(rhs.getLongLabel());
    }
}
