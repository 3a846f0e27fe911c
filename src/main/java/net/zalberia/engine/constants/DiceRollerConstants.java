package net.zalberia.engine.constants;

/**
 * Dice and target kinds of the dice tools.
 */
public final class DiceRollerConstants {

    /**
     * This class only holds the nested enums and is never instantiated.
     */
    private DiceRollerConstants() {
    }

    /**
     * A die by its number of sides.
     */
    public enum DiceType {
        D3(3),
        D6(6),
        D8(8),
        D10(10),
        D12(12),
        D20(20);

        private final int sides;

        /**
         * The constant name and the side count must agree, e.g. D12 holds 12.
         */
        DiceType(int sides) {
            this.sides = sides;
        }

        public int getSides() {
            return sides;
        }
    }

    /**
     * How a rolled total is compared with the target value.
     */
    public enum DiceTargetType {
        EQUAL_TO,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL
    }
}
