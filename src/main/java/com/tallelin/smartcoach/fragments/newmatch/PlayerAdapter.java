/*
 * Turns a list of players into list rows, each showing the shirt number, short position name and
 * full name, with colours for on-field, bench and highlighted states. The owner passes in the list
 * and a PlayerAdapterInterface callback, and a tap on a row hands that player to playerClicked.
 * highlightPlayer, clearHighlights and setPlayers only change fields and do not redraw; the caller
 * must call invalidateViews or notifyDataSetChanged afterwards.
 */
package com.tallelin.smartcoach.fragments.newmatch;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.Player;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class PlayerAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The owner's list is kept by reference, so changes the owner makes to it appear on the next
     * redraw.
     */
    private ArrayList<Player> players;
    /**
     * At most one player is highlighted; getView compares each row's player against it with
     * equals.
     */
    private Player highlightedPlayer;

    PlayerAdapterInterface mCallback;

    public PlayerAdapter(Context context, ArrayList<Player> players,
                         PlayerAdapterInterface callback) {
        this.mContext = context;
        this.players = players;
        this.highlightedPlayer = null;
        this.mCallback = callback;
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object getItem(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // A new row is inflated only when no recycled view is given. A reused row keeps the last
        // player's look, which is why the background, name colour and selection label are set on
        // every call.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.new_match_player, null);
        }

        final Player player = players.get(position);

        TextView number = (TextView)view.findViewById(R.id.number);
        // leftPad pads to two characters, so 7 becomes "07" while 12 stays "12".
        String paddedNumber = StringUtils.leftPad(player.getNumber()+"", 2, "0");
        number.setText(paddedNumber);

        // A number of -1 is shown as "?" instead of the padded text.
        if(player.getNumber() == -1) {
            number.setText("?");
        }

        if(player != null && player.getPosition() != null) {
            TextView positionTv = (TextView)view.findViewById(R.id.position);
            positionTv.setText(player.getPosition().getShortName());
        }

        TextView name = (TextView)view.findViewById(R.id.name);
        name.setText(player.getFullName());

        // Enrolled players get a black name and all others a grey one.
        if(player.getEnroll()) {
            name.setTextColor(Color.parseColor("#000000"));
        } else {
            name.setTextColor(Color.parseColor("#b6b6b6"));
        }

        if(player.equals(highlightedPlayer)) {
            view.setBackgroundResource(R.drawable.green_gradient);
        } else {
            view.setBackgroundResource(R.drawable.light_grey_gradient);
        }

        // The status colours replace the gradient set above. Being on the field is checked first,
        // so a player who is on the field and also enrolled shows the on-field colour and label.
        TextView selection = (TextView)view.findViewById(R.id.selection);
        if(player.getIsOnField()) {
            view.setBackgroundColor(Color.parseColor("#e88f4d"));
            selection.setText(R.string.on_field_short);
        } else if(player.getEnroll()) {
            view.setBackgroundColor(Color.parseColor("#acce0b"));
            selection.setText(R.string.on_bench_short);
        } else {
            view.setBackgroundResource(R.drawable.light_grey_gradient);
            selection.setText("");
        }
        // The highlighted player keeps the highlight over the status colours.
        if(player.equals(highlightedPlayer)) {
            view.setBackgroundResource(R.drawable.green_gradient);
        }

        view.setTag(player);
        // Returning false reports the long press as not consumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Row taps go through this listener to mCallback.playerClicked, carrying the player bound
        // to this row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.playerClicked(player);
            }
        });

        return view;
    }

    public void highlightPlayer(Player player) {
        this.highlightedPlayer = player;
    }

    public void clearHighlights() {
        this.highlightedPlayer = null;
    }

    /**
     * Swapping the list also drops the highlight; the caller still has to call
     * notifyDataSetChanged.
     */
    public void setPlayers(ArrayList<Player> newPlayers) {
        this.players = newPlayers;
        this.highlightedPlayer = null;
    }


    /**
     * Implemented by the owner: playerClicked receives row taps, and updateAdapter asks the owner
     * to rebuild the list.
     */
    public interface PlayerAdapterInterface {

        public void playerClicked(Player player);

        public void updateAdapter();

    }

}
