/*
 * Controls the second party member as a companion that follows the player pawn and either attacks
 * nearby actors or heals the player, with its health kept in GameScreen2.partyHp[1]. Each chase
 * call runs updateAi, which counts idle ticks and, once waiting, lets chooseAction pick seekTarget
 * or tryRecover according to partnerMode. A successful action starts a short retreat window that
 * holds state 2. When movement is allowed, the partner pawn steps toward the player, or toward the
 * partner target while frozen, by reachX/reachY. Nothing runs or draws while the party has fewer
 * than two members.
 */
import javax.microedition.lcdui.Graphics;

public class Chaser
extends Unit {
    protected boolean canMove = true;
    protected boolean canTurn = true;
    /**
     * These fields are static, so every Chaser instance shares one AI. waiting means the idle
     * count has run out and an action is due. enraged means the player got 100 px away, and it
     * lasts until the companion is back within 30 px.
     */
    static boolean waiting;
    /**
     * Starts at 3, but updateAi sets it to 5, or 15 while enraged, on every tick that is not
     * frozen.
     */
    static int reachX = 3;
    static int reachY = 3;
    static boolean enraged;
    static int idleTicks;
    /**
     * Set by a successful action. The next two updateAi ticks keep state 2 before it clears.
     */
    static boolean retreating;
    static int retreatTicks;
    /**
     * While set, updateAi is skipped entirely and the reach values keep whatever they last held.
     */
    static boolean frozen;

    public Chaser (GameScreen2 game) {
        super(game);
        this.setState(0);
    }

    public void onTick(int ticks) {
    }

    public void chase(boolean hasVisuals) {
        if (GameScreen2.partyCount < 2) {
            return;
        }
        // Health comes from party slot 1. State 5 is entered once it reaches zero, unless the
        // state is already 5 or 9.
        if (this.getHealth() <= 0 && this.state != 5 && this.state != 9) {
            this.setState(5);
        }
        // State 5 bypasses updateAi so the draw position still tracks scrolling. A false from
        // updateAi, which happens on the tick an action is taken, skips the whole frame.
        if (this.state == 5 || this.updateAi(hasVisuals)) {
            int dx = this.worldX - GameScreen2.playerPawn.worldX;
            int dy = this.worldY - GameScreen2.playerPawn.worldY;
            int dist = dx * dx + dy * dy;
            this.drawX = this.worldX - game.getScrollX();
            this.drawY = this.worldY - game.getScrollY();
            if (this.isMoving()) {
                ++this.attackTimer;
            }
            // Only the partner pawn walks. Any other instance stops after updating its draw
            // position and attack timer.
            if (this != GameScreen2.partnerPawn) {
                return;
            }
            int border = 30;
            if (this.state == 5 || this.state == 9) {
                return;
            }
            // The squared distance is compared, so within 30 px the companion stops. When frozen
            // it keeps walking toward partnerTargetX/partnerTargetY instead of the player.
            if (dist < border * border && !frozen) {
                this.setState(0);
            } else {
                int targetX;
                int targetY;
                // State 1 is the walking state. While frozen, the current state is left untouched.
                if (this.getState() != 1 && !frozen) {
                    this.setState(1);
                }
                targetX = GameScreen2.playerPawn.worldX;
                targetY = GameScreen2.playerPawn.worldY;
                if (frozen) {
                    targetX = GameScreen2.partnerTargetX;
                    targetY = GameScreen2.partnerTargetY;
                }
                int originX = this.getCenterX();
                int originY = this.getCenterY();
                this.heading = Screen2.dirTo(originX, originY, targetX, targetY);
                this.faceDir(this.heading);
                this.updateSprite(this.heading);
                int stepX = reachX;
                int stepY = reachY;
                // WEST direction
                if (this.heading == 2)  {
                    // Steps stepX px on the heading axis and proportionally on the other axis.
                    // From (100,50) to (40,20): x moves -5 and y moves -30*5/60 = -2. The
                    // companion snaps to the target once it is within reach on both axes.
                    if (Math.abs(originX - targetX) > stepX || Math.abs(originY - targetY) > stepY) {
                        this.move(-stepX, (targetY - originY) * stepX / (originX - targetX), 3);
                    } else {
                        this.setWorldX(targetX);
                        this.setWorldY(targetY);
                    }
                   
                } else
                // EAST direction
                if (this.heading == 0) {
                    // Mirror of the west case. Here originX < targetX, so the negated formula
                    // keeps the sign right: from (40,20) to (100,50), x moves +5 and y moves
                    // -(30)*5/(-60) = +2.
                    if (Math.abs(originX - targetX) > stepX || Math.abs(originY - targetY) > stepY) {
                        this.move(stepX, -(targetY - originY) * stepX / (originX - targetX), 3);
                    } else {
                        this.setWorldX(targetX);
                        this.setWorldY(targetY);
                    }
                    
                } else 
                // NORTH direction
                if (this.heading == 1) {
                    // Steps stepY up and x proportionally: from (50,100) to (80,40), x moves
                    // 30*5/60 = +2 and y moves -5.
                    if (Math.abs(originX - targetX) > stepX || Math.abs(originY - targetY) > stepY) {
                        this.move((targetX - originX) * stepY / (originY - targetY), -stepY, 3);
                    } else {
                        this.setWorldX(targetX);
                        this.setWorldY(targetY);
                    }
                } else 
                // SOUTH direction
                if (this.heading == 3) {    
                    // From (50,40) to (80,100), x moves -(30)*5/(-60) = +2 and y moves +5.
                    if (Math.abs(originX - targetX) > stepX || Math.abs(originY - targetY) > stepY) {
                        this.move(-(targetX - originX) * stepY / (originY - targetY), stepY, 3);
                    } else {
                        this.setWorldX(targetX);
                        this.setWorldY(targetY);
                    }
                   
                }
            }
        }
    }

    public void drawSprite(Graphics g) {
        if (GameScreen2.partyCount < 2) {
            return;
        }
        super.drawSprite(g);
        if (this == GameScreen2.partnerPawn && this.isAlive()) {
            int border = 20;
            // The bar is 20 px wide and filled in proportion to partner health, for example hp 30
            // of 60 fills 10 px.
            this.drawBar(g, -60, border, border * GameScreen2.partyHp[1] / GameScreen2.partyMaxHp[1]);
        }
    }

    /**
     * speed is ignored and no collision is checked, so the position changes by exactly the given
     * deltas.
     */
    public boolean move(int moveX, int moveY, int speed) {
        this.worldX += moveX;
        this.worldY += moveY;
        return true;
    }

    public final void checkBounds(int direction, int speed) {
        if (GameScreen2.partyCount < 2) {
            return;
        }
    }

    public final void clearTargets() {
        this.targets.removeAllElements();
    }

    public boolean moveNorthWest(boolean hasVisuals, int speed) {
        // The diagonal moves step by Actor.dirX and Actor.dirY with a sign per quadrant.
        // hasVisuals and speed are not used.
        return this.move(-Actor.dirX, -Actor.dirY, speed);
    }

    public boolean moveSouthEast(boolean hasVisuals, int speed) {
        return this.move(Actor.dirX, Actor.dirY, speed);
    }

    public boolean moveNorthEast(boolean hasVisuals, int speed) {
        return this.move(Actor.dirX, -Actor.dirY, speed);
    }

    public boolean moveSouthWest(boolean hasVisuals, int speed) {
        return this.move(-Actor.dirX, Actor.dirY, speed);
    }

    @Override
    public int getHealth() {
        return GameScreen2.partyHp[1];
    }

    @Override
    public void damage(int amount) {
        // A negative amount heals and always applies. Positive damage is ignored while status bit
        // 0x80 is set. The result is then clamped to 0..partyMaxHp[1], and healing calls onHit(0).
        if (amount < 0 || (GameScreen2.statusFlags & 0x80) == 0) {
            GameScreen2.partyHp[1] = GameScreen2.partyHp[1] - amount;
        }
        if (GameScreen2.partyHp[1] <= 0) {
            GameScreen2.partyHp[1] = 0;
        } else if (GameScreen2.partyHp[1] > GameScreen2.partyMaxHp[1]) {
            GameScreen2.partyHp[1] = GameScreen2.partyMaxHp[1];
        }
        if (amount < 0) {
            this.onHit(0);
        }
    }

    /**
     * Returns whether chase may move the companion this tick.
     */
    public boolean updateAi(boolean hasVisuals) {
        if (frozen) {
            return true;
        }
        int dx = this.worldX - GameScreen2.playerPawn.worldX;
        int dy = this.worldY - GameScreen2.playerPawn.worldY;
        // Squared distances are used: 10000 is 100 px and 900 is 30 px.
        int dist = dx * dx + dy * dy;
        reachY = 5;
        reachX = 5;
        if (dist >= 10000) {
            enraged = true;
        }
        // retreatTicks goes to 1 and then 2, each time calling chooseAction, which only re-holds
        // state 2 because retreatTicks >= 1. At 3 the window clears.
        if (retreating) {
            ++retreatTicks;
            if (retreatTicks > 2) {
                retreating = false;
                retreatTicks = 0;
            } else {
                this.chooseAction();
            }
        } else {
            if (enraged) {
                if (dist <= 900) {
                    enraged = false;
                } else {
                    reachX = 15;
                    reachY = 15;
                }
                return true;
            }
            // An action is attempted only when hasVisuals is false. Success clears waiting and the
            // idle count and returns false. Failure keeps waiting and returns true.
            if (waiting) {
                if (!hasVisuals) {
                    waiting = !this.chooseAction();
                    if (!waiting) {
                        idleTicks = 0;
                    }
                    return waiting;
                }
                return true;
            }
            // For example, in mode 0 the cap is 15, so waiting is set on the 15th idle tick.
            int cap = this.getMaxIdle();
            if (cap < 3) {
                cap = 3;
            }
            if (++idleTicks >= cap) {
                waiting = true;
            }
        }
        return true;
    }

    private boolean chooseAction() {
        // partnerMode 0 attacks, 1 alternates attack and heal every 7 frames, and 2 only heals.
        // Any other value counts as acted.
        switch (GameScreen2.partnerMode) {
            case 0: 
            {
                return this.seekTarget();
            }
            case 1: 
            {
                if (GameScreen2.frameCounter / 7 % 2 == 0) {
                    return this.seekTarget();
                }
                return this.tryRecover(2);
            }
            case 2: 
            {
                return this.tryRecover(1);
            }
        }
        return true;
    }

    /**
     * If a target is found, it starts the retreat window, turns toward the target and fires
     * missile 13 with damage getAttackRange and priority 2. A false return means waiting
     * continues.
     */
    public boolean seekTarget() {
        if (retreatTicks >= 1) {    
            this.setState(2);
            this.attackTimer = 1;
            return true;
        }
        Actor target = this.findPrey();
        if (target != null) {
            retreating = true;
            retreatTicks = 0;
            this.setState(2);
            this.attackTimer = 0;
            this.heading = this.dirIndex = Screen2.dirTo(this.worldX, this.worldY, target.worldX, target.worldY);
            Missile laser = GameScreen2.createMissile(this, 13, this.getAttackRange(), 2, (short)0);
            // Lifetime grows with partner level, for example 13 ticks at level 3.
            laser.lifetime = 10 + GameScreen2.partyLevel[1];
            laser.angle = Screen2.angleBetween(laser.worldX, laser.worldY, target.worldX, target.worldY);
            return true;
        }
        return false;
    }

    public int getMaxIdle() {
        int val = 30;
        switch (GameScreen2.partnerMode) {
            case 0: {
                val = 15;
                break;
            }
            case 1: {
                val = 30;
                break;
            }
            case 2: {
                val = 50;
                break;
            }
        }
        // Each set flag halves the value, so mode 0 with all three goes 15 to 7 to 3 to 1.
        // updateAi then raises it to 3.
        if ((GameScreen2.statusFlags & 0x400) != 0) {
            val /= 2;
        }
        if ((GameScreen2.statusFlags & 0x800) != 0) {
            val /= 2;
        }
        if ((GameScreen2.statusFlags & 0x1000) != 0) {
            val /= 2;
        }
        return val;
    }

    /**
     * Level-scaled stats for party slot 1. At level 3, sight is 76, attack range 3*5/2 = 7, size 7
     * and heal amount 5.
     */
    public int getSightRadius() {
        return 70 + GameScreen2.partyLevel[1] * 2;
    }

    public int getAttackRange() {
        return GameScreen2.partyLevel[1] * 5 / 2;
    }

    public int getSize() {
        return 4 + GameScreen2.partyLevel[1];
    }

    public int getHealAmount() {
        return 4 + GameScreen2.partyLevel[1] / 2;
    }

    /**
     * Searches two squares, half-side r/2 and then 2*(r/2), each shifted r/3 toward dirIndex (0
     * east, 1 north, 2 west, 3 south). With r = 70 the half-sides are 35 and 70, shifted 23 px.
     * The first actor found is returned, otherwise null.
     */
    public Actor findPrey() {
        int r = this.getSightRadius();
        // Shift the search box toward the facing direction
        int [] mcx = new int[] {r / 3, 0, -r / 3, 0};
        int [] mcy = new int[] {0, -r / 3, 0, r / 3};
        Actor target = null;
        for (int size = r / 2; size <= r; size += r / 2) {
            target = Screen2.findActorIn 
                (
                worldX - size + mcx [this.dirIndex],
                worldY - size + mcy [this.dirIndex],
                2 * size, 
                2 * size 
            );
            if (target != null) break;
        }
        
        return target;
    }

    /**
     * fraction 2 heals only below half of the player's max, and fraction 1 whenever the player is
     * below max. For example, with max 100 and fraction 2, hp 49 heals but 50 does not.
     */
    public boolean tryRecover(int fraction) {
        // During the retreat window this only holds state 2 and reports success.
        if (retreatTicks >= 1) {
            this.setState(2);
            this.attackTimer = 1;
            return true;
        }
        if (GameScreen2.partyHp[0] < GameScreen2.partyMaxHp[0] / fraction) {
            retreating = true;
            retreatTicks = 0;
            this.setState(2);
            this.attackTimer = 0;
            // Healing is applied by passing a negative amount to the player's damage.
            GameScreen2.playerPawn.damage(-this.getHealAmount());
            return true;
        }
        return false;
    }
}
