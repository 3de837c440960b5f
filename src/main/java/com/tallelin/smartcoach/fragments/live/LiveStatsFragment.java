/*
 * Shows a grid of statistic chunks built from the match's field actions, and rebuilds it when a
 * player or team filter is chosen. onCreate takes the action list from the arguments. onCreateView
 * picks the sport's generator by FullDataBundle's sport id and binds the chunks to the grid
 * through StatsChunkAdapter, and the filter methods regenerate the chunks and swap them into the
 * same adapter. A tapped chunk is highlighted and passed to the host activity through
 * LiveStatsFragInterface.
 */
package com.tallelin.smartcoach.fragments.live;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.StatsChunk;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.stats.generator.BasketGenerator;
import com.tallelin.smartcoach.stats.generator.FutsalGenerator;
import com.tallelin.smartcoach.stats.generator.HandballGenerator;
import com.tallelin.smartcoach.stats.generator.HockeyGenerator;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary;
import com.tallelin.smartcoach.stats.generator.SoccerGenerator;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.PredicateUtils;

public class LiveStatsFragment extends Fragment implements StatsChunkAdapter.StatsChunkAdapterInterface {

    View view;
    /**
     * Holds the full action list from the arguments; the filter methods select from it and never
     * replace it.
     */
    protected ArrayList<FieldAction> fieldActions;
    /**
     * Set in onAttach, so a host without the interface fails when the fragment is attached rather
     * than on the first tap.
     */
    LiveStatsFragInterface mCallback; //fragment callback
    /**
     * Created in onCreateView; highlightPosition and the filter methods need the view to exist
     * before they are called.
     */
    StatsChunkAdapter adapter;
    GridView grid;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            mCallback = (LiveStatsFragInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LiveStatsFragInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same arguments key as InfoFragment; without an arguments Bundle, getArguments()
        // is null and this line throws.
        fieldActions = getArguments().getParcelableArrayList("com.tallelin.smartcoach.FIELD_ACTIONS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.live_stats_view, container, false);
        grid = (GridView) view.findViewById(R.id.stats_grid);
        ArrayList<StatsChunk> chunks;

        //sport ids: 1 handball, 2 futsal, 3 soccer, 4 basketball, 5 hockey
        switch(FullDataBundle.getInstance().getSportId()){
            case 1:
                // A null player and a null team give the unfiltered statistics.
                chunks = HandballGenerator.generate(fieldActions, null, null, getActivity());
                break;
            case 2:
                chunks = FutsalGenerator.generate(fieldActions, null, null, getActivity());
                break;
            case 3:
                chunks = SoccerGenerator.generate(fieldActions, null, null, getActivity());
                break;
            case 4:
                chunks = BasketGenerator.generate(fieldActions, null, null, getActivity());
                break;
            case 5:
                chunks = HockeyGenerator.generate(fieldActions, null, null, getActivity());
                break;
            default:
                // An unknown sport id gives an empty grid rather than an error.
                chunks = new ArrayList<>();
        }

        adapter = new StatsChunkAdapter(getActivity(), chunks);
        // Registers this fragment so that taps on a chunk reach chunkClicked.
        adapter.attatchInterface(this);
        grid.setAdapter(adapter);

        return view;
    }

    /**
     * Marks one cell as selected and redraws the visible cells so the mark shows. The filter
     * methods pass -1, which is not the index of any cell.
     */
    public void highlightPosition(int position){
        adapter.selectPosition(position);
        grid.invalidateViews();
    }

    @Override
    public void chunkClicked(StatsChunk chunk, int position) {
        this.highlightPosition(position);
        mCallback.chunkCliked(chunk);
    }

    public void setPlayerFilter(Player player){
        // Drops the highlight because the chunks at each position are about to be replaced. The
        // player and the player's position must be non-null.
        this.highlightPosition(-1);
        ArrayList<FieldAction> filteredActions;

        //different approaches depending on goalkeeper or not
        if(player.getPosition().getIsGoalkeeper()){
            filteredActions =  (ArrayList<FieldAction>) CollectionUtils.select(this.fieldActions, PredicateUtils.allPredicate(PredicateUtils.notPredicate(new PredicateLibrary.Deleted()), PredicateUtils.orPredicate(new PredicateLibrary.GoalKeeper(player), new PredicateLibrary.StartingOrEndingPlayer(player))));
        }else{
            filteredActions =  (ArrayList<FieldAction>) CollectionUtils.select(this.fieldActions, PredicateUtils.allPredicate(PredicateUtils.notPredicate(new PredicateLibrary.Deleted()), new PredicateLibrary.StartingOrEndingPlayer(player)));
        }

        //call the generator
        ArrayList<StatsChunk> chunks;
        switch(FullDataBundle.getInstance().getSportId()){
            case 1:
                chunks = HandballGenerator.generate(filteredActions, player, null, getActivity());
                break;
            case 2:
                chunks = FutsalGenerator.generate(filteredActions, player, null, getActivity());
                break;
            case 3:
                chunks = SoccerGenerator.generate(filteredActions, player, null, getActivity());
                break;
            case 4:
                chunks = BasketGenerator.generate(fieldActions, player, null, getActivity());
                break;
            case 5:
                chunks = HockeyGenerator.generate(filteredActions, player, null, getActivity());
                break;
            default:
                chunks = new ArrayList<>();
        }

        // Swaps the chunks into the existing adapter; invalidateViews then redraws the cells with
        // them.
        this.adapter.setChunks(chunks);
        this.grid.invalidateViews();
    }

    public void setTeamFilter(Team team){
        this.highlightPosition(-1);

        // Only deleted actions are dropped; actions of both teams stay in the list, and the team
        // is passed to the generator.
        ArrayList<FieldAction> filteredActions = (ArrayList<FieldAction>) CollectionUtils.select(this.fieldActions,  PredicateUtils.notPredicate(new PredicateLibrary.Deleted()));


        //call the generator
        ArrayList<StatsChunk> chunks;
        switch(FullDataBundle.getInstance().getSportId()){
            case 1:
                chunks = HandballGenerator.generate(filteredActions, null, team, getActivity());
                break;
            case 2:
                chunks = FutsalGenerator.generate(filteredActions, null, team, getActivity());
                break;
            case 3:
                chunks = SoccerGenerator.generate(filteredActions, null, team, getActivity());
                break;
            case 4:
                chunks = BasketGenerator.generate(fieldActions, null, team, getActivity());
                break;
            case 5:
                chunks = HockeyGenerator.generate(filteredActions, null, team, getActivity());
                break;
            default:
                chunks = new ArrayList<>();
        }

        this.adapter.setChunks(chunks);
        this.grid.invalidateViews();
    }

    /**
     * Implemented by the host activity; onAttach rejects an activity that does not implement it.
     */
    public interface LiveStatsFragInterface{
        void chunkCliked(StatsChunk chunk);
    }
}
