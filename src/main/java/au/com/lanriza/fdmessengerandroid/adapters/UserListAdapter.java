/*
 * Shows checkbox rows for choosing message recipients, with the first item treated as the
 * all-users entry. Checking or unchecking a row updates that item's selected flag and then applies
 * the selection rules: choosing all users clears the rest, choosing anyone else clears all users,
 * and an empty selection falls back to all users. Any change the rules make calls update, which
 * posts a full refresh. Long-pressing a phone entry opens a removal dialog through
 * fragmentManager, which must be set beforehand.
 */
package au.com.lanriza.fdmessengerandroid.adapters;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.model.UserListItem;
import au.com.lanriza.fdmessengerandroid.ui.RemoveDeviceDialog;

import java.util.ArrayList;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {
    public FragmentManager fragmentManager;
    public ArrayList<UserListItem> items = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Cleared while binding, so that setChecked there does not run the selection rules or post
         * a refresh for a row that is only being redrawn.
         */
        private Boolean fireCheckBoxCallback = true;
        private final CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView;
        }
    }

    public UserListAdapter() {
        super();
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        final CheckBox view = (CheckBox) LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!holder.fireCheckBoxCallback) return;

                // The item comes from the view's tag, which onBindViewHolder sets, so a recycled
                // row edits the item it currently shows.
                UserListItem item = (UserListItem) view.getTag();
                item.selected = view.isChecked();
                resetSelectionIfNeeded(item);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UserListItem item = (UserListItem) view.getTag();
                // Only entries with a phone can be removed. For other types the long press is not
                // consumed.
                if (item.deviceType == UserListItem.DeviceType.Phone || item.deviceType == UserListItem.DeviceType.UserAndPhone) {
                    RemoveDeviceDialog dialog = new RemoveDeviceDialog();
                    dialog.item = item;
                    dialog.show(fragmentManager, null);
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserListItem item = items.get(position);
        String name = item.deviceType == UserListItem.DeviceType.AllUsers
            ? holder.itemView.getContext().getString(R.string.all_users) : item.getName();

        // A device type without a case below leaves 0, which clears the checkbox's button
        // drawable.
        int iconDrawable = 0;
        holder.fireCheckBoxCallback = false;
        holder.checkBox.setTag(item);
        holder.checkBox.setChecked(item.selected);
        holder.checkBox.setText(name);
        holder.fireCheckBoxCallback = true;
        switch (item.deviceType) {
            case AllUsers:
                iconDrawable = R.drawable.ic_user_type_all_users;
                break;
            case User:
                iconDrawable = R.drawable.ic_user_type_user;
                break;
            case Phone:
                iconDrawable = R.drawable.ic_user_type_phone;
                break;
            case Desktop:
                iconDrawable = R.drawable.ic_user_type_desktop;
                break;
            case UserAndPhone:
                iconDrawable = R.drawable.ic_user_type_user_and_phone;
                break;
        }
        holder.checkBox.setButtonDrawable(iconDrawable);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        UserListItem item = items.get(position);
        // The hash fills the high 32 bits and the device type the low ones, so the same uniqueID
        // listed under different device types never shares an id with another entry.
        return ((long) item.uniqueID.hashCode() << 32) | item.deviceType.value;
    }

    public void update() {
        // The refresh is posted to the current thread's looper instead of running directly, so it
        // happens after the ongoing callback, such as a checkbox change, has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

        // With no edited item, this takes the last branch below. If nothing is selected, it
        // selects all users and calls update again, and that second pass finds one selection and
        // stops.
        resetSelectionIfNeeded(null);
    }

    private void resetSelectionIfNeeded(UserListItem editedItem) {
        if (items == null || items.isEmpty()) {
            return;
        }

        // Index 0 is taken to be the all-users entry.
        UserListItem allUserListItem = items.get(0);
        // For example, with all users checked, checking one user leaves two rows selected, so all
        // users is unchecked and the list is refreshed.
        if (editedItem != null && editedItem.deviceType != UserListItem.DeviceType.AllUsers && editedItem.selected && allUserListItem.selected) {
            // another item was selected, so deselect "all users"
            allUserListItem.selected = false;
            update();
        } else if (editedItem != null && editedItem.deviceType == UserListItem.DeviceType.AllUsers && editedItem.selected) {
            // clear all other items
            Boolean changesMade = false;
            for (int i = 1; i < items.size(); i++) {
                UserListItem item = items.get(i);
                if (item.selected) {
                    item.selected = false;
                    changesMade = true;
                }
            }
            if (changesMade) {
                update();
            }
        } else {
            // select "all users" if nothing is selected
            int selectedItemsCounter = 0;
            // The count includes the all-users entry, so unchecking the last checked row,
            // whichever it is, checks all users again.
            for (int i = 0; i < items.size(); i++) {
                UserListItem item = items.get(i);
                if (item.selected) {
                    selectedItemsCounter++;
                }
            }
            if (selectedItemsCounter == 0) {
                allUserListItem.selected = true;
                update();
            }
        }
    }

}
