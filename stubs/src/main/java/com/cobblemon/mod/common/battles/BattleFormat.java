// Stand-in for Cobblemon's BattleFormat (Cobblemon is not served): singles, doubles, triples or multi.
package com.cobblemon.mod.common.battles;

public record BattleFormat(BattleType battleType) {
    public static final BattleFormat SINGLES = new BattleFormat(new BattleType(1, 1));

    public BattleType getBattleType() {
        return battleType;
    }

    /** Slots each actor fills and actors on each side. */
    public record BattleType(int slotsPerActor, int actorsPerSide) {
        public int getSlotsPerActor() {
            return slotsPerActor;
        }

        public int getActorsPerSide() {
            return actorsPerSide;
        }

        public int getPokemonPerSide() {
            return slotsPerActor * actorsPerSide;
        }
    }
}
