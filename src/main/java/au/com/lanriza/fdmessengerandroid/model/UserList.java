/*
 * Keeps the raw set of known users and devices (realList) and derives from it a grouped
 * displayList for the screen. Every mutation calls updateList to rebuild displayList. add stores
 * only Phone items, while both update methods store whatever item they handle. The constructor
 * loads stored items without writing them back, so DatabaseHelper.setContext must have run first.
 * Selection flags live on the displayed items and are carried across rebuilds by uniqueID and
 * deviceType, and preferences decide which types getSortedList shows.
 */
package au.com.lanriza.fdmessengerandroid.model;

import android.util.Log;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UserList {
    private static final String TAG = "UserList";

    /**
     * add and update keep at most one entry per uniqueID here. update also drops older entries of
     * the same type and sourceUser.
     */
    private HashSet<UserListItem> realList = new HashSet<>();
    /**
     * Rebuilt from scratch by updateList. It holds Desktop and Phone items from realList plus new
     * User-typed copies.
     */
    private HashSet<UserListItem> displayList = new HashSet<>();
    private UserListItem allUsersItem = UserListItem.allUsersItem;

    public UserList() {
        getStoredList();
    }

    /**
     * shouldStore is false because these rows came from the database. A duplicate uniqueID still
     * goes through update, which writes the row again.
     */
    private void getStoredList() {
        HashSet<UserListItem> storedList = DatabaseHelper.getInstance().getAllUserListItems();
        for (UserListItem item : storedList) {
            add(item, false);
        }
    }

    public void add(UserListItem userListItem) {
        add(userListItem, true);
    }

    /**
     * A known uniqueID is routed to update, which stores the item regardless of shouldStore.
     */
    private void add(UserListItem userListItem, Boolean shouldStore) {
        for (UserListItem item : realList) {
            if (userListItem.uniqueID.equals(item.uniqueID)) {
                update(userListItem);
                return;
            }
        }
        realList.add(userListItem);
        updateList();
        if (userListItem.deviceType == UserListItem.DeviceType.Phone && shouldStore) {
            DatabaseHelper.getInstance().updateUserListItem(userListItem);
        }
    }

    public void remove(UserListItem userListItem) {
        // Phone items removed through this overload stay in the database, while all other types
        // are deleted there too.
        remove(userListItem, userListItem.deviceType != UserListItem.DeviceType.Phone);
    }

    public void remove(UserListItem userListItem, Boolean shouldDelete) {
        realList.remove(userListItem);
        updateList();
        if (shouldDelete) {
            DatabaseHelper.getInstance().deleteUserListItem(userListItem);
        }
    }

    /**
     * For a combined UserAndPhone entry, this finds the underlying Phone item in realList with the
     * same sourceUser. The first match found in hash order wins. If none is found, it logs and
     * does nothing. Other types are ignored.
     */
    public void removePhone(UserListItem item) {
        UserListItem phoneToRemove = null;
        switch (item.deviceType) {
            case AllUsers:
            case User:
            case Desktop:
                return;
            case Phone:
                phoneToRemove = item;
                break;
            case UserAndPhone:
                for (UserListItem checkItem : realList) {
                    if (checkItem.deviceType == UserListItem.DeviceType.Phone &&
                        checkItem.device.sourceUser.equals(item.device.sourceUser)) {
                        phoneToRemove = checkItem;
                        break;
                    }
                }
                break;
        }
        if (phoneToRemove == null) {
            Log.e(TAG, "Couldn’t find matching phone item for " + item);
            return;
        }
        remove(phoneToRemove, true);
    }

    public void update(UserListItem userListItem) {
        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<UserListItem> iterator = realList.iterator();
        while (iterator.hasNext()){
            UserListItem item = iterator.next();
            if (item.deviceType == UserListItem.DeviceType.AllUsers) {
                continue;
            }
            // An entry is replaced when it has the same uniqueID, or the same type and sourceUser.
            // The AllUsers entry is never removed.
            if (item.uniqueID.equals(userListItem.uniqueID) ||
                    (userListItem.deviceType.equals(item.deviceType) &&
                            userListItem.device.sourceUser.equals(item.device.sourceUser))) {
                iterator.remove();
            }
        }
        realList.add(userListItem);
        updateList();
        DatabaseHelper.getInstance().updateUserListItem(userListItem);
    }

    public void update(String channelName, JsonElement jsonElement) {
        // The phone flag chooses which entry on this channel to update: a Phone item when true, a
        // Desktop item otherwise. If none matches, a new item is built and passed to add.
        Boolean isPhone = jsonElement.getAsJsonObject().get(Message.IS_PHONE_KEY).getAsBoolean();

        for (UserListItem item : realList) {
            if (item.deviceType == UserListItem.DeviceType.AllUsers) {
                continue;
            }
            if (item.device.uniqueID.equals(channelName)) {
                if (isPhone && item.deviceType != UserListItem.DeviceType.Phone) continue;
                if (!isPhone && item.deviceType != UserListItem.DeviceType.Desktop) continue;

                item.update(jsonElement);
                updateList();
                DatabaseHelper.getInstance().updateUserListItem(item);
                return;
            }
        }
        add(new UserListItem(channelName, jsonElement));
    }

    /**
     * Only the first entry with this uniqueID is considered. Phone entries are kept, and other
     * types are removed and deleted from the database.
     */
    public void handleLeave(String channelName) {
        for (UserListItem item : realList) {
            if (item.uniqueID.equals(channelName)) {
                if (item.deviceType != UserListItem.DeviceType.Phone) {
                    remove(item);
                }
                return;
            }
        }
    }

    private void updateList() {
        HashSet<UserListItem> individuals = new HashSet<>();
        HashSet<UserListItem> phones = new HashSet<>();
        HashSet<UserListItem> coveos = new HashSet<>();
        HashSet<String> knownChannels = new HashSet<>();

        for(UserListItem item : realList) {
            // Only the first item seen on a channel is kept, unless it is Desktop. Because a
            // HashSet has no set order, a Phone and a Desktop on the same channel yield both
            // entries only if the Phone is reached first.
            if (knownChannels.contains(item.channel) && item.deviceType != UserListItem.DeviceType.Desktop) {
                continue;
            }
            switch (item.deviceType) {
                // Keeps one Desktop item per sourceName and creates one User-typed copy per
                // sourceUser. User and UserAndPhone items in realList fall to the default case and
                // are not shown directly.
                case Desktop:
                    Boolean foundCoveoMatch = false;
                    for (UserListItem coveo : coveos) {
                        if (coveo.device.sourceName.equals(item.device.sourceName)) {
                            foundCoveoMatch = true;
                        }
                    }
                    if (!foundCoveoMatch) {
                        coveos.add(item);
                    }

                    Boolean foundUserMatch = false;
                    for (UserListItem user : individuals) {
                        if (user.device.sourceUser.equals(item.device.sourceUser)) {
                            foundUserMatch = true;
                        }
                    }
                    // there wasn't a matching personal item for this coveo item
                    // so make a new personal item that's a copy of this coveo item
                    if (!foundUserMatch) {
                        UserListItem newIndividual = new UserListItem(item);
                        newIndividual.deviceType = UserListItem.DeviceType.User;
                        individuals.add(newIndividual);
                    }
                    break;
                case Phone:
                    phones.add(item);
                    break;
                default:
                    break;
            }
            knownChannels.add(item.channel);
        }

        // Every DeviceType has an entry in this map, so get() never returns null here or in
        // getSortedList.
        HashMap<UserListItem.DeviceType, Boolean> typesToDisplay = getUserTypesToDisplay();
        if (typesToDisplay.get(UserListItem.DeviceType.UserAndPhone)) {
            for (Iterator<UserListItem> iterator = phones.iterator(); iterator.hasNext(); ) {
                UserListItem phone = iterator.next();
                // A phone whose sourceUser matches a User copy is folded into it. The copy becomes
                // UserAndPhone and the phone leaves the list.
                for (UserListItem coveo : individuals) {
                    if (phone.device.sourceUser.equals(coveo.device.sourceUser)) {
                        iterator.remove();
                        coveo.deviceType = UserListItem.DeviceType.UserAndPhone;
                        break;
                    }
                }
            }
        }

        // The selection must be captured before clearing, because getSelected reads displayList.
        HashSet<UserListItem> selected = getSelected();

        displayList.clear();
        displayList.addAll(individuals);
        displayList.addAll(phones);
        displayList.addAll(coveos);

        // When All Users is selected, per-item flags are not restored. Otherwise an item is
        // reselected only if both uniqueID and deviceType match, so an entry that changed from
        // User to UserAndPhone loses its selection.
        if (!selected.contains(allUsersItem)) {
            allUsersItem.selected = false;
            for(UserListItem item : displayList) {
                item.selected = false;
                for (UserListItem selectedItem : selected) {
                    if (item.uniqueID.equals(selectedItem.uniqueID) &&
                            item.deviceType == selectedItem.deviceType) {
                        item.selected = true;
                        break;
                    }
                }
            }
        }
    }

    public ArrayList<UserListItem> getSortedList() {
        ArrayList<UserListItem> sortedList = new ArrayList<>();
        HashMap<UserListItem.DeviceType, Boolean> typesToDisplay = getUserTypesToDisplay();
        // allUsersItem is always included but is sorted by getName along with the rest, so it is
        // not necessarily first.
        sortedList.add(allUsersItem);

        for(UserListItem item : displayList) {
            if (typesToDisplay.get(item.deviceType)) {
                sortedList.add(item);
            }
        }

        Collections.sort(sortedList, new Comparator<UserListItem>() {
            public int compare(UserListItem obj1, UserListItem obj2) {
                return obj1.getName().compareTo(obj2.getName());
            }
        });

        return sortedList;
    }

    public HashSet<UserListItem> getSelected() {
        HashSet<UserListItem> ret = new HashSet<>();
        // Selecting All Users overrides the rest and returns only that item.
        if (allUsersItem.selected) {
            ret.add(allUsersItem);
        } else {
            for (UserListItem item : displayList) {
                if (!item.selected) {
                    continue;
                }
                ret.add(item);
            }
        }
        return ret;
    }

    public String getChannelForName(String name) {
        for (UserListItem item : realList) {
            // Only Desktop items carry a channel for lookup. Either user or display name may
            // match, the first hit in hash order wins, and null is returned when nothing matches.
            if (item.deviceType != UserListItem.DeviceType.Desktop) {
                continue;
            }
            if (item.device.sourceUser.equals(name) || item.device.sourceName.equals(name)) {
                return item.channel;
            }
        }
        return null;
    }

    private HashMap<UserListItem.DeviceType, Boolean> getUserTypesToDisplay() {
        HashMap<UserListItem.DeviceType, Boolean> typesToDisplay = new HashMap<>();
        Set<String> preferences =
                Preferences.getInstance().getStringSet(
                    "user_types_to_display",
                    R.array.preferences_user_types_default
                );
        // The preference set holds codes: "0" for User, "1" for Phone and "2" for Desktop.
        // UserAndPhone needs both "0" and "1", and AllUsers is always shown.
        for (UserListItem.DeviceType type : UserListItem.DeviceType.values()) {
            Boolean shouldDisplay = false;
            switch (type) {
                case User:
                    shouldDisplay = preferences.contains("0");
                    break;
                case Phone:
                    shouldDisplay = preferences.contains("1");
                    break;
                case Desktop:
                    shouldDisplay = preferences.contains("2");
                    break;
                case AllUsers:
                    shouldDisplay = true;
                    break;
                case UserAndPhone:
                    shouldDisplay = preferences.contains("0") && preferences.contains("1");
                    break;
            }
            typesToDisplay.put(type, shouldDisplay);
        }
        return typesToDisplay;
    }
}
