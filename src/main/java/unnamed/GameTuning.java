/*
 * Tuning integers are read once, when the class is first used, from application properties through
 * the MIDlet singleton, each with a default; the MIDlet must be constructed before then, or
 * getInstance returns null.
 */
package unnamed;

import com.alvazo.project.GameMIDlet;

public class GameTuning {
    public static final int comboBonus = GameMIDlet.getInstance().getIntProperty("Game.comboBonus",10);
    public static final int rageFactor = GameMIDlet.getInstance().getIntProperty("Game.rageFactor",2);
    public static final int damageForStun = GameMIDlet.getInstance().getIntProperty("Game.damageForStun",30);
    public static final int balanceVitalityFactor = GameMIDlet.getInstance().getIntProperty("Game.balanceVitalityFactor",45);
    public static final int rageGainFactor = GameMIDlet.getInstance().getIntProperty("Game.rageGainFactor",1);

}
