/*
 * Supplies one row per team to an Android list widget, showing the team's name, its logo decoded
 * from Base64 bitmap data, and a background that marks at most one highlighted team. Callers
 * change the data with setTeams and the highlight with highlightTeam or clearHighlights; none of
 * these calls redraws rows, so the owning view must be refreshed afterwards.
 */
package com.tallelin.smartcoach.fragments.newmatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.Team;

import java.util.ArrayList;

public class TeamAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Team> teams;
	private Team highlightedTeam;

	public TeamAdapter(Context c, ArrayList<Team> teams) {
        mContext = c;
        this.teams = teams;
        this.highlightedTeam = null;
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        if (teams == null) {
        	this.teams = new ArrayList<Team>();
        }
	}

	public int getCount() {
		return this.teams.size();
	}

	public Object getItem(int position) {
		return this.teams.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows skip inflation, so each field below is set on every call to avoid showing
        // an earlier team's data.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.new_match_team, null);
        }
        
        Team team = teams.get(position);

        // Set the name of the team:
        TextView teamNameTv = (TextView)view.findViewById(R.id.new_match_team_name);
        teamNameTv.setText(team.getName());
        
        // Set the logo of the team:
        ImageView logo = (ImageView)view.findViewById(R.id.new_match_team_logo);
        if (team.getLogoBitmapData() != null) {
        	// Undecodable bytes make decodeByteArray return null, which
        	// clears the image.
        	byte[] byteArray = Base64.decode(team.getLogoBitmapData(), Base64.DEFAULT);
    		Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    		logo.setImageBitmap(bm);
        } else {
        	// Clears any logo a recycled row still shows from another team.
        	logo.setImageDrawable(null);
        }
        
        // Uses Team.equals, so an equal instance is highlighted too; both branches set a
        // background so a recycled row loses an old highlight.
        if (team.equals(highlightedTeam)) {
        	view.setBackgroundResource(R.drawable.green_gradient);
        }
        else {
        	view.setBackgroundResource(R.drawable.light_grey_gradient);	
        }
        
        return view;
    }
	
	public void setTeams(ArrayList<Team> newTeams) {
		// The list passed here must not be null, because getCount and getView use it directly.
		this.teams = newTeams;
	}
	
	public void highlightTeam(Team team) {
		highlightedTeam = team;
	}
	
	public void clearHighlights() {
		highlightedTeam = null;
	}
	
}
