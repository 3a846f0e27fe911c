package app.catalogue;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.engine.constants.DiceRollerConstants;
import net.zalberia.model.dicetools.DiceRoll;

/**
 * Holds the ordered dice steps of the dice tools and formats their numbers. Each step rolls the
 * dice that passed the step before it, starting from the starting dice.
 */
public abstract class NumberFormatter {

    private final List<DiceRoll> rolls;

    public NumberFormatter() {
        this.rolls = new ArrayList<>();
    }

    public abstract String format(double num);

    public String formatNumber(double num) {
        return format(num);
    }

    public DiceRoll getRoll(int index) {
        return rolls.get(index);
    }

    public List<DiceRoll> getRolls() {
        // Returns the live list, so adding, removing or reordering through it changes the steps
        // that applyStartingDice walks.
        return rolls;
    }

    public void removeRoll(DiceRoll roll) {
        // Removes the first step equal to the given one; removing an absent step does nothing. The
        // steps after it keep their names.
        rolls.remove(roll);
    }

    /**
     * Adds a D6 step after the last one.
     */
    public void addRoll() {
        // The name counts the steps at the time of adding and is never renumbered: after adding
        // Step 1 and Step 2 and removing Step 1, the next step is named "Step 2" again.
        rolls.add(new DiceRoll("Step " + (rolls.size() + 1), DiceRollerConstants.DiceType.D6));
    }

    public String getRollName(DiceRoll roll) {
        return roll.getName();
    }

    /**
     * Describes a roll as e.g. "2D6 x2 +1, >= 7, 1 re-roll".
     */
    public String getRollDescription(DiceRoll roll) {
        StringBuilder text = new StringBuilder();
        text.append(roll.getNumDice()).append("D").append(roll.getDiceType().getSides());
        if (roll.getMultiplier() != 1) {
            text.append(" x").append(roll.getMultiplier());
        }
        if (roll.getModifier() != 0) {
            // A negative modifier carries its own minus sign, so only a space goes before it: 2
            // gives " +2", -1 gives " -1".
            text.append(roll.getModifier() > 0 ? " +" : " ").append(roll.getModifier());
        }
        String target;
        switch (roll.getDiceTargetType()) {
            case EQUAL_TO:
                target = "= ";
                break;
            case GREATER_THAN:
                target = "> ";
                break;
            case LESS_THAN:
                target = "< ";
                break;
            case LESS_THAN_OR_EQUAL:
                target = "<= ";
                break;
            // Any other target type prints as ">=".
            default:
                target = ">= ";
        }
        text.append(", ").append(target).append(roll.getTargetValue());
        if (roll.getReRolls() > 0) {
            text.append(", ").append(roll.getReRolls()).append(roll.getReRolls() == 1 ? " re-roll" : " re-rolls");
        }
        return text.toString();
    }

    /**
     * Each step starts with the dice that passed every step before it: its cumulative odds are the
     * product of the pass probabilities so far, and its cumulative dice the passes left after it.
     */
    public void applyStartingDice(int startingDice) {
        // Dice stay fractional because they are expected counts: 12 starting dice through steps
        // passing 0.5 and then 1/3 give the second step 6 starting dice, 2 cumulative dice and
        // cumulative odds 1/6.
        double dice = startingDice;
        double odds = 1d;
        for (DiceRoll roll : rolls) {
            // Set before multiplying, so a step's starting dice are what the steps before it left.
            roll.setStartingDice(dice);
            odds *= roll.getPassProbability();
            dice *= roll.getPassProbability();
            roll.setCumulativeOdds(odds);
            roll.setCumulativeDice(dice);
        }
    }
}
