package com.elvalio.kit.rewards;

/**
 * A level of the game. GameManager archives the player's level id; no levels are defined yet and
 * getCurrentGameLevel returns none.
 */
public class GameLevelDefinition {

    public static class GameLevelId {
    }
}
