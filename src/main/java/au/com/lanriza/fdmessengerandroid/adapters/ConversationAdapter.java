/*
 * Shows a conversation's messages as chat bubbles in a RecyclerView. getItemViewType picks the
 * sent or received variant for each message, and onCreateViewHolder turns that number back into
 * the enum. onBindViewHolder fills in the timestamp line and the body, then restyles the bubble.
 * Callers change the public messages list directly and must notify the adapter afterwards. Ids
 * come from each message's id, so they stay stable across updates.
 */
package au.com.lanriza.fdmessengerandroid.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.model.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> {
    public ArrayList<Message> messages = new ArrayList<>();
    private DateFormat timeFormatter;

    /**
     * Each value must equal the constant's ordinal, because onCreateViewHolder maps the view type
     * back with values()[type].
     */
    private enum ViewHolderType {
        Received(0),
        Sent(1);

        public int value;

        ViewHolderType(int value) {
            this.value = value;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView timestampTextView;
        final TextView contentTextView;
        final ViewHolderType type;

        public ViewHolder(View itemView, ViewHolderType type) {
            super(itemView);
            this.type = type;

            timestampTextView = itemView.findViewById(R.id.timestamp_text_view);
            contentTextView = itemView.findViewById(R.id.content_text_view);
        }

        /**
         * Received bubbles get a 20 dp right margin and sent ones a 20 dp left margin, which
         * pushes them to opposite sides. Priority only swaps the background and text colour and
         * keeps the side margin.
         */
        public void setPriority(Boolean priority) {
            int bgResId = 0, fgResId = 0;
            float marginLeftDp = 0, marginRightDp = 0;

            switch (type) {
                case Received:
                    bgResId = R.drawable.shape_conversation_list_item_received;
                    fgResId = R.color.conversationListItemForegroundReceived;
                    marginRightDp = 20;
                    break;
                case Sent:
                    bgResId = R.drawable.shape_conversation_list_item_sent;
                    fgResId = R.color.conversationListItemForegroundSent;
                    marginLeftDp = 20;
                    break;
            }
            if (priority) {
                bgResId = R.drawable.shape_conversation_list_item_priority;
                fgResId = R.color.conversationListItemForegroundPriority;
            }

            // Margins are given in dp and converted with the screen density. At density 2.0, the
            // 20 dp margin becomes 40 px.
            float scale =  itemView.getResources().getDisplayMetrics().density;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            params.setMargins((int)(marginLeftDp * scale), 0, (int)(marginRightDp * scale), 0);
            itemView.requestLayout();

            contentTextView.setBackgroundResource(bgResId);
            contentTextView.setTextColor(itemView.getContext().getResources().getColor(fgResId));
        }
    }

    public ConversationAdapter() {
        super();
        // Stable ids let RecyclerView match rows to messages across data changes through
        // getItemId.
        setHasStableIds(true);
        timeFormatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
    }

    @Override
    public ConversationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
        return new ViewHolder(view, ViewHolderType.values()[type]);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = messages.get(position);
        Context context = holder.itemView.getContext();
        String timestamp = String.format(context.getString(R.string.conversation_list_item_timestamp_format),
            timeFormatter.format(message.timestamp),
            message.sourceUser, getRecipientsString(message, context));
        // Styling runs on every bind because holders are recycled and would otherwise keep the
        // previous message's colours and margins.
        holder.setPriority(message.priority);
        holder.timestampTextView.setText(timestamp);
        holder.contentTextView.setText(message.body);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        return messages.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messages.get(position);
        return (message.sentByMe ? ViewHolderType.Sent : ViewHolderType.Received).value;
    }

    private String getRecipientsString(Message message, Context context) {
        // Messages sent to everyone show the all-users label instead of a list of names.
        if (message.sendToAll) {
            return context.getString(R.string.all_users);
        }

        ArrayList<String> destinationsList = new ArrayList<>();
        destinationsList.addAll(message.getDestinationUsersArray());
        destinationsList.addAll(message.getDestinationNamesArray());
        // Users and names are merged and sorted without regard to case, so ["bob", "Alice"]
        // becomes "Alice, bob".
        Collections.sort(destinationsList, String.CASE_INSENSITIVE_ORDER);
        return TextUtils.join(", ", destinationsList);
    }

}
