/*
 * Models a roll of numDice identical dice whose raw total is scaled by a multiplier, offset by a
 * modifier, then tested against a target with a comparison type, and keeps the exact chance that
 * such a roll passes. The constructor and each setter that changes the outcome call
 * calculateProbability, which counts how many ways each raw total can occur, adds up the counts
 * whose modified totals pass, divides by the total count, and then folds in re-rolls. roll() plays
 * out the same rules with a Random. startingDice, cumulativeDice and cumulativeOdds are only
 * stored for callers, and the calculation never reads them.
 */
package net.zalberia.model.dicetools;

import java.io.Serializable;
import java.util.Random;

import net.zalberia.engine.constants.DiceRollerConstants;
import net.zalberia.model.data.INamed;

public class DiceRoll implements INamed, Serializable {
    private DiceRollerConstants.DiceType diceType;
    private int multiplier;
    private int numDice;
    private int reRolls;
    private int modifier;
    private DiceRollerConstants.DiceTargetType diceTargetType;
    private int targetValue;
    private double startingDice;
    private String name;
    private double passProbability;
    private double cumulativeOdds;
    private double cumulativeDice;
    private final Random random;

    public DiceRoll(String name, DiceRollerConstants.DiceType diceType) {
        this.random = new Random();
        this.name = name;
        this.diceType = diceType;
        this.diceTargetType = DiceRollerConstants.DiceTargetType.GREATER_THAN_OR_EQUAL;
        // Integer division makes the default target half the sides plus one, so a d6 gets 4 and a
        // d20 gets 11; with GREATER_THAN_OR_EQUAL a single die then passes exactly half the time
        // (4 to 6 of 6, 11 to 20 of 20).
        this.targetValue = (diceType.getSides() / 2) + 1;
        this.numDice = 1;
        this.reRolls = 0;
        this.multiplier = 1;
        this.modifier = 0;
        this.startingDice = 0d;
        this.cumulativeDice = 0d;
        this.cumulativeOdds = 0d;
        // Computing here means getPassProbability is valid straight after construction, before any
        // setter runs.
        calculateProbability();
    }

    private long applyModifiers(long val) {
        // The multiplier is applied before the modifier: a raw total of 7 with multiplier 2 and
        // modifier -1 gives 13.
        return (val * multiplier) + modifier;
    }

    private void calculateProbability() {
        // passProbability first collects the permutation counts of passing totals and only becomes
        // a fraction after the division below.
        passProbability = 0d;
        long[] diceRollResults = getPossibleValues();
        long[] permutations = new long[diceRollResults.length];
        long total = 0;

        // permutations[i] is the number of ordered dice outcomes that give diceRollResults[i], so
        // total ends as sides to the power numDice, e.g. 36 for 2d6.
        for(int i = 0; i < diceRollResults.length; i++) {
            permutations[i] = getNumPermutations(diceRollResults[i]);
            total += permutations[i];
        }

        for(int i = 0; i < diceRollResults.length; i++) {
            // The test runs on the modified total, matching how doRoll and roll judge a real roll.
            if (rollPasses(applyModifiers(diceRollResults[i]))) {
                passProbability += permutations[i];
            }
        }

        if (total > 0) {
            passProbability = getPassProbability() / total;
        }

        // Each re-roll adds the single-roll chance times the current fail chance, so p=0.5 with
        // one re-roll gives 0.75 and with two gives 0.875.
        double baseProbability = getPassProbability();
        for(int i = 0; i < getReRolls(); i++) {
            passProbability += baseProbability * (1d - getPassProbability());
        }
    }

    /**
     * Sums numDice uniform draws in 1..sides and returns the modified value, so roll() can pass it
     * straight to rollPasses.
     */
    private long doRoll() {
        long val = 0;

        for(int i = 0; i < numDice; i++) {
            val += random.nextInt(getDiceType().getSides()) + 1;
        }

        return applyModifiers(val);
    }

    /**
     * calculate n choose k
     */
    private long getCombination(long n, long k) {
        // Divides at each step so r holds C(n, i+1) exactly and stays small.
        if (k > n)
            return 0;

        long r = 1;
        for (long i = 0; i < k; i++) {
            // Multiplying before dividing keeps each step exact: C(5,2) goes r=5, then 5*4/2=10.
            r = r * (n - i) / (i + 1);
        }

        return r;
    }

    /**
     * Total number of times this combination occurs based on combination maths.
     */
    private long getNumPermutations(long numPips) {
        // With one die every face occurs exactly once.
        if(numDice == 1) {
            return 1;
        }

        long total = 0;
        // Inclusion-exclusion counts ways to reach numPips: the sum over i of (-1)^i * C(n,i) *
        // C(numPips - sides*i - 1, n-1), stopping once sides*i would push the remainder below n.
        // For 2d6 and 12 the bound is 1: 11 - 2*5 = 1 way; for 7 the bound is 0: C(6,1) = 6 ways.
        long maxDicesSharingCorner = (numPips - numDice) / diceType.getSides();

        for(long i = 0; i <= maxDicesSharingCorner; i++) {
            // Math.pow(-1, i) is exactly 1.0 or -1.0, so the cast yields the alternating sign.
            long sign = (long)Math.pow(-1d, i);
            long comb1 = getCombination(numDice, i);
            long comb2 = getCombination(numPips - (diceType.getSides() * i) - 1, numDice - 1);

            total += (sign * comb1 * comb2);
        }

        return total;
    }

    public double getCumulativeDice() {
        return cumulativeDice;
    }

    public double getCumulativeOdds() {
        return cumulativeOdds;
    }

    public DiceRollerConstants.DiceTargetType getDiceTargetType() {
        return diceTargetType;
    }

    public DiceRollerConstants.DiceType getDiceType() {
        return diceType;
    }

    public int getModifier() {
        return modifier;
    }

    public int getMultiplier() {
        return multiplier;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getNumDice() {
        return numDice;
    }

    public double getPassProbability() {
        return passProbability;
    }

    /**
     * Every total the dice can show, from the lowest to the highest
     */
    public long[] getPossibleValues() {
        // Totals run from numDice (all ones) to sides*numDice, e.g. 3d6 gives 16 values, 3 to 18.
        int start = numDice * 1;
        int end = (diceType.getSides() * numDice);
        int size = (end - start) + 1;
        long[] rolls = new long[size];

        for(int i = 0; i < size; i++) {
            rolls[i] = start;
            start++;
        }

        return rolls;
    }

    public int getReRolls() {
        return reRolls;
    }

    public double getStartingDice() {
        return startingDice;
    }

    public int getTargetValue() {
        return targetValue;
    }

    /**
     * The first passing result is kept; each failure is replaced by a fresh roll at most reRolls
     * times, and the last roll is returned even if it still fails.
     */
    public long roll() {
        long val = doRoll();

        for(int i = 0; i < reRolls; i++) {
            if(!rollPasses(val)) {
                val = doRoll();
            }
            else {
                break;
            }
        }

        return val;
    }

    /**
     * val is expected to be already modified; a target type not listed in the switch falls through
     * to false.
     */
    public boolean rollPasses(long val) {
        switch(diceTargetType) {
            case EQUAL_TO:
                return val == targetValue;
            case GREATER_THAN:
                return val > targetValue;
            case GREATER_THAN_OR_EQUAL:
                return val >= targetValue;
            case LESS_THAN:
                return val < targetValue;
            case LESS_THAN_OR_EQUAL:
                return val <= targetValue;
        }

        return false;
    }

    /**
     * The cumulative values are plain storage and, unlike the outcome setters below, do not
     * trigger a recalculation.
     */
    public void setCumulativeDice(double cumulativeDice) {
        this.cumulativeDice = cumulativeDice;
    }

    public void setCumulativeOdds(double cumulativeOdds) {
        this.cumulativeOdds = cumulativeOdds;
    }

    /**
     * Every setter that changes dice, target, modifiers or re-rolls recomputes at once, so
     * passProbability never lags behind the fields.
     */
    public void setDiceTargetType(DiceRollerConstants.DiceTargetType diceTargetType) {
        this.diceTargetType = diceTargetType;
        calculateProbability();
    }

    public void setDiceType(DiceRollerConstants.DiceType diceType) {
        this.diceType = diceType;
        calculateProbability();
    }

    public void setModifier(int modifier) {
        this.modifier = modifier;
        calculateProbability();
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
        calculateProbability();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumDice(int numDice) {
        this.numDice = numDice;
        calculateProbability();
    }

    public void setReRolls(int reRolls) {
        this.reRolls = reRolls;
        calculateProbability();
    }

    public void setStartingDice(double startingDice) {
        this.startingDice = startingDice;
        calculateProbability();
    }

    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
        calculateProbability();
    }
}
