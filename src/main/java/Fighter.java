/**
 * Base for combatants. Damage is subtracted from stats[0], and stats[3] holds the defense.
 */
public abstract class Fighter {

    public int state;
    public int moveDir;
    public int step;
    public int type;
    public boolean moving;
    public boolean striking;
    public boolean flinching;
    public boolean knockedDown;
    public int pushback;
    public int dir;

    public int[] baseStats;
    public int[] stats;
    public int[] maxStats;
    public int[] baseMaxStats;
    public PlayerSprite effect;
    public Animation display;
    public BattleScreen world;

    public Fighter() {}

    public Fighter(BattleScreen world, Animation spr) {
        this.world = world;
        this.display = spr;
        this.dir = 0;
        this.flinching = false;
        this.knockedDown = false;
        this.stats = new int[4];
        this.maxStats = new int[2];
        this.baseMaxStats = new int[2];
        this.baseStats = new int[4];
    }

    /**
     * The damage is applied to this fighter itself, like knockDown.
     */
    public final void flinch(int side, int pushback, int damage) {
        flinching = true;
        
        if (side == 0) {
            moveDir = 1;
            dir = 1;
        } else {
            moveDir = 2;
            dir = 0;
        }
        
        this.pushback = pushback;
        takeDamage(damage);
    }

    
    
    public final void takeDamage(int damage) {
		// For example, damage 10 with defense 3 gives (10-3)*2 = 14, plus Soul.randomInRange(0,5).
		damage = (damage - refreshDefense()) * 2 + Soul.randomInRange(0,5);
		if (damage <= 0) {  // take at least 1 damage
            damage = 1;
        }
		stats[0] -= damage;
	}
    
    
    
    

    /**
     * While the player's state is 7 to 12, the defense counts as 0. stats[3] itself is kept, so it
     * counts again after that state ends.
     */
    public int refreshDefense() {
        if (world.getPlayerState() >= 7 && world.getPlayerState() <= 12) {  // these states cancel the defense
            return 0;
        }
        
        return stats[3];
    }

    public final void knockDown(int side, int damage) {
        knockedDown = true;
        if (side == 0) {
            moveDir = 1;
            dir = 1;
        } else {
            moveDir = 2;
            dir = 0;
        }
        takeDamage(damage);  
    }

    /**
     * stat indexes both stats and maxStats. maxStats has two entries, so stat must be 0 or 1.
     */
    public final int barWidth(int stat, int width) {
		return MainCanvas.scaleValue(stats[stat], maxStats[stat], width);		
	}

	
	
    public final void fireEffect(int mode, int power, boolean autoFire) {
        int x;
        int y;
        if (mode != 3) {
            // The effect is placed 15 pixels ahead: right when dir is 0, left otherwise. Type 3
            // sits on the sprite, 2 pixels lower.
            x = (dir == 0 ? display.pos.x + 15 : display.pos.x - 15);
            y = display.pos.y;
        } else {
            x = display.pos.x;
            y = display.pos.y + 2;
        }
        
        if (effect != null)
         
            effect.setup(mode, x, y, dir, power, autoFire);
    }

    public abstract Rect hitbox(int i);
}
