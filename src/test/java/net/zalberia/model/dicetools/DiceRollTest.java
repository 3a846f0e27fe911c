package net.zalberia.model.dicetools;

import static org.junit.Assert.assertEquals;

import net.zalberia.engine.constants.DiceRollerConstants.DiceTargetType;
import net.zalberia.engine.constants.DiceRollerConstants.DiceType;

import org.junit.Test;

/**
 * Odds worked out by counting faces: a d6 has 6 outcomes, 2d6 36 and 3d6 216.
 */
public class DiceRollTest {

    /**
     * A d6 step with the given count, comparison and target. Multiplier, modifier and re-rolls
     * stay at their defaults.
     */
    private static DiceRoll roll(int numDice, DiceTargetType targetType, int target) {
        DiceRoll roll = new DiceRoll("Step", DiceType.D6);
        roll.setNumDice(numDice);
        roll.setDiceTargetType(targetType);
        roll.setTargetValue(target);
        return roll;
    }

    /**
     * Expected values are exact fractions, so the 1e-9 tolerance only absorbs floating-point
     * rounding.
     */
    @Test
    public void oddsForEachTargetType() {
        // A new d6 roll needs 4+: 4, 5, 6 of 6.
        assertEquals(3d / 6, new DiceRoll("Step", DiceType.D6).getPassProbability(), 1e-9);
        // 2d6 equal to 7: (1,6) (2,5) (3,4) (4,3) (5,2) (6,1), 6 of 36.
        assertEquals(6d / 36, roll(2, DiceTargetType.EQUAL_TO, 7).getPassProbability(), 1e-9);
        // 1d6 greater than 4: 5, 6.
        assertEquals(2d / 6, roll(1, DiceTargetType.GREATER_THAN, 4).getPassProbability(), 1e-9);
        // 1d6 less than 3: 1, 2.
        assertEquals(2d / 6, roll(1, DiceTargetType.LESS_THAN, 3).getPassProbability(), 1e-9);
        // 2d6 at most 4: total 2 once, 3 twice, 4 three times, 6 of 36.
        assertEquals(6d / 36, roll(2, DiceTargetType.LESS_THAN_OR_EQUAL, 4).getPassProbability(), 1e-9);
        // 3d6 above 10: the totals 3..18 are symmetric about 10.5, so 108 of 216.
        assertEquals(108d / 216, roll(3, DiceTargetType.GREATER_THAN, 10).getPassProbability(), 1e-9);
        // 3d6 equal to 10: 27 of 216.
        assertEquals(27d / 216, roll(3, DiceTargetType.EQUAL_TO, 10).getPassProbability(), 1e-9);
        // 15d6 above 52: the totals 15..90 are symmetric about 52.5, so half of them.
        assertEquals(0.5d, roll(15, DiceTargetType.GREATER_THAN, 52).getPassProbability(), 1e-9);
    }

    @Test
    public void multiplierModifierAndReRolls() {
        // 1d6 x2 +1 gives 3, 5, 7, 9, 11, 13; 10+ passes with 11 and 13, 2 of 6.
        DiceRoll roll = roll(1, DiceTargetType.GREATER_THAN_OR_EQUAL, 10);
        // The multiplier applies before the modifier. A 5 gives 5*2+1 = 11, not (5+1)*2 = 12, and
        // that order is what makes 2 of 6 pass.
        roll.setMultiplier(2);
        roll.setModifier(1);
        assertEquals(2d / 6, roll.getPassProbability(), 1e-9);

        // A failed 4+ is re-rolled: 1/2 + 1/2 * 1/2 = 3/4; a second re-roll: 3/4 + 1/2 * 1/4.
        DiceRoll reRolled = new DiceRoll("Step", DiceType.D6);
        // Each re-roll halves what still fails. Two re-rolls give 1 - (1/2)^3 = 7/8 = 0.875.
        reRolled.setReRolls(1);
        assertEquals(0.75d, reRolled.getPassProbability(), 1e-9);
        reRolled.setReRolls(2);
        assertEquals(0.875d, reRolled.getPassProbability(), 1e-9);
    }
}
