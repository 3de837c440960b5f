/*
 * Runs the tactical board screen. onCreate adds a field fragment and a timeline fragment. The tool
 * buttons forward straight to the field, and the activity owns the one TacticalSequence that both
 * fragments show. Every slide change goes through showSlide; the field answers each setSlide with
 * getNextSlide, and that callback either advances a running play or ends it. A sequence is saved
 * as a cache file plus an entry in a device index, and loadSequence reads it back through that
 * index.
 */
package com.tallelin.smartcoach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.tallelin.smartcoach.datatypes.Match;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSequence;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSequenceIndex;
import com.tallelin.smartcoach.datatypes.tactical.TacticalSlide;
import com.tallelin.smartcoach.fragments.tactical.SlideIndexAdapter;
import com.tallelin.smartcoach.fragments.tactical.TacticalFieldFragment;
import com.tallelin.smartcoach.fragments.tactical.TimelineFragment;
import com.tallelin.smartcoach.rpc.SaveTacticalSequenceTask;

import java.util.ArrayList;
import java.util.Date;

/**
 * Tactical board: the field fragment draws a slide, the timeline lists the slides of the sequence.
 */
public class TacticalActivity extends Activity implements TacticalFieldFragment.TacticalFieldFragInterface,
		TimelineFragment.TimelineFragInterface {

	/**
	 * Set in onCreate; every tool and sequence method below dereferences it.
	 */
	protected TacticalFieldFragment fieldFrag;
	protected TimelineFragment timelineFrag;
	/**
	 * loadSequence replaces this whole object, so the fragments only see the new one once
	 * showSlide hands it over.
	 */
	protected TacticalSequence sequence = new TacticalSequence();
	/**
	 * The field asks for the next slide after every setSlide; only a running play gets one.
	 */
	protected Boolean playing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tactical_view);

		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		this.fieldFrag = new TacticalFieldFragment();
		transaction.add(R.id.tactical_field_zone, this.fieldFrag);
		this.timelineFrag = new TimelineFragment();
		transaction.add(R.id.tactical_timeline_zone, this.timelineFrag);
		transaction.commit();

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Every item, the up arrow included, ends in a back press instead of opening anything.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
	}

	/**
	 * Live and stats both read the current match, so without one they are not opened.
	 */
	public void showLive(MenuItem item) {
		if (FullDataBundle.getInstance().getMatch() == null) return;
		Intent intent = new Intent(getApplicationContext(), LiveActivity.class);
		// REORDER_TO_FRONT brings an already running LiveActivity forward instead of stacking a
		// second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	public void showTactical(MenuItem item) {

	}

	public void showStats(MenuItem item) {
		Match match = FullDataBundle.getInstance().getMatch();
		if (match == null) return;
		Intent intent = new Intent(this, StatsActvity.class);
		intent.putExtra(StatsActvity.HOME_TEAM, match.getHomeTeam());
		intent.putExtra(StatsActvity.AWAY_TEAM, match.getAwayTeam());
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	public void showMenu(View view) {
		PopupMenu popUp = new PopupMenu(this, view);
		MenuInflater inflater = popUp.getMenuInflater();
		inflater.inflate(R.menu.switch_activty_menu, popUp.getMenu());

		popUp.show();
	}

	// //////////////
	// Field tools //
	// //////////////

	public void setHomePlayers(View v) {
		this.fieldFrag.setHomePlayers();
	}

	public void setAwayPlayers(View v) {
		this.fieldFrag.setAwayPlayers();
	}

	public void setBall(View v) {
		this.fieldFrag.setBall();
	}

	public void setDraw(View v) {
		this.fieldFrag.setDraw();
	}

	public void setMove(View v) {
		this.fieldFrag.setMove();
	}

	/**
	 * The pen width and colour pickers carry their value in their tag.
	 */
	public void setStroke(View v) {
		// A tag such as "8" becomes the width 8; a tag that is not a whole number makes parseInt
		// throw.
		this.fieldFrag.setStroke(Integer.parseInt((String) v.getTag()), v);
	}

	public void setColor(View v) {
		// The tag is a colour string such as "#FF0000"; Color.parseColor throws
		// IllegalArgumentException for text it cannot read.
		this.fieldFrag.setColor(Color.parseColor((String) v.getTag()), v);
	}

	public void clearFrame(View v) {
		this.fieldFrag.clearFrame();
	}

	public void undo(View v) {
		this.fieldFrag.undo();
	}

	public void redo(View v) {
		this.fieldFrag.redo();
	}

	// ///////////
	// Sequence //
	// ///////////

	public void addSlide(View v) {
		// A picked slide stays the field's slide until its replay ends; a capture starts a new one.
		this.fieldFrag.sequenceEnded();
		// The slide is read after sequenceEnded, so it is the field's own capture and not the
		// slide of a replay.
		TacticalSlide slide = this.fieldFrag.getSlide();
		this.sequence.addSlideAutoPosition(slide);
		// The timeline is redrawn with the new slide marked as current.
		this.timelineFrag.setSequence(this.sequence, slide);
	}

	@Override
	public void slideClicked(TacticalSlide slide) {
		// Clearing the flag makes the field's following getNextSlide call end the play instead of
		// advancing it.
		this.playing = false;
		this.showSlide(slide, null);
	}

	public void playSequence(View v) {
		if (!this.sequence.getSlides().isEmpty()) {
			this.playing = true;
			this.showSlide(this.sequence.getSlides().get(0), null);
		}
	}

	@Override
	public void getNextSlide(TacticalSlide slide) {
		// With three slides, the last one has index 2, so next is 3, which is not below 3, and
		// play stops. A slide not in the sequence gives indexOf -1 and next 0, which fails next >
		// 0. The isFinishing test also ends the chain once the activity is closing.
		int next = this.sequence.getSlides().indexOf(slide) + 1;
		if (this.playing && !this.isFinishing() && next > 0 && next < this.sequence.getSlides().size()) {
			this.showSlide(this.sequence.getSlides().get(next), slide);
		} else {
			// A stopped play or a single shown slide: later captures start from a new slide.
			this.playing = false;
			this.fieldFrag.sequenceEnded();
		}
	}

	protected void showSlide(TacticalSlide slide, TacticalSlide oldSlide) {
		// The timeline is updated before the field, which answers setSlide by calling
		// getNextSlide.
		this.timelineFrag.setSequence(this.sequence, slide);
		this.fieldFrag.setSlide(slide, oldSlide);
	}

	/**
	 * Saves the sequence under the typed name; the sequence file and the index sit in the user's
	 * folder, as saved matches do.
	 */
	public void saveSequence(View v) {
		// An empty sequence writes neither a file nor an index entry.
		if (this.sequence.getSlides().isEmpty()) return;
		EditText name = (EditText) this.findViewById(R.id.tactical_sequence_name);
		this.sequence.setName(name.getText().toString());
		this.sequence.setDate(new Date());
		// For user "coach" and uid "abc" this gives "/coach/abc_tactical.cache.gz".
		this.sequence.setCacheFile("/" + FullDataBundle.getInstance().getUserName() + "/" + this.sequence.getUid()
				+ "_tactical.cache.gz");
		this.sequence.generateThumbnail(FullDataBundle.getInstance().getSportId(), this);
		// The path and thumbnail are set before the task starts, so the sequence it saves already
		// carries them.
		new SaveTacticalSequenceTask(getApplicationContext()).execute(this.sequence);

		// The index is read from the device and written back with the new entry, so entries saved
		// earlier stay listed.
		TacticalSequenceIndex index = new TacticalSequenceIndex();
		index.loadFromDevice(this);
		index.addSequence(this.sequence);
		index.saveToDevice(this);
	}

	public void loadSequence(View v) {
		final TacticalSequenceIndex index = new TacticalSequenceIndex();
		index.loadFromDevice(this);
		final ArrayList<TacticalSequenceIndex.SlideIndex> saved = index.getSlideIndicesAsArray();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(new SlideIndexAdapter(this, saved), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen row gives the uid to read; a null result leaves the current sequence
				// and name field untouched.
				TacticalSequence loaded = index.loadSequenceFromDevice(TacticalActivity.this, saved.get(which).getUid());
				if (loaded != null) {
					sequence = loaded;
					((EditText) findViewById(R.id.tactical_sequence_name)).setText(loaded.getName());
					// Shows the first loaded slide, with play stopped.
					slideClicked(loaded.getSlides().get(0));
				}
			}
		});
		builder.show();
	}
}
