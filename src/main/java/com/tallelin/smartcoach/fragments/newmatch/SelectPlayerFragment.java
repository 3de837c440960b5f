/*
 * Lists the players of one team, home or away according to the type argument, while setting up a
 * match. It shows only players that are not incognito, sorted by shirt number through a
 * PlayerAdapter, and acts as that adapter's callback. A tap either hands the player to the host
 * or, in delete mode, opens a delete dialog; a long press highlights the player and asks the host
 * to edit it. The add, delete, back and select-all buttons all report to the host's
 * SelectPlayerFragInterface. After edits, replacePlayer and refresh rebuild the adapter from the
 * team's own player list.
 */
package com.tallelin.smartcoach.fragments.newmatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallelin.smartcoach.HomeActivity;
import com.tallelin.smartcoach.NewMatchActivity;
import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectPlayerFragment extends Fragment implements PlayerAdapter.PlayerAdapterInterface {

    /**
     * Read from the arguments; select-all, replacePlayer and removePlayer change its player list
     * directly.
     */
    private Team team;
    private String type;
    private PlayerAdapter playerAdapter;
    /**
     * While true, the next row tap opens a delete dialog instead of selecting; each dialog turns
     * it off again.
     */
    private Boolean deleteMode;
    /**
     * True means the next select-all press marks every player; each press flips it.
     */
    private Boolean selectMode;
    private ListView playerList;
    private Boolean isNewMatch;
    View view;
    SelectPlayerFragInterface mCallback;

    public interface SelectPlayerFragInterface {
        public void addPlayer(String type, Team team);
        public void playerSelected(Player player, String type);
        public void goBack(String type);
        public void playerEdited(Player player, Team team, String type);
        public void selectAllPlayers(String type, Team team);
        public void playerDeleted(Player player, String type);
        public void deletePlayer(String type);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mCallback = (SelectPlayerFragInterface)activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SelectPlayerFragInterface");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        this.team = bundle.getParcelable(NewMatchActivity.TEAM);
        this.type = bundle.getString(NewMatchActivity.TEAM_TYPE);
        // Defaults to false when the argument is absent; when true, the go-back button is hidden.
        this.isNewMatch = bundle.getBoolean(HomeActivity.IS_NEW_MATCH, false);
        this.deleteMode = false;
        this.selectMode = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.new_match_select_players, container, false);

        TextView teamName = (TextView)view.findViewById(R.id.team_name);
        teamName.setText(team.getMiddleAbbreviatedName(30));
        TextView teamRole = (TextView)view.findViewById(R.id.team_role);
        if(type.equals(NewMatchActivity.HOME)) {
            teamRole.setText(R.string.new_match_home_team);
        } else {
            teamRole.setText(R.string.new_match_away_team);
        }

        playerList = (ListView)view.findViewById(R.id.new_match_player_list);
        // filterIncognito returns a new list, so the sort below does not reorder the team's own
        // list.
        ArrayList<Player> players = this.filterIncognito(team.getPlayers());
        // Sorts by shirt number as integers, so 3 comes before 10, and an unknown number of -1
        // comes before both.
        Collections.sort(players, new Comparator<Player> (){
            @Override
            public int compare(Player one, Player two) {
                Integer oneNumber = one.getNumber();
                Integer twoNumber = two.getNumber();
                return oneNumber.compareTo(twoNumber);
            }
        });

        playerAdapter = new PlayerAdapter(getActivity(), players, this);
        // A long press highlights the player, redraws the rows so the highlight shows, and passes
        // the player to the host's playerEdited. Returning false reports the press as not
        // consumed.
        playerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Player player = (Player)playerAdapter.getItem(position);
                playerAdapter.highlightPlayer(player);
                playerList.invalidateViews();
                mCallback.playerEdited(player, team, type);
                return false;
            }
        });

        playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });
        playerList.setAdapter(playerAdapter);

        ImageButton addIb = (ImageButton)view.findViewById(R.id.select_player_add);
        addIb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallback.addPlayer(type, team);
            }

        });

        final ToggleButton deleteIb = (ToggleButton)view.findViewById(R.id.select_player_delete);
        deleteIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local toggle state is flipped before the host is told.
                toggleDeleteMode();
                mCallback.deletePlayer(type);
            }
        });
        // The ToggleButton displays text, so the delete icon is drawn as an ImageSpan over a
        // single "X". The same spanned text is used for the current, on and off labels, so the
        // icon stays the same when the button is toggled.
        ImageSpan imageSpan = new ImageSpan(getActivity(), R.drawable.select_player_delete);
        SpannableString content = new SpannableString("X");
        content.setSpan(imageSpan, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        deleteIb.setText(content);
        deleteIb.setTextOn(content);
        deleteIb.setTextOff(content);

        ImageButton goBackIb = (ImageButton)view.findViewById(R.id.select_player_go_back);
        goBackIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.goBack(type);
            }
        });

        final ImageButton selectAllIb = (ImageButton)view.findViewById(R.id.select_player_all_players);
        selectAllIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This loops over team.getPlayers() rather than the filtered list, so incognito
                // players are changed too. The first press sets both the on-field and enrolled
                // flags, the next press clears both, and each press hands the team to the host.
                if(selectMode) {
                    for(Player player : team.getPlayers()) {
                        player.setIsOnField(true);
                        player.setEnroll(true);
                    }

                    playerList.invalidateViews();
                    mCallback.selectAllPlayers(type, team);
                    selectMode = false;
                    selectAllIb.setImageResource(R.drawable.check_off_light);
                } else {
                    for(Player player : team.getPlayers()) {
                        player.setIsOnField(false);
                        player.setEnroll(false);
                    }

                    playerList.invalidateViews();
                    mCallback.selectAllPlayers(type, team);
                    selectMode = true;
                    selectAllIb.setImageResource(R.drawable.check_on_light);
                }
            }
        });

        // When starting a new match, the go-back button is removed from the layout.
        if(isNewMatch)
            goBackIb.setVisibility(View.GONE);

        return view;
    }

    /**
     * Finds the player with the same uid, removes it and inserts newPlayer at that index, so the
     * list order is kept; if no player matches, newPlayer is appended. Example: [A, B, C] with B'
     * carrying B's uid gives index 1 and [A, B', C]. If several players match, the last index
     * wins.
     */
    public void replacePlayer(Player newPlayer) {
        int oldIndex = -1;

        if (team.getPlayers().size() > 0) {
            for (Player testPlayer : team.getPlayers()) {
                if (testPlayer.getPlayerUid() == newPlayer.getPlayerUid())
                    oldIndex = team.getPlayers().indexOf(testPlayer);
            }

            if (oldIndex != -1)
                team.getPlayers().remove(oldIndex);
        }

        if(oldIndex != -1) {
            team.getPlayers().add(oldIndex, newPlayer);
        } else {
            team.getPlayers().add(newPlayer);
        }
        team.setPlayers(team.getPlayers());
        // refresh rebuilds the filtered, sorted list, and through setPlayers it also clears the
        // highlight.
        refresh();
    }

    public void clearHighlights() {
        playerAdapter.clearHighlights();
    }

    /**
     * Applies the same filter and sort as onCreateView to the team's current players. It then
     * gives the adapter the new list, which drops the highlight, and notifies the adapter.
     */
    public void refresh() {
        ArrayList<Player> players = this.filterIncognito(team.getPlayers());
        Collections.sort(players, new Comparator<Player> (){
            @Override
            public int compare(Player lhs, Player rhs) {
                Integer oneNumber = lhs.getNumber();
                Integer twoNumber = rhs.getNumber();
                return oneNumber.compareTo(twoNumber);
            }
        });
        playerAdapter.setPlayers(players);
        playerAdapter.notifyDataSetChanged();
    }

    public Team getTeam() {
        return team;
    }

    /**
     * Passes the new team's list straight to the adapter, without the incognito filter or number
     * sort that refresh applies.
     */
    public void setTeam(Team newTeam) {
        this.team = newTeam;
        playerAdapter.setPlayers(newTeam.getPlayers());
        playerAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the button from the stored view, so onCreateView must have run first. The button's
     * checked state is set to match deleteMode.
     */
    public void toggleDeleteMode() {
        final ToggleButton deleteBtn = (ToggleButton)view.findViewById(R.id.select_player_delete);
        deleteMode = !deleteMode;
        deleteBtn.setChecked(deleteMode);
    }

    @Override
    public void updateAdapter() {
        this.refresh();
    }

    @Override
    public void playerClicked(final Player player) {
        // Only players created in the app can be deleted. They get a confirm dialog whose OK
        // button removes the player and refreshes; other players get a dialog that only shows a
        // message. Both branches turn delete mode off once the dialog is shown, before the user
        // answers, so each delete-mode press allows one dialog.
        if(deleteMode) {
            if (player.getCreatedInApp()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.delete_player_confirm));
                builder.setMessage(player.getFullName());
                builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter holds a filtered copy, so the list is rebuilt after removing
                        // the player from the team's list.
                        removePlayer(player);
                        refresh();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                toggleDeleteMode();

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.delete_player_not_new) + "\n" + player.getFullName());
                builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                toggleDeleteMode();
            }

        } else {
            mCallback.playerSelected(player, type);
        }
    }

    /**
     * Removes the first player equal to the given one from the team's list; if no player matches,
     * nothing changes.
     */
    public void removePlayer(Player player) {
        team.getPlayers().remove(player);
    }

    /**
     * Builds a new list of the players whose incognito flag is false and leaves the input
     * unchanged; an empty input gives an empty list.
     */
    public ArrayList<Player> filterIncognito(ArrayList<Player> players) {
        ArrayList<Player> filtered = new ArrayList<Player>();

        for(Player player : players) {
            if(!player.getIncognito()) {
                filtered.add(player);
            }
        }

        return filtered;
    }

}
