/**
 * Base for combatants. Damage is subtracted from stats[0], and stats[3] holds the defense.
 */
public abstract class Fighter {

    public int state;
    public int moveDir;
    public int step;
    public int facing;
    public boolean hit;
    public boolean dead;
    public boolean attacking;
    public boolean guarding;
    public int targetX;
    public int dir;

    public int[] bonuses;
    public int[] stats;
    public int[] defenses;
    public int[] counts;
    public PlayerSprite effect;
    public Animation display;
    public BattleScreen world;

    public Fighter() {}

    public Fighter(BattleScreen hero, Animation spr) {
        this.world = hero;
        this.display = spr;
        this.dir = 0;
        this.attacking = false;
        this.guarding = false;
        this.stats = new int[4];
        this.defenses = new int[2];
        this.counts = new int[2];
        this.bonuses = new int[4];
    }

    /**
     * The damage a3 is applied to this fighter itself, like hitBy.
     */
    public final void attack(int a1, int a2, int a3) {
        attacking = true;
        
        if (a1 == 0) {
            moveDir = 1;
            dir = 1;
        } else {
            moveDir = 2;
            dir = 0;
        }
        
        targetX = a2;
        takeDamage(a3);
    }

    
    
    public final void takeDamage(int a2) {
		// For example, a2 = 10 with defense 3 gives (10-3)*2 = 14, plus Soul.randomInRange(0,5).
		a2 = (a2 - refreshDefense()) * 2 + (Soul.randomInRange(0,5));
		if (a2 <= 0) {  // take at least 1 damage
            a2 = 1;
        }
		stats[0] -= a2;
	}
    
    
    
    

    /**
     * While the player's state is 7 to 12, the defense counts as 0. stats[3] itself is kept, so it
     * counts again after that state ends.
     */
    public int refreshDefense() {
        if (world.getPlayerState() >= 7 && world.getPlayerState() <= 12) {  // these states cancel the defense
            return 0;
        } else {
            stats[3] = stats[3];
        }
        
        return stats[3];
    }

    public final void hitBy(int a1, int a2) {
        guarding = true;
        if (a1 == 0) {
            moveDir = 1;
            dir = 1;
        } else {
            moveDir = 2;
            dir = 0;
        }
        takeDamage(a2);  
    }

    /**
     * a1 indexes both stats and defenses. defenses has two entries, so a1 must be 0 or 1.
     */
    public final int calcDamage(int a1, int a2) {
		return MainCanvas.scaleValue(stats[a1], defenses[a1], a2);		
	}

	
	
    public final void drawAt(int a1, int a2, boolean a3) {
        int x;
        int y;
        if (a1 != 3) {
            // The effect is placed 15 pixels ahead: right when dir is 0, left otherwise. Type 3
            // sits on the sprite, 2 pixels lower.
            x = (dir == 0 ? display.pos.x + 15 : display.pos.x - 15);
            y = display.pos.y;
        } else {
            x = display.pos.x;
            y = display.pos.y + 2;
        }
        
        if (effect != null)
         
            effect.setup(a1, x, y, dir, a2, a3);
    }

    public abstract Rect hitbox(int i);
}
