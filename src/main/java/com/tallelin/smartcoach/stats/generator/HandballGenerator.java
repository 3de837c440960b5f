/*
 * Turns a list of recorded handball field actions into per-category statistics for one player or
 * one team. The single generate method walks eight categories in a fixed order. For each category
 * it fills a StatsChunk row by row: it reassigns one shared predicate, selects the matching
 * actions from the input, adds their count to the chunk's positive or negative side, records a
 * labelled and coloured StatsChunkData, and appends the matched actions to the chunk. Predicates
 * are composed with Commons Collections PredicateUtils from the PredicateLibrary checks on action
 * id, team, and starting or ending player. A chunk is kept only when its total, computed after its
 * last row, is above zero.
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
 * Has only static members, and generate reads nothing but its arguments and the final constants,
 * so calls do not affect one another.
 */
public class HandballGenerator {
  /**
   * Numeric action ids. The ones used below are passed to ActionById to pick actions out of the
   * input list. They have no access modifier, so other classes in this package can read the same
   * values.
   */
  static final int SHOT = 1;
  static final int DEFENSIVE = 2;
  static final int DISCIPLINE = 3;
  static final int OFFENSIVE = 4;
  static final int PASS = 5;
  static final int JUMP = 6;
  static final int SUPPORT = 7;
  static final int ABILITY = 8;


  /**
   * GOAL, MISSED and BLOCKED, plus SAVED further down, are each ANDed with a kind id such as SHOT,
   * FAST_BREAK or SEVEN_METERS. An action must pass both ActionById checks to be counted in that
   * row.
   */
  static final int GOAL = 11;
  static final int MISSED = 12;
  static final int BLOCKED = 13;

  static final int DEFENSIVE_BLOCK = 16;
  static final int DEFENSIVE_INTERCEPTION = 18;

  /**
   * Several of these ids are read from both sides. For example, OFFENSIVE_FOUL counts as a
   * committed foul for the starting player or the team in offense minus, and as a suffered foul
   * for the ending player or the other team in defense plus.
   */
  static final int OFFENSIVE_FAILED_RECEPTION = 30;
  static final int OFFENSIVE_STEPS = 27;
  static final int OFFENSIVE_DRIBBLES = 28;
  static final int OFFENSIVE_FAILED_PASS = 21;
  static final int OFFENSIVE_FOUL_6M = 15;
  static final int OFFENSIVE_FOUL = 19;
  static final int OFFENSIVE_FOUL_DISCIPLINE = 20;
  static final int OFFENSIVE_FOUL_7M = 22;
  static final int OFFENSIVE_FOUL_TECHNICAL = 31;
  static final int YELLOW_CARD = 23;
  static final int RED_CARD = 25;
  static final int TWO_MINUTES = 24;
  static final int LOST_BALL = 165;


  /**
   * DEFENSIVE_FOUL is charged to the starting player or the team in defense minus. It is credited
   * to the ending player or the opponent as a suffered foul in offense plus.
   */
  static final int DEFENSIVE_FOUL = 35;


  static final int DEFENSIVE_FOUL_6M = 34;
  static final int DEFENSIVE_ERROR = 115;
  static final int DEFENSIVE_FOUL_7M = 38;
  static final int DEFENSIVE_FOUL_DISCIPLINE = 36;


  /**
   * Matched by id alone for a player and by id plus TeamP for a team, in the defense-plus
   * category.
   */
  static final int DEFENSIVE_ACTION = 192;


  static final int ASSIST = 42;

  static final int FAST_BREAK = 191;

  static final int SEVEN_METERS = 32;

  static final int ONE_TO_ONE = 291;

  static final int BOUNCE = 10;

  //keeper
  static final int SAVED = 14;

  static final int SHOULDER = 9;

  static final int HIP = 187;

  static final int STEP = 188;


  /**
   * Builds the category chunks for either a player or a team and returns them in this order: shot,
   * fast break, seven meter, defense plus, defense minus, offense plus, offense minus, discipline.
   * Context supplies only the localized labels. When both player and team are non-null, each team
   * branch runs after its player branch and replaces p, so the team rule wins. The one exception
   * is the suffered-foul row in defense plus, whose predicate ORs both sides. Categories with a
   * total not above zero are dropped, so the list can hold fewer than eight chunks or be empty.
   */
  public static ArrayList<StatsChunk> generate(ArrayList<FieldAction> fieldActions, Player player, Team team, Context context) {
    ArrayList<StatsChunk> chunks = new ArrayList<>();

    ArrayList<FieldAction> actions = new ArrayList<>();

    // Matches nothing when neither player nor team is given
    Predicate<FieldAction> p = new Predicate<FieldAction>() {
      @Override
      public boolean evaluate(FieldAction object) {
        // This predicate stays in p only until something assigns it. The suffered-foul row in
        // defense plus assigns p without a branch, so later rows reached with neither player nor
        // team reuse that predicate instead of this one.
        return false;
      }
    };

    // One StatsChunk per category is filled in place and then replaced by a new instance after the
    // keep-or-drop check. Chunks already added to the list are therefore not touched again.
    StatsChunk chunk = new StatsChunk();
    chunk.setName(context.getString(R.string.hs_cat_shot));
    // The shot, fast break and seven meter categories are neutral. The defense and offense
    // categories are positive or negative, and discipline is negative.
    chunk.setType("neutral");

    // For a player only the action ids are checked here, with no player predicate. Which player's
    // shots are counted therefore depends on what fieldActions already holds. The team branch adds
    // TeamP.
    if (player != null) {
      p = PredicateUtils.andPredicate(new ActionById(SHOT), new ActionById(GOAL));
    }

    // Runs after the player branch, so when both are given the team predicate replaces the player
    // one.
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(SHOT), new ActionById(GOAL), new TeamP(team));
    }

    // CollectionUtils.select returns a new collection of the matches in input order, and the cast
    // assumes it is an ArrayList. An empty input gives an empty list and a count of zero.
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);

    // Goals are the only positive row in this category; saves, misses and blocks go to the
    // negative side. Example: 5 goals, 2 saves, 3 misses and 1 block give positive 5 and negative
    // 6.
    chunk.addPositive(actions.size());

    int color = Color.parseColor("#6aa84f");
    // Each row adds one datum holding a label, a colour and the same count just added to the
    // chunk's side. This goal colour is reused in the fast break and seven meter categories.
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_goal), color, actions.size()));
    // Matched actions are appended, not replaced, so the chunk's filtered list becomes the
    // concatenation of every row. An action that satisfies two rows' predicates appears twice.
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    // The save row pairs SHOT with SAVED and is counted as negative.
    if (player != null) {
      p = PredicateUtils.andPredicate(new ActionById(SHOT), new ActionById(SAVED));
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(SHOT), new ActionById(SAVED), new TeamP(team));
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    color = Color.parseColor("#fa9a00");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_save), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    // The miss row pairs SHOT with MISSED and is also negative.
    if (player != null) {
      p = PredicateUtils.andPredicate(new ActionById(SHOT), new ActionById(MISSED));
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(SHOT), new ActionById(MISSED), new TeamP(team));
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    color = Color.parseColor("#ed1a1a");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_miss), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);


    // For a player, counts a SHOT with BLOCKED that they started, or a DEFENSIVE_BLOCK that ends
    // on them. The block row in defense plus swaps the two player predicates.
    if (player != null) {
      p = PredicateUtils.orPredicate(PredicateUtils.allPredicate(
          new ActionById(SHOT),
          new ActionById(BLOCKED),
          new StartingPlayer(player)
      ), PredicateUtils.andPredicate(
              new ActionById(DEFENSIVE_BLOCK),
              new EndingPlayer(player)
          )
      );
    }

    // For a team, TeamP applies to the blocked shot and notPredicate(TeamP) to the
    // DEFENSIVE_BLOCK. A block recorded for the opponent therefore counts against this team.
    if (team != null) {
      p = PredicateUtils.orPredicate(PredicateUtils.allPredicate(
          new ActionById(SHOT),
          new ActionById(BLOCKED),
          new TeamP(team)
      ), PredicateUtils.allPredicate(
          new ActionById(DEFENSIVE_BLOCK),
          PredicateUtils.notPredicate(new TeamP(team))
      ));
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    color = Color.parseColor("#0000ff");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_block), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);
    // computeTotal is called once every row is in, and getTotal is read only after it. A chunk
    // whose total is not above zero is not added.
    chunk.computeTotal();
    if (chunk.getTotal() > 0) {
      chunks.add(chunk);
    }
    // A new instance is needed because the previous chunk may already be in the list.
    chunk = new StatsChunk();

    //Fast Break

    chunk.setName(context.getString(R.string.hs_cat_fastbreak));
    chunk.setType("neutral");

    // Same layout as the shot category with FAST_BREAK as the kind id: goal positive, save and
    // miss negative, and no block row.
    if (player != null) {
      p = PredicateUtils.andPredicate(
          new ActionById(FAST_BREAK),
          new ActionById(GOAL));
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(FAST_BREAK),
          new ActionById(GOAL), new TeamP(team));
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);


    chunk.addPositive(actions.size());
    color = Color.parseColor("#6aa84f");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_goal), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = PredicateUtils.andPredicate(new ActionById(FAST_BREAK), new ActionById(SAVED));
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(FAST_BREAK), new ActionById(SAVED), new TeamP(team));
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    color = Color.parseColor("#fa9a00");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_save), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = PredicateUtils.andPredicate(new ActionById(FAST_BREAK), new ActionById(MISSED));
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(FAST_BREAK), new ActionById(MISSED), new TeamP(team));
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    color = Color.parseColor("#ed1a1a");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_miss), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);
    chunk.computeTotal();
    if (chunk.getTotal() > 0) {
      chunks.add(chunk);
    }
    chunk = new StatsChunk();

    //Seven meter

    chunk.setName(context.getString(R.string.hs_cat_seven_meter));
    chunk.setType("neutral");

    // Same three rows as fast break, with SEVEN_METERS as the kind id.
    if (player != null) {
      p = PredicateUtils.andPredicate(
          new ActionById(SEVEN_METERS),
          new ActionById(GOAL));
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(SEVEN_METERS),
          new ActionById(GOAL), new TeamP(team));
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);


    chunk.addPositive(actions.size());
    color = Color.parseColor("#6aa84f");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_goal), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = PredicateUtils.andPredicate(new ActionById(SEVEN_METERS), new ActionById(SAVED));
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(SEVEN_METERS), new ActionById(SAVED), new TeamP(team));
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    color = Color.parseColor("#fa9a00");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_save), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = PredicateUtils.andPredicate(new ActionById(SEVEN_METERS), new ActionById(MISSED));
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(SEVEN_METERS), new ActionById(MISSED), new TeamP(team));
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    color = Color.parseColor("#ed1a1a");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_miss), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);
    chunk.computeTotal();
    if (chunk.getTotal() > 0) {
      chunks.add(chunk);
    }
    chunk = new StatsChunk();

    //Defense
    chunk.setName(context.getString(R.string.hs_cat_defense_plus));
    // Every row in this category adds to the positive side.
    chunk.setType("positive");

    // Mirror of the shot category's block row: for a player, a blocked SHOT that ends on them or a
    // DEFENSIVE_BLOCK they started.
    if (player != null) {
      p = PredicateUtils.orPredicate(
          PredicateUtils.allPredicate(
              new ActionById(SHOT),
              new ActionById(BLOCKED),
              new EndingPlayer(player)
          ),
          PredicateUtils.allPredicate(
              new ActionById(DEFENSIVE_BLOCK),
              new StartingPlayer(player)
          )
      );
    }

    if (team != null) {
      // onePredicate is true only when exactly one branch holds, unlike the orPredicate in the
      // shot category, so an action satisfying both branches is left out. For a team, the
      // opponent's blocked shots and this team's DEFENSIVE_BLOCK actions count.
      p = PredicateUtils.onePredicate(
          PredicateUtils.allPredicate(
              new ActionById(SHOT),
              new ActionById(BLOCKED),
              PredicateUtils.notPredicate(new TeamP(team))
          ),
          PredicateUtils.allPredicate(new ActionById(DEFENSIVE_BLOCK),
              new TeamP(team)
          )
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);

    chunk.addPositive(actions.size());
    color = Color.parseColor("#fa9a00");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_block), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);
    if (player != null) {
      // For a player, counts an interception they started or a LOST_BALL that ends on them. The
      // lost-ball row in offense minus uses the reverse pairing.
      p = PredicateUtils.anyPredicate(PredicateUtils.allPredicate(new ActionById(DEFENSIVE_INTERCEPTION), new StartingPlayer(player)),
          PredicateUtils.allPredicate(new ActionById(LOST_BALL), new EndingPlayer(player)));
    }
    if (team != null) {
      // For a team, counts this team's interceptions and the opponent's LOST_BALL actions.
      p = PredicateUtils.anyPredicate(
          PredicateUtils.allPredicate(new ActionById(DEFENSIVE_INTERCEPTION),
              new TeamP(team)),
          PredicateUtils.allPredicate(new ActionById(LOST_BALL),
              PredicateUtils.notPredicate(new TeamP(team))
          )
      );
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addPositive(actions.size());
    color = Color.parseColor("#fa9a00");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_recovery), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    // Built without if branches. Each side is guarded by PlayerNotNull or TeamNotNull placed first
    // in its allPredicate, and allPredicate stops at the first false member, so the player or team
    // checks after a failed guard are not evaluated. When both player and team are given, an
    // action matching either side counts, unlike rows where the team rule replaces the player one.
    p = PredicateUtils.orPredicate(
        PredicateUtils.allPredicate(
            new PlayerNotNull(player),
            new ActionById(OFFENSIVE_FOUL),
            new EndingPlayer(player)
        ),
        PredicateUtils.allPredicate(
            new TeamNotNull(team),
            new ActionById(OFFENSIVE_FOUL),
            PredicateUtils.notPredicate(new TeamP(team))
        )
    );

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addPositive(actions.size());

    color = Color.parseColor("#fa9a00");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_suffered_foul), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    // For a player, DEFENSIVE_ACTION is matched by id alone.
    if (player != null) {
      p = new ActionById(DEFENSIVE_ACTION);
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(DEFENSIVE_ACTION), new TeamP(team));
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addPositive(actions.size());
    // This row's colour differs from the other three defense-plus rows.
    color = Color.parseColor("#93c47d");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_defensive_action), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    chunk.computeTotal();
    if (chunk.getTotal() > 0) {
      chunks.add(chunk);
    }
    chunk = new StatsChunk();

    //DEFENSE NEGATIVE

    chunk.setName(context.getString(R.string.hs_cat_defense_minus));
    chunk.setType("negative");

    // Every defense-minus row adds to the negative side and uses black. Six-meter violations are
    // matched by id alone for a player.
    if (player != null) {
      p = new ActionById(DEFENSIVE_FOUL_6M);
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(DEFENSIVE_FOUL_6M),
          new TeamP(team));
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_six_meter_violation), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    // anyPredicate over one member behaves like that member alone. The DEFENSIVE_FOUL is charged
    // to the player who started it, or to the team.
    if (player != null) {
      p = PredicateUtils.anyPredicate(
          PredicateUtils.allPredicate(
              new ActionById(DEFENSIVE_FOUL),
              new StartingPlayer(player)
          )
      );
    }

    if (team != null) {
      p = PredicateUtils.anyPredicate(
          PredicateUtils.allPredicate(
              new ActionById(DEFENSIVE_FOUL),
              new TeamP(team)
          )
      );
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_foul), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    // For a player, counts an OFFENSIVE_FOUL_7M that ends on them or a DEFENSIVE_FOUL_7M they
    // started. The offense-plus seven-meter row swaps these roles.
    if (player != null) {
      p = PredicateUtils.anyPredicate(
          PredicateUtils.allPredicate(new ActionById(OFFENSIVE_FOUL_7M), new EndingPlayer(player)),
          PredicateUtils.allPredicate(new ActionById(DEFENSIVE_FOUL_7M), new StartingPlayer(player))
      );
    }
    // For a team, counts the opponent's OFFENSIVE_FOUL_7M and this team's DEFENSIVE_FOUL_7M.
    if (team != null) {
      p = PredicateUtils.anyPredicate(
          PredicateUtils.allPredicate(new ActionById(OFFENSIVE_FOUL_7M),
              PredicateUtils.notPredicate(new TeamP(team))),
          PredicateUtils.allPredicate(new ActionById(DEFENSIVE_FOUL_7M),
              new TeamP(team))
      );
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_seven_meter), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);


    if (player != null) {
      // DEFENSIVE_ERROR is matched by id alone for a player and by id plus TeamP for a team.
      p = new ActionById(DEFENSIVE_ERROR);
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(DEFENSIVE_ERROR),
          new TeamP(team)
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_error), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    chunk.computeTotal();
    if (chunk.getTotal() > 0) {
      chunks.add(chunk);
    }
    chunk = new StatsChunk();

    //OFFENSE POSITIVE

    chunk.setName(context.getString(R.string.hs_cat_offense_plus));
    chunk.setType("positive");

    // Assists go to the starting player, or to the team through TeamP.
    if (player != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(ASSIST),
          new StartingPlayer(player)
      );
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(ASSIST),
          new TeamP(team)
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addPositive(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_assist), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      // Mirror of the defense-minus seven-meter row. Here the OFFENSIVE_FOUL_7M starts with the
      // player and the DEFENSIVE_FOUL_7M ends on them.
      p = PredicateUtils.anyPredicate(
          PredicateUtils.andPredicate(new ActionById(OFFENSIVE_FOUL_7M), new StartingPlayer(player)),
          PredicateUtils.andPredicate(new ActionById(DEFENSIVE_FOUL_7M), new EndingPlayer(player))
      );
    }
    if (team != null) {
      p = PredicateUtils.anyPredicate(
          PredicateUtils.allPredicate(new ActionById(OFFENSIVE_FOUL_7M),
              new TeamP(team)),
          PredicateUtils.allPredicate(new ActionById(DEFENSIVE_FOUL_7M),
              PredicateUtils.notPredicate(new TeamP(team))
          )
      );
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addPositive(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_seven_meter_suffered), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      // A DEFENSIVE_FOUL that ends on the player, or one recorded for the opponent, is a suffered
      // foul. The same id with StartingPlayer counts as a foul in defense minus.
      p = PredicateUtils.andPredicate(
          new ActionById(DEFENSIVE_FOUL),
          new EndingPlayer(player)
      );
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(DEFENSIVE_FOUL),
          PredicateUtils.notPredicate(new TeamP(team))
      );
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addPositive(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_suffered_foul), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);
    chunk.computeTotal();

    if (chunk.getTotal() > 0) {
      chunks.add(chunk);
    }
    chunk = new StatsChunk();

    //OFFENSE NEGATIVE

    chunk.setName(context.getString(R.string.hs_cat_offense_minus));
    // Every offense-minus row adds to the negative side.
    chunk.setType("negative");

    if (player != null) {
      // Bad reception, steps, dribbles, six-meter violation, technical foul and bad pass each
      // match a player by id alone and a team by id plus TeamP.
      p = new ActionById(OFFENSIVE_FAILED_RECEPTION);
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(OFFENSIVE_FAILED_RECEPTION),
          new TeamP(team)
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());

    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_bad_reception), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = new ActionById(OFFENSIVE_STEPS);
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(OFFENSIVE_STEPS),
          new TeamP(team)
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());

    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_steps), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = new ActionById(OFFENSIVE_DRIBBLES);
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(OFFENSIVE_DRIBBLES),
          new TeamP(team)
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());

    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_dribble), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = new ActionById(OFFENSIVE_FOUL_6M);
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(OFFENSIVE_FOUL_6M),
          new TeamP(team)
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_six_meter_violation), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      // Unlike the id-only rows around it, the offensive foul row checks StartingPlayer for a
      // player. The same id with EndingPlayer is counted as a suffered foul in defense plus.
      p = PredicateUtils.andPredicate(
          new ActionById(OFFENSIVE_FOUL),
          new StartingPlayer(player)
      );
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(OFFENSIVE_FOUL),
          new TeamP(team)
      );
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_foul), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = new ActionById(OFFENSIVE_FOUL_TECHNICAL);
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(OFFENSIVE_FOUL_TECHNICAL),
          new TeamP(team)
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_tech_foul), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = new ActionById(OFFENSIVE_FAILED_PASS);
    }
    if (team != null) {
      p = PredicateUtils.allPredicate(new ActionById(OFFENSIVE_FAILED_PASS),
          new TeamP(team)
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_bad_pass), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);
    if (player != null) {
      // For a player, counts an interception ending on them or a LOST_BALL they started. This is
      // the reverse of the recovery row in defense plus.
      p = PredicateUtils.anyPredicate(
          PredicateUtils.allPredicate(
              new ActionById(DEFENSIVE_INTERCEPTION),
              new EndingPlayer(player)
          ),
          PredicateUtils.allPredicate(
              new ActionById(LOST_BALL),
              new StartingPlayer(player)
          )
      );
    }
    if (team != null) {
      // For a team, counts the opponent's interceptions and this team's LOST_BALL actions.
      p = PredicateUtils.anyPredicate(
          PredicateUtils.allPredicate(new ActionById(DEFENSIVE_INTERCEPTION),
              PredicateUtils.notPredicate(new TeamP(team))),
          PredicateUtils.allPredicate(new ActionById(LOST_BALL),
              new TeamP(team)
          )
      );
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    color = Color.parseColor("#fa9a00");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_lost_ball), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);
    chunk.computeTotal();
    if (chunk.getTotal() > 0) {
      chunks.add(chunk);
    }
    chunk = new StatsChunk();

    //Discipline

    chunk.setName(context.getString(R.string.hs_cat_discipline));
    chunk.setType("negative");

    // Cards and suspensions match by id plus StartingPlayer for a player, and by id plus TeamP
    // for a team.
    if (player != null) {
      // Cards and suspensions are each counted once per matching action, with no weighting between
      // yellow, red and two minutes.
      p = PredicateUtils.allPredicate(new ActionById(YELLOW_CARD), new StartingPlayer(player));
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(YELLOW_CARD),
          new TeamP(team)
      );
    }


    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    // Only the yellow and red card rows set their own colours; the two-minute row uses black.
    color = Color.parseColor("#d5d500");
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_yellow_card), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = PredicateUtils.allPredicate(new ActionById(RED_CARD), new StartingPlayer(player));
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(RED_CARD),
          new TeamP(team)
      );
    }
    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    color = Color.RED;
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_red_card), color, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);

    if (player != null) {
      p = PredicateUtils.allPredicate(new ActionById(TWO_MINUTES), new StartingPlayer(player));
    }

    if (team != null) {
      p = PredicateUtils.allPredicate(
          new ActionById(TWO_MINUTES),
          new TeamP(team)
      );
    }

    actions = (ArrayList<FieldAction>) CollectionUtils.select(fieldActions, p);
    chunk.addNegative(actions.size());
    chunk.getDatum().add(new StatsChunkData(context.getString(R.string.hs_two_minutes), Color.BLACK, actions.size()));
    CollectionUtils.addAll(chunk.getFilteredActions(), actions);
    // Same keep-or-drop check as every other category: computeTotal first, then the total must be
    // above zero.
    chunk.computeTotal();
    if (chunk.getTotal() > 0) {
      chunks.add(chunk);
    }

    // The list holds only the kept chunks in category order, and each chunk holds its rows in the
    // order they were added.
    return chunks;
  }




}
