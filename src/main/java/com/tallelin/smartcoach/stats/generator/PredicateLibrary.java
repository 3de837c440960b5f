/*
 * Groups small Apache Commons Collections predicates that test a FieldAction, or in the last two
 * classes a CustomActionCue, against a value given to the constructor and kept in a field. Most
 * read a property of the tested object, null-check it, then compare with equals, so an object
 * whose property is null never matches. TeamNotNull and PlayerNotNull read nothing from the tested
 * object and check only their own stored value.
 */
package com.tallelin.smartcoach.stats.generator;

import com.tallelin.smartcoach.datatypes.CustomAction;
import com.tallelin.smartcoach.datatypes.CustomActionCue;
import com.tallelin.smartcoach.datatypes.FieldAction;
import com.tallelin.smartcoach.datatypes.Player;
import com.tallelin.smartcoach.datatypes.Team;

import org.apache.commons.collections4.Predicate;

public class PredicateLibrary {
	/**
	 * Returns the action's own deleted flag, so it matches the actions that are flagged as
	 * deleted.
	 */
	public static class Deleted implements Predicate<FieldAction> {
		public boolean evaluate(FieldAction object) {
			return object.getDeleted();
		}
	}
	/**
	 * Deciding what counts as containing an action with this id is left to
	 * FieldAction.containsActionById.
	 */
	public static class ActionById implements Predicate<FieldAction> {
		private int actionId;
		public ActionById(int actionId)  {
			this.actionId = actionId;
		}
		public boolean evaluate(FieldAction object) {
			return object.containsActionById(actionId);
		}
	}
	
	/**
	 * A null player given here never matches, because the action's goalkeeper must be non-null
	 * before equals is called.
	 */
	public static class GoalKeeper implements Predicate<FieldAction> {
		private Player player;
		public GoalKeeper(Player player) {
			this.player = player;
		}
		public boolean evaluate(FieldAction object) {
			return object.getGoalKeeper() != null && object.getGoalKeeper().equals(player);
		}
	}

	/**
	 * Each side is null-checked on its own, so an action with only a starting or only an ending
	 * player can still match on that side.
	 */
	public static class StartingOrEndingPlayer implements Predicate<FieldAction> {
		private Player player;
		public StartingOrEndingPlayer(Player player) {
			this.player = player;
		}
		public boolean evaluate(FieldAction object) {
			return (object.getStartingPlayer() != null && object.getStartingPlayer().equals(player)) 
					|| (object.getEndingPlayer() != null && object.getEndingPlayer().equals(player));
		}
	}
	
	public static class StartingPlayer implements Predicate<FieldAction> {
		private Player player;
		public StartingPlayer(Player player) {
			this.player = player;
		}
		public boolean evaluate(FieldAction object) {
			return object.getStartingPlayer() != null && object.getStartingPlayer().equals(player);
		}
	}
	public static class EndingPlayer implements Predicate<FieldAction> {
		private Player player;
		public EndingPlayer(Player player) {
			this.player = player;
		}
		public boolean evaluate(FieldAction object) {
			return object.getEndingPlayer() != null && object.getEndingPlayer().equals(player);
		}
	}
	public static class TeamP implements Predicate<FieldAction> {
		private Team team;
		public TeamP(Team team) {
			this.team = team;
		}
		public boolean evaluate(FieldAction object) {
			return object.getTeam() != null && object.getTeam().equals(team);
		}
	}
	/**
	 * Compares the team's type string rather than the team itself, so every team of that type
	 * matches.
	 */
	public static class TeamType implements Predicate<FieldAction> {
		private String type;
		public TeamType(String type) {
			this.type = type;
		}
		public boolean evaluate(FieldAction object) {
			return object.getTeam() != null && object.getTeam().getType().equals(type);
		}
	}
	/**
	 * Ignores the action, so one instance gives every element the same answer: true exactly when
	 * the team passed in was non-null.
	 */
	public static class TeamNotNull implements Predicate<FieldAction> {
		private Team team;
		public TeamNotNull(Team team) {
			this.team = team;
		}
		public boolean evaluate(FieldAction object) {
			return team != null;
		}
	}
	/**
	 * Like TeamNotNull, gives every action the same result, decided only by whether the stored
	 * player is null.
	 */
	public static class PlayerNotNull implements Predicate<FieldAction> {
		private Player player;
		public PlayerNotNull(Player player) {
			this.player = player;
		}
		public boolean evaluate(FieldAction object) {
			return player != null;
		}
	}
	/**
	 * Same team test as TeamP, applied to custom action cues instead of field actions.
	 */
	public static class TeamCustomCue implements Predicate<CustomActionCue> {
		private Team team;
		public TeamCustomCue(Team team) {
			this.team = team;
		}
		public boolean evaluate(CustomActionCue object) {
			return object.getTeam() != null && object.getTeam().equals(team);
		}
	}
	public static class CustomActionInCue implements Predicate<CustomActionCue> {
		private CustomAction customAction;
		public CustomActionInCue(CustomAction customAction) {
			this.customAction = customAction;
		}
		public boolean evaluate(CustomActionCue object) {
			return object.getCustomAction() != null && object.getCustomAction().equals(customAction);
		}
	}
}
