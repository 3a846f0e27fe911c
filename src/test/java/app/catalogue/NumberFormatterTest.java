package app.catalogue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.settings.DecimalFormatter;
import net.zalberia.model.dicetools.DiceRoll;

/**
 * The dice steps as DiceToolsActivity drives them: each step rolls the dice that passed the steps
 * before it.
 */
public class NumberFormatterTest {

    @Test
    public void startingDiceFlowThroughTheSteps() {
        DecimalFormatter rollManager = new DecimalFormatter();
        for (int i = 0; i < 3; i++) rollManager.addRoll();
        rollManager.getRoll(1).setReRolls(1);
        // Worked numbers: 8 dice x 1/2 = 4, x 3/4 = 3, x 1/2 = 1.5 dice; odds 0.5 x 0.75 x 0.5 =
        // 0.1875, shown as 18.75.
        rollManager.applyStartingDice(8);

        // 4+ on a D6 passes half the time; the re-rolled second step passes 3 times in 4
        DiceRoll last = rollManager.getRoll(2);
        assertEquals(1.5d, last.getCumulativeDice(), 0.0001);
        assertEquals("18.75", rollManager.formatNumber(last.getCumulativeOdds() * 100));
        assertEquals("1D6, >= 4, 1 re-roll", rollManager.getRollDescription(rollManager.getRoll(1)));
    }
}
