/*
 * Turns a list of recorded match actions into soccer stat chunks for one player or one team. Each
 * chunk (shots, defence, attack, discipline, crosses, corners, free kicks, passes, throw-ins, goal
 * kicks, penalties) is filled by running a series of Commons Collections predicates over the same
 * action list. Each predicate's matches become one labelled, coloured data row, a positive or
 * negative count, and a set of drill-down actions. Many rows pair an action-type id with an
 * outcome id, and use StartingPlayer, EndingPlayer or TeamP (or its negation) to decide which side
 * gets credit. A chunk is added to the result only when its computed total is above zero.
 */
package com.tallelin.smartcoach.stats.generator;

import android.content.Context;
import android.graphics.Color;

import com.tallelin.smartcoach.R;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.StatsChunk;
import com.tallelin.smartcoach.datatypes.StatsChunkData;
import com.tallelin.smartcoach.datatypes.Team;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary.ActionById;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary.EndingPlayer;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary.PlayerNotNull;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary.StartingPlayer;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary.TeamNotNull;
import com.tallelin.smartcoach.stats.generator.PredicateLibrary.TeamP;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.PredicateUtils;

/**
 * Has no instance state: only package-private id constants and one static method, so all work
 * happens in a single call to generate.
 */
public class SoccerGenerator {

	/**
	 * Action-type and outcome ids that ActionById compares actions against; a row usually requires
	 * an action to match two of them at once, such as SHOOT together with GOAL.
	 */
	static final int GOAL = 78;
	static final int SHOOT = 79;
	static final int GKSAVE = 80;
	static final int OFFTARGET = 81;
	
	/**
	 * Outcome ids that are paired with a delivery type (CROSS, CORNER, THROW_IN, GOALKICK and the
	 * free kicks) to split that delivery into success, failure and interception rows.
	 */
	static final int PASS = 83;
	static final int UNSUCCESFUL = 84;
	static final int INTERCEPTED = 85;
	static final int SUCCESSFUL = 86;
	static final int CROSS = 87;
	
	/**
	 * ATTACK and DEFEND mark the phase in which an outcome such as FOUL, TACKLE, LOST_BALL or
	 * RECOVERED_BALL happened; rows read the same outcome from both sides by switching between
	 * starter and ender.
	 */
	static final int ATTACK = 88;
	static final int DEFEND = 89;
	static final int FOUL = 90;
	static final int TACKLE = 91;
	
	static final int DIRECTFREEKICK = 92;
	static final int PENALTY = 94;
	static final int REDCARD = 95;
	static final int YELLOWCARD = 96;
	
	static final int OFFSIDE = 98;
	
	static final int ASSIST = 100;
	static final int DISCIPLINE = 101;
	
	/**
	 * INTERCEPTION is paired with DEFEND for the defender's own record, while INTERCEPTED is
	 * paired with a delivery type for the delivery that was cut out; the interception rows below
	 * count both kinds.
	 */
	static final int INTERCEPTION = 102;
	static final int FAILED_PASS = 103;
	
	/**
	 * Paired with ATTACK and DEFEND respectively; a recovery for one side is a lost ball for the
	 * other, so the recovery and lost-ball rows mirror each other.
	 */
	static final int LOST_BALL = 106;
	static final int RECOVERED_BALL = 107;
	
	static final int PENALTY_FAULT = 108;
	
	static final int	MOVMENT = 112;
	
	static final int POSITION = 190;
	static final int SUFFERED_FOUL = 189;
	
	static final int SET_PLAY = 284;
	/**
	 * Set-piece ids that get their own chunks and also appear in the lists of intercepted
	 * deliveries in both interception rows.
	 */
	static final int CORNER = 164; 
	static final int GOALKICK = 283;
	static final int THROW_IN = 286;
	/**
	 * Matched by the own-goals row of the defence chunk.
	 */
	static final int AUTOGOAL = 110; 
	static final int INDIRECT_FREE_KICK = 285;
	
	static final int FREE_KICK_DIRECT_FOUL = 109;	
	
	/**
	 * Builds the stat chunks for one request in a fixed order: shots, defence, attack, discipline,
	 * cross, corner, direct free kick, indirect free kick, pass, throw-in, goal kick, penalty. A
	 * chunk is left out when its total is not above zero. When both player and team are given,
	 * every row that has separate player and team branches uses the team criteria, because the
	 * team assignment runs second and overwrites the player one. The context is only used to
	 * resolve label strings. The unchecked warning is suppressed for the casts of each selection
	 * result.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<StatsChunk> generate(ArrayList<FieldAction> actions, 
			final Player player, 
			final Team team,
			Context context) {
		// Reused for every row; each row parses its own hex colour before building its data entry.
		int color;
		// Receives chunks only after their totals are checked, so its order matches the chunk
		// order above minus any empty chunks.
		ArrayList<StatsChunk> result = new ArrayList<StatsChunk>();
		ArrayList<FieldAction> selectedActions = new ArrayList<FieldAction>(); 
		// Starts as a predicate that rejects every action, so a selection made before the first
		// assignment matches nothing.
		Predicate<FieldAction> criteria = PredicateUtils.falsePredicate();
		// Shots
		StatsChunk stat = new StatsChunk();
		// Chunk and row labels come from string resources, so the displayed names follow the
		// device locale.
		stat.setName(context.getString(R.string.ss_cat_shot));
		// Every chunk except discipline is typed "neutral"; discipline is typed "negative" below.
		stat.setType("neutral");
		// The shot outcome rows need an action to satisfy both ids: an action carrying SHOOT but
		// not GOAL is not counted as a goal.
		if(player != null)
			criteria = PredicateUtils.andPredicate(new ActionById(SHOOT), new ActionById(GOAL));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(SHOOT), new ActionById(GOAL), new TeamP(team));
		// A player-only request gets no player predicate here, so shots by every player in the
		// list are counted; the same holds for the save and miss rows, own goals and all penalty
		// rows. The Live stats hand in only the player's actions, and for a keeper also those he
		// kept goal on, which these rows then show.
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		// Goals add to the positive count, and the save, miss and interception rows add to the
		// negative count. For example, 3 goals and 2 saves leave the chunk with 3 positive and 2
		// negative.
		stat.addPositive(selectedActions.size());
		color = Color.parseColor("#6aa84f");
		// Each row adds one data entry, carrying its label, colour and match count, even when the
		// count is zero. This keeps the row layout of a chunk the same across players and teams.
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_goal), color, selectedActions.size()));
		// The matched actions are appended to the chunk's filtered list, so after all rows it
		// holds every action counted in this chunk, row by row.
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Same shape as the goal row but with GKSAVE, so the shot was kept out by the keeper.
		if(player != null)
			criteria = PredicateUtils.andPredicate(new ActionById(SHOOT), new ActionById(GKSAVE));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(SHOOT), new ActionById(GKSAVE), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#fa9a00");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_save), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Shots that missed the target count as a negative, alongside saves.
		if(player != null)
			criteria = PredicateUtils.andPredicate(new ActionById(SHOOT), new ActionById(OFFTARGET));
		if(team != null)	
			criteria = PredicateUtils.allPredicate(new ActionById(SHOOT), new ActionById(OFFTARGET), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#ed1a1a");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_miss), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Unlike the goal, save and miss rows, the intercepted-shot row does restrict a player
		// request to shots the player started.
		if(player != null)
			criteria = PredicateUtils.allPredicate(	
					new ActionById(SHOOT), 
					new ActionById(INTERCEPTED), 
					new StartingPlayer(player));
		if(team != null)	
			criteria = PredicateUtils.allPredicate(	
					new ActionById(SHOOT), 
					new ActionById(INTERCEPTED), 
					new TeamP(team));
		
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#0000ff");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_inter), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// The total is computed only after all four rows are added, then checked; a chunk with no
		// counted shots is dropped from the result.
		stat.computeTotal();
		if(stat.getTotal()>0)
			result.add(stat);
		//Defence
		stat = new StatsChunk();
		// The defence chunk reads most rows from the defender's side: actions the player or team
		// started while defending, plus opposing actions that ended on them.
		stat.setName(context.getString(R.string.ss_cat_defense));
		stat.setType("neutral");
		// Interceptions
		if(player != null)
			criteria = PredicateUtils.orPredicate(	PredicateUtils.allPredicate(	new ActionById(DEFEND), 
									new ActionById(INTERCEPTION), 
									new StartingPlayer(player)), 
							PredicateUtils.andPredicate(	new EndingPlayer(player), 
									PredicateUtils.anyPredicate(
											PredicateUtils.allPredicate(	new ActionById(SHOOT), 
													new ActionById(INTERCEPTED)), 
											PredicateUtils.allPredicate(	new ActionById(CROSS), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(CORNER), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(DIRECTFREEKICK), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(INDIRECT_FREE_KICK), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(GOALKICK), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(THROW_IN), 
													new ActionById(INTERCEPTED))
		))	);
		// For a team, the second branch counts intercepted deliveries belonging to any other team.
		// For example, a SHOOT + INTERCEPTED action whose team is B adds one to team A's defence
		// interceptions. When the stats are generated for team B, it appears in B's attack
		// interception row.
		if(team != null)
			criteria = PredicateUtils.orPredicate(	
				PredicateUtils.allPredicate(	
						new ActionById(DEFEND), 
						new ActionById(INTERCEPTION), 
						new TeamP(team)), 
				PredicateUtils.andPredicate(	
					PredicateUtils.notPredicate(new TeamP(team)), 
					PredicateUtils.anyPredicate(
						PredicateUtils.allPredicate(	
								new ActionById(SHOOT), 
								new ActionById(INTERCEPTED)), 
						PredicateUtils.allPredicate(	
								new ActionById(CROSS), 
								new ActionById(INTERCEPTED)),
						PredicateUtils.allPredicate(	
								new ActionById(CORNER), 
								new ActionById(INTERCEPTED)),
						PredicateUtils.allPredicate(	new ActionById(DIRECTFREEKICK), 
										new ActionById(INTERCEPTED)),
						PredicateUtils.allPredicate(	new ActionById(INDIRECT_FREE_KICK), 
										new ActionById(INTERCEPTED)),
						PredicateUtils.allPredicate(	new ActionById(GOALKICK), 
								new ActionById(INTERCEPTED)),
						PredicateUtils.allPredicate(	new ActionById(THROW_IN), 
										new ActionById(INTERCEPTED))
		))		);
		// Interceptions add to the positive count of the defence chunk.
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size()); 
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_inter), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Suffered Foul
		criteria = PredicateUtils.orPredicate(
				PredicateUtils.allPredicate(new PlayerNotNull(player), new ActionById(ATTACK), new ActionById(FOUL), new EndingPlayer(player)),
				PredicateUtils.allPredicate(new TeamNotNull(team), new ActionById(ATTACK), new ActionById(FOUL), PredicateUtils.notPredicate(new TeamP(team)))
				);
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		// Suffering a foul while defending is counted as a positive for the defending side.
		stat.addPositive(selectedActions.size());
		color = Color.parseColor("#fa9a00");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_suffered_foul), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Recovery
		if(player != null)
			criteria = PredicateUtils.anyPredicate(	 
										PredicateUtils.allPredicate(
															new ActionById(DEFEND), 
															new ActionById(RECOVERED_BALL), 
															new StartingPlayer(player)),
												PredicateUtils.allPredicate(
															new ActionById(ATTACK), 
															new ActionById(LOST_BALL), 
															new EndingPlayer(player))
												);
		// Team version of the recovery rule: own recoveries, plus balls lost by any other team.
		if(team != null)
			criteria = PredicateUtils.anyPredicate(
					PredicateUtils.allPredicate(
							new ActionById(DEFEND), 
							new ActionById(RECOVERED_BALL), 
							new TeamP(team)),
					PredicateUtils.allPredicate(
							new ActionById(ATTACK), 
							new ActionById(LOST_BALL), 
							PredicateUtils.notPredicate(new TeamP(team)))
					);
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_recovery), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Disarms
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DEFEND), new ActionById(TACKLE), new StartingPlayer(player));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DEFEND), new ActionById(TACKLE), new TeamP(team));		
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size());
		color = Color.parseColor("#00FF00");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_disarm), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Own Goals
		if(player != null)
			criteria = new ActionById(AUTOGOAL);
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(AUTOGOAL), new TeamP(team));							 													 	
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		// Own goals are the first negative row of the defence chunk.
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_own_goal), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Fouls
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DEFEND), new ActionById(FOUL), new StartingPlayer(player));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DEFEND), new ActionById(FOUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_defensive_foul), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// The six defence rows (interceptions, suffered fouls, recoveries, tackles, own goals and
		// fouls) are all in before the total is computed and checked.
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		//Attack
		stat = new StatsChunk();
		// The attack chunk mirrors the defence chunk: most rows swap StartingPlayer and
		// EndingPlayer, or TeamP and its negation.
		stat.setName(context.getString(R.string.ss_cat_offense));
		stat.setType("neutral");
		// Suffered Foul
		criteria = PredicateUtils.orPredicate(
					PredicateUtils.allPredicate(new PlayerNotNull(player), new ActionById(DEFEND), new ActionById(FOUL), new EndingPlayer(player)),
					PredicateUtils.allPredicate(new TeamNotNull(team), new ActionById(DEFEND), new ActionById(FOUL), PredicateUtils.notPredicate(new TeamP(team)))
		);
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size());
		color = Color.parseColor("#fa9a00");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_suffered_foul), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Lost Ball
		if(player != null)
			criteria = PredicateUtils.anyPredicate(	 PredicateUtils.allPredicate(
																new ActionById(DEFEND), 
																new ActionById(RECOVERED_BALL), 
																new EndingPlayer(player)),
														PredicateUtils.allPredicate(
																new ActionById(ATTACK), 
																new ActionById(LOST_BALL), 
																new StartingPlayer(player))
												);
		// For a team, a ball recovered by any other team and a ball this team lost both count as a
		// loss.
		if(team != null)
			criteria = PredicateUtils.anyPredicate(	PredicateUtils.allPredicate(
															new ActionById(DEFEND), 
															new ActionById(RECOVERED_BALL), 
															PredicateUtils.notPredicate(new TeamP(team))),
													PredicateUtils.allPredicate(
															new ActionById(ATTACK), 
															new ActionById(LOST_BALL), 
															new TeamP(team))
			);
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#ff0000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_lost_ball), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
	    // Offsides
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(OFFSIDE), new StartingPlayer(player));																				 
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(OFFSIDE), new TeamP(team));																													 	
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_offside), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Fouls
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(ATTACK), new ActionById(FOUL), new StartingPlayer(player));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(ATTACK), new ActionById(FOUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_offensive_foul), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Disarms suffered
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DEFEND), new ActionById(TACKLE), new EndingPlayer(player));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DEFEND), new ActionById(TACKLE), PredicateUtils.notPredicate(new TeamP(team)));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#ff0000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_disarm), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Interceptions
		if(player != null)
			criteria = PredicateUtils.orPredicate(	PredicateUtils.allPredicate(	new ActionById(DEFEND), 
									new ActionById(INTERCEPTION), 
									new EndingPlayer(player)), 
							PredicateUtils.andPredicate(	new StartingPlayer(player), 
									PredicateUtils.anyPredicate(
											PredicateUtils.allPredicate(	new ActionById(SHOOT), 
													new ActionById(INTERCEPTED)), 
											PredicateUtils.allPredicate(	new ActionById(CROSS), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(CORNER), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(DIRECTFREEKICK), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(INDIRECT_FREE_KICK), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(GOALKICK), 
													new ActionById(INTERCEPTED)),
											PredicateUtils.allPredicate(	new ActionById(THROW_IN), 
													new ActionById(INTERCEPTED)) ))	);
		// For a team: interceptions by any other team, plus this team's own intercepted
		// deliveries.
		if(team != null)
			criteria = PredicateUtils.orPredicate(	
					PredicateUtils.allPredicate(	
							new ActionById(DEFEND), 
							new ActionById(INTERCEPTION), 
							PredicateUtils.notPredicate(new TeamP(team))), 
					PredicateUtils.andPredicate(	
							new TeamP(team), 
							PredicateUtils.anyPredicate(
									PredicateUtils.allPredicate(	
											new ActionById(SHOOT), 
											new ActionById(INTERCEPTED)), 
									PredicateUtils.allPredicate(	
											new ActionById(CROSS), 
											new ActionById(INTERCEPTED)),
									PredicateUtils.allPredicate(	
											new ActionById(CORNER), 
											new ActionById(INTERCEPTED)),
									PredicateUtils.allPredicate(	new ActionById(DIRECTFREEKICK), 
													new ActionById(INTERCEPTED)),
									PredicateUtils.allPredicate(	new ActionById(INDIRECT_FREE_KICK), 
													new ActionById(INTERCEPTED)),
									PredicateUtils.allPredicate(	new ActionById(GOALKICK), 
											new ActionById(INTERCEPTED)),
									PredicateUtils.allPredicate(	new ActionById(THROW_IN), 
													new ActionById(INTERCEPTED)))
									)		);
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		// Being intercepted counts as a negative for the attacking side.
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#FF0000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_inter), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Computed only after all five attack rows are added; the chunk is dropped when nothing
		// attacking was counted.
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		// Disciplina
		stat = new StatsChunk();
		stat.setName(context.getString(R.string.ss_cat_discipline));
		// Marks the whole chunk as negative, matching that both card rows add only to the negative
		// count.
		stat.setType("negative");
		// Yellow Card
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(YELLOWCARD), new StartingPlayer(player));
		if(team != null)
			criteria = PredicateUtils.allPredicate( new ActionById(YELLOWCARD), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#d5d500");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_yellow_card), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Red Card
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(REDCARD), new StartingPlayer(player));
		if(team != null)
			criteria = PredicateUtils.allPredicate( new ActionById(REDCARD), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#ff0000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_red_card), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// With no cards shown, the discipline chunk is omitted.
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		// Set Piece
		// Cross
		stat = new StatsChunk();
		// The cross and set-piece chunks below all split one delivery id into SUCCESSFUL,
		// UNSUCCESFUL and INTERCEPTED rows. Each restricts a player request to deliveries they
		// started.
		stat.setName(context.getString(R.string.ss_cat_cross));
		stat.setType("neutral");
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(CROSS),new ActionById(SUCCESSFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(CROSS),new ActionById(SUCCESSFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size()); 
		color = Color.parseColor("#000000");
		// The ss_sucess, ss_uncess and ss_inter labels are shared by every delivery chunk, so only
		// the chunk name tells them apart.
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_sucess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(CROSS),new ActionById(UNSUCCESFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(CROSS),new ActionById(UNSUCCESFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		// Unsuccessful and intercepted deliveries both add to the negative count; only successful
		// ones add to the positive count.
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_uncess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(CROSS), new ActionById(INTERCEPTED), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(CROSS), new ActionById(INTERCEPTED), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#0000ff");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_inter), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		// Corner
		stat = new StatsChunk();
		// Same three-row split as the cross chunk, applied to CORNER.
		stat.setName(context.getString(R.string.ss_cat_corner));
		stat.setType("neutral");
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(CORNER),new ActionById(SUCCESSFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(CORNER),new ActionById(SUCCESSFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size()); 
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_sucess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(CORNER),new ActionById(UNSUCCESFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(CORNER),new ActionById(UNSUCCESFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_uncess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(CORNER), new ActionById(INTERCEPTED), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(CORNER), new ActionById(INTERCEPTED), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_inter), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		// Direct Free Kick
		stat = new StatsChunk();
		// Direct free kicks use the shot outcomes (goal, save, miss, intercepted) with the shot
		// colours, but unlike the shots chunk every row is restricted to the starting player.
		stat.setName(context.getString(R.string.ss_cat_dir_fk));
		stat.setType("neutral");
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DIRECTFREEKICK),new ActionById(GOAL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(DIRECTFREEKICK),new ActionById(GOAL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size()); 
		color = Color.parseColor("#6aa84f");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_goal), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DIRECTFREEKICK),new ActionById(GKSAVE), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(DIRECTFREEKICK),new ActionById(GKSAVE), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#fa9a00");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_save), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DIRECTFREEKICK),new ActionById(OFFTARGET), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(DIRECTFREEKICK),new ActionById(OFFTARGET), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#ed1a1a");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_miss), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(DIRECTFREEKICK), new ActionById(INTERCEPTED), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(DIRECTFREEKICK), new ActionById(INTERCEPTED), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#0000ff");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_inter), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		// Indirect Free Kick
		stat = new StatsChunk();
		// Indirect free kicks use the success, failure and interception split, not shot outcomes.
		stat.setName(context.getString(R.string.ss_cat_ind_fk));
		stat.setType("neutral");
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(INDIRECT_FREE_KICK), new ActionById(SUCCESSFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(INDIRECT_FREE_KICK),new ActionById(SUCCESSFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size()); 
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_sucess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(INDIRECT_FREE_KICK), new ActionById(UNSUCCESFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(INDIRECT_FREE_KICK),new ActionById(UNSUCCESFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_uncess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(INDIRECT_FREE_KICK), new ActionById(INTERCEPTED), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(INDIRECT_FREE_KICK),new ActionById(INTERCEPTED), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#0000ff");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_inter), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		// Pass
		stat = new StatsChunk();
		// The pass chunk counts three rows: PASS as a success, FAILED_PASS as a failure and ASSIST
		// as a second positive.
		stat.setName(context.getString(R.string.ss_cat_pass));
		stat.setType("neutral");
		// Any action matching PASS is counted as a successful pass, with no SUCCESSFUL outcome id
		// required. Failed passes are matched by their own FAILED_PASS id in the next row.
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(PASS), new StartingPlayer(player));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(PASS), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_sucess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(FAILED_PASS),new StartingPlayer(player));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(FAILED_PASS), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_uncess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		
		if (null != player) {
			// Assists are credited to the player who started the assist action, and add to the
			// positive count next to successful passes.
			criteria = PredicateUtils.allPredicate(new ActionById(ASSIST), new StartingPlayer(player));
		}
		if (null != team) {
			criteria = PredicateUtils.allPredicate(new ActionById(ASSIST), new TeamP(team));
		}
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size());
		color = Color.parseColor("#0000ff");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_assist), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// Passes, failed passes and assists all feed this total before the check.
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		// Throw In
		stat = new StatsChunk();
		// Same three-row split as the other deliveries, applied to THROW_IN.
		stat.setName(context.getString(R.string.ss_cat_throw_in));
		stat.setType("neutral");
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(THROW_IN), new ActionById(SUCCESSFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(THROW_IN), new ActionById(SUCCESSFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size()); 
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_sucess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(THROW_IN), new ActionById(UNSUCCESFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(THROW_IN), new ActionById(UNSUCCESFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_uncess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(THROW_IN), new ActionById(INTERCEPTED), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(THROW_IN), new ActionById(INTERCEPTED), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#0000ff");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_inter), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		//  Goal kick
		stat = new StatsChunk();
		// Same three-row split, applied to GOALKICK.
		stat.setName(context.getString(R.string.ss_cat_goal_kick));
		stat.setType("neutral");
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(GOALKICK), new ActionById(SUCCESSFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(GOALKICK), new ActionById(SUCCESSFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size()); 
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_sucess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(GOALKICK), new ActionById(UNSUCCESFUL), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(GOALKICK), new ActionById(UNSUCCESFUL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#000000");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_uncess), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.allPredicate(new ActionById(GOALKICK), new ActionById(INTERCEPTED), new StartingPlayer(player));
		if(team != null) 
			criteria = PredicateUtils.allPredicate(new ActionById(GOALKICK), new ActionById(INTERCEPTED), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size());
		color = Color.parseColor("#0000ff");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_inter), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		//penalty
		stat = new StatsChunk();
		// Penalties have only goal, save and miss rows; there is no interception row, unlike shots
		// and direct free kicks.
		stat.setName(context.getString(R.string.ss_cat_penalty));
		stat.setType("neutral");
		if(player != null)
			criteria = PredicateUtils.andPredicate(new ActionById(PENALTY), new ActionById(GOAL));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(PENALTY), new ActionById(GOAL), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addPositive(selectedActions.size());
		color = Color.parseColor("#6aa84f");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_goal), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.andPredicate(new ActionById(PENALTY), new ActionById(GKSAVE));
		if(team != null)
			criteria = PredicateUtils.allPredicate(new ActionById(PENALTY), new ActionById(GKSAVE), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#fa9a00");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_save), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		if(player != null)
			criteria = PredicateUtils.andPredicate(new ActionById(PENALTY), new ActionById(OFFTARGET));
		if(team != null)	
			criteria = PredicateUtils.allPredicate(new ActionById(PENALTY), new ActionById(OFFTARGET), new TeamP(team));
		selectedActions = (ArrayList<FieldAction>) CollectionUtils.select(actions, criteria);
		stat.addNegative(selectedActions.size()); 
		color = Color.parseColor("#ed1a1a");
		stat.getDatum().add(new StatsChunkData(context.getString(R.string.ss_miss), color, selectedActions.size()));
		CollectionUtils.addAll(stat.getFilteredActions(), selectedActions);
		// The penalty chunk is the last one checked and appended.
		stat.computeTotal(); 
		if(stat.getTotal()>0)
			result.add(stat);
		
		// The list may be empty when no chunk had a positive total.
		return result;
	}

}
