/*
 * Runs one on-screen opponent per instance. Each frame, update() records the player position,
 * advances the Player animation and runs a per-state movement step: updateEnemy for kinds 0, 1 and
 * 3, updateBoss for kind 2. It then maps the resulting state to an animation and clamps y to
 * GameScreen's playerMinY..playerMaxY band. The byte field state is shared by the update, animate,
 * chooseNextState, decide and paint methods, and the animate methods can rewrite it, so update
 * must run before paint in a frame. paint draws the sprite and health bar, and for kinds other
 * than 2 it can apply damage straight to GameScreen's static player fields; hitLane,
 * bossAppearances, freezePlayer and baseCooldown are shared by all instances.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class MobAgent implements Renderable {
    
    /**
     * World coordinates; paint places the sprite at x - cameraX, y - cameraY except in states
     * whose animation carries its own screen position.
     */
    int x;
    int y;
    /**
     * Set to x < playerX by the movement steps, so it is true while the agent is left of the
     * player; paint uses transform 2 when it is true.
     */
    boolean facingLeft;
    
    /**
     * Raised by paint when state 6 shows frame id 20; nothing in this class clears it.
     */
    public boolean hitFlag = false;
    
    /**
     * x as it was before this frame's movement step, compared with the new x to derive
     * turnedAround.
     */
    int prevX;
    /**
     * The kinds handled are 0, 1, 2 and 3. Kind 1 is rewritten to 0 once its carried count is
     * spent or after hit states 7, 8 or 9.
     */
    byte kind;
    /**
     * Values -2 to 10. The constructor starts every agent at 1. States 5 and 8, and 10 for kind 2,
     * finish at -1, which no update branch handles, so the agent then stops changing state.
     */
    byte state;
    byte level;
    /**
     * For kind 0 this picks between two animation sets and decides whether chooseNextState jumps
     * straight to state 6. Kinds 1 and 3 are always armored.
     */
    boolean armored = false;
    
    Sprite definition;
    
    /**
     * Set when an attack animation starts or restarts; cleared when the attack state ends or when
     * paint applies its damage.
     */
    public boolean attacking;
    
    /**
     * Copy of the player position from the last update, used by animateEnemy's isNear checks and
     * by paint's vertical check.
     */
    int targetX;
    int targetY;
    
    Player sprite;
    
    boolean hasHit;
    
    /**
     * Compared with the static hitLane and used to choose the patrol turning limits and turn
     * order.
     */
    int lane;
    
    /**
     * Patrol heading: 0 moves x +2, 1 moves x -2, 2 moves y -2, 3 moves y +2.
     */
    int patrolDir = 1;
    Random rng;
    
    /**
     * Shared by all agents: checkTarget writes the lane of an agent in range, and patrol and the
     * off-band step of state 1 react when their own lane matches it.
     */
    public static int hitLane = 0;
    
    /**
     * Frames that patrol stands still; movement and cooldown drain only resume once this reaches
     * 0.
     */
    public int idleTimer = 0;
    
    /**
     * Counts down by 2 per moving patrol frame and starts a new idle spell at 0 or below. The
     * initial value is baseCooldown + 0..59, i.e. 30..89 with the default of 30.
     */
    public int cooldown;
    
    public static byte baseCooldown = 30;
    
    /**
     * Return value of sprite.advance for this frame; the state machine treats false as the current
     * animation having finished.
     */
    boolean animPlaying;
    
    /**
     * Starts at 4 (42 for kind 2). drawHealthBar draws it as 8 pixels per point, so 4 fills the
     * 32-pixel bar.
     */
    public int hp = 4;
    /**
     * Count held by the agent: 5 for kind 1, 1 for kind 3, 0 otherwise. When kind 1 is knocked
     * down it is passed to a new Particle.
     */
    public int carried;
    
    /**
     * Counts down once per chooseNextState or decide call that is not forced. At 0 or below those
     * methods force state 4 (kinds 0, 1, 3) or state 2 (kind 2).
     */
    int changeTimer = 5;
    
    /**
     * Counts frames spent overlapping the player while misaligned vertically; past 3 the agent is
     * snapped to a fixed spot next to the player.
     */
    int missCount = 0;
    
    /**
     * Incremented by every kind 2 construction and never reset here. It selects kind 2's animation
     * set and the attacks that decide picks.
     */
    public static int bossAppearances = 0;
    
    /**
     * False only when x moved right while facingLeft or left while not facingLeft; true when x is
     * unchanged or moved the other way.
     */
    boolean turnedAround;
    boolean ignoreHits = false;
    int waitTimer = 0;
    /**
     * Held true while kind 2 is in state 10 and cleared when that state ends.
     */
    public static boolean freezePlayer = false;
    int actionTimer = 30;
    /**
     * Scratch value reused with different meanings: |x - cameraX| for the band test, then playerX
     * - x in state 1 or x - playerX in states 0 and 4. chooseNextState reads whatever was stored
     * last.
     */
    int distance;
    int deltaY;
    /**
     * Vertical step used by state 4 outside the x band. It points toward the farther bound: with
     * min 100, max 200 and y 180, |80| > |20| gives -2.
     */
    int yStep = 2;
    /**
     * Incremented while attack states 2, 3, 5 and 6 play and reset to 0 when they end.
     */
    public int stateTime;
    int lastLane = -1;
    
    /**
     * initState only selects the starting animation; the logical state is always 1.
     */
    public MobAgent(byte kind, int initX, int initY, byte level, Sprite s, byte initState, int lane) {
        this.kind = kind;
        this.x = initX;
        this.y = initY;
        this.level = level;
        this.definition = s;
        this.sprite = new Player(s);
        this.state = 1;
        this.lane = lane;
        this.sprite.setAnimation(initState);
        
        // Kind 0 starts with facingLeft true and every other kind with it false, until the first
        // movement step reassigns it.
        this.facingLeft = kind == 0;
        this.hasHit = false;
        
        rng = new Random();
        // Per-instance Random, so each agent rolls its own delays; cooldown lands in
        // baseCooldown..baseCooldown+59.
        this.cooldown = rng.nextInt(60) + baseCooldown;
        
        // Building a kind 2 agent clears GameScreen.rageActive, gives 42 hp and bumps the shared
        // appearance counter that later picks its animations and attacks.
        if (kind == 2) {
            GameScreen.rageActive = false;
            hp = 42;
            ++bossAppearances;
        }
        
        if (this.kind == 1) {
            this.carried = 5;
        } else {
            this.carried = this.kind == 3 ? 1 : 0;
        }
        
        if (this.kind == 1 || this.kind == 3) {
            this.armored = true;
        }
        
        // In the tutorial every kind 0 agent is armored. Otherwise nextInt(10) % 2 == 0 holds for
        // 0, 2, 4, 6 and 8, so half the outcomes give armor.
        if (this.kind == 0 && GameScreen.tutorialActive) {
            this.armored = true;
        } else if (this.kind == 0) {
            if (rng.nextInt(10) % 2 == 0) {
                this.armored = true;
            } else {
                this.armored = false;
            }
        }
    }
    
    /**
     * Per-frame entry point. The movement step must run before the animate step because the
     * animate methods read the state it leaves and may change it again.
     */
    public void update(int playerX, int playerY, int cameraX, int cameraY, boolean inCombat) {
        
        this.targetX = playerX;
        this.targetY = playerY;
        
        // Advancing first means every state check below sees whether the animation finished on
        // this very frame.
        animPlaying = this.sprite.advance(GameScreen.frameDelta);
        prevX = x;
        
        if (kind != 2) {
            updateEnemy(playerX, playerY, cameraX, cameraY, inCombat);
            
            // Evaluated after the movement step so that prevX - x reflects this frame's horizontal
            // motion.
            if ((prevX - x > 0 || facingLeft) && (prevX - x < 0 || !facingLeft)) {
                turnedAround = false;
            } else {
                turnedAround = true;
            }
            
            animateEnemy(cameraX, cameraY);
        } else if (kind == 2) {
            updateBoss(playerX, playerY, cameraX, cameraY);
            animateBoss(cameraX, cameraY);
        }
        
        // Clamp runs last so it bounds y after every movement rule, including patrol steps and the
        // 9-pixel jumps.
        if (y < GameScreen.playerMinY) {
            y = GameScreen.playerMinY;
        } else if (y > GameScreen.playerMaxY) {
            y = GameScreen.playerMaxY;
        }
    }
    
    /**
     * Maps kind 2's state to an animation, using a separate set for states 0, 1, 2/10 and 7 when
     * bossAppearances is 1. Each branch calls setAnimation only when a different animation is
     * showing, so an animation already playing is not set again every frame. State 4 has no case
     * and keeps its animation.
     */
    private void animateBoss(int cameraX, int cameraY) {
        switch (state) {
            case 0:
                if (bossAppearances == 1) {
                    if (sprite.getAnimation() != 7)
                        sprite.setAnimation(7);
                } else if (sprite.getAnimation() != 0) {
                    sprite.setAnimation(0);
                }
                break;
            case 1:
                if (bossAppearances == 1) {
                    if (sprite.getAnimation() != 11)
                        sprite.setAnimation(11);
                } else if (sprite.getAnimation() != 1) {
                    sprite.setAnimation(1);
                }
                break;
            case 2:
            case 10:
                if (bossAppearances != 1) {
                    if (sprite.getAnimation() != 6)
                        sprite.setAnimation(6);
                } else if (sprite.getAnimation() != 12) {
                    sprite.setAnimation(12);
                }
                break;
            case 3:
                attacking = true;
                if (sprite.getAnimation() != 9)
                    sprite.setAnimation(9);
                break;
            // Attack states 3, 5, 6 and 9 mark the agent as attacking on every frame they are
            // shown.
            case 5:
                attacking = true;
                if (sprite.getAnimation() != 3)
                    sprite.setAnimation(3);
                break;
            case 6:
                attacking = true;
                if (sprite.getAnimation() != 5)
                    sprite.setAnimation(5);
                break;
            case 7:
                if (bossAppearances == 1) {
                    if (sprite.getAnimation() != 10)
                        sprite.setAnimation(10);
                } else if (sprite.getAnimation() != 8) {
                    sprite.setAnimation(8);
                }
                break;
            case 8:
                // Before the third appearance, state 8 is turned into state 10 instead of playing
                // animation 2, so the next updateBoss runs state 10's exit move rather than the
                // finish at -1.
                if (bossAppearances < 3) {
                    state = 10;
                } else if (sprite.getAnimation() != 2) {
                    sprite.setAnimation(2);
                }
                break;
            case 9:
                attacking = true;
                if (sprite.getAnimation() != 4)
                    sprite.setAnimation(4);
                break;
        }
    }
    
    /**
     * Picks the animation for kinds 0, 1 and 3 from state, with kind 0 split on armored and kinds
     * 1 and 3 split on carried > 0. States 2, 3 and 6 restart their animation each time it ends,
     * so the attack loops while it lasts. State 10 has no case and keeps its animation.
     */
    private void animateEnemy(int cameraX, int cameraY) {
        switch (state) {
            case -2:
            case 0:
                switch (kind) {
                    case 0:
                        if (!armored) {
                            if (sprite.getAnimation() != 15)
                                sprite.setAnimation(15);
                        } else {
                            if (sprite.getAnimation() != 0)
                                sprite.setAnimation(0);
                        }
                        break;
                    case 1:
                        if (carried > 0) {
                            if (sprite.getAnimation() != 14)
                                sprite.setAnimation(14);
                        } else {
                            if (sprite.getAnimation() != 0)
                                sprite.setAnimation(0);
                        }
                        break;
                    case 3:
                        if (carried > 0) {
                            if (sprite.getAnimation() != 6)
                                sprite.setAnimation(6);
                        } else {
                            if (sprite.getAnimation() != 0)
                                sprite.setAnimation(0);
                        }
                        break;
                }
                break;
            case 1:
                switch (kind) {
                    case 0:
                        if (!armored) {
                            if (sprite.getAnimation() != 7)
                                sprite.setAnimation(7);
                        } else {
                            if (sprite.getAnimation() != 1)
                                sprite.setAnimation(1);
                        }
                        break;
                    case 1:
                        if (carried > 0) {
                            if (sprite.getAnimation() != 7)
                                sprite.setAnimation(7);
                        } else {
                            if (sprite.getAnimation() != 1)
                                sprite.setAnimation(1);
                        }
                        break;
                    case 3:
                        if (carried > 0) {
                            if (sprite.getAnimation() != 8)
                                sprite.setAnimation(8);
                        } else {
                            if (sprite.getAnimation() != 1)
                                sprite.setAnimation(1);
                        }
                        break;
                }
                break;
            // Starts or loops attack animation 4 only while the stored target is within isNear
            // range; otherwise the agent drops back to state 1 with animation 1. updateEnemy
            // handles the end of the animation first in the same frame, so this branch mostly sees
            // the first frame of the state.
            case 2:
                if (sprite.getAnimation() != 4) {
                    if (isNear(targetX, targetY)) {
                        sprite.setAnimation(4);
                    } else {
                        state = 1;
                        sprite.setAnimation(1);
                    }
                    attacking = true;
                } else if (!animPlaying && sprite.getAnimation() == 4) {
                    if (isNear(targetX, targetY)) {
                        sprite.setAnimation(4);
                    } else {
                        state = 1;
                        sprite.setAnimation(1);
                    }
                    attacking = true;
                }
                break;
            // Same rule as state 2, using animation 5.
            case 3:
                if (sprite.getAnimation() != 5) {
                    if (isNear(targetX, targetY)) {
                        sprite.setAnimation(5);
                    } else {
                        state = 1;
                        sprite.setAnimation(1);
                    }
                    attacking = true;
                } else if (!animPlaying && sprite.getAnimation() == 5) {
                    if (isNear(targetX, targetY)) {
                        sprite.setAnimation(5);
                    } else {
                        state = 1;
                        sprite.setAnimation(1);
                    }
                    attacking = true;
                }
                break;
            case 4:
                switch (kind) {
                    case 0:
                        if (!armored) {
                            // For kind 0, animations 8 and 9 restart as soon as they stop playing,
                            // so state 4 loops them. Kinds 1 and 3 set their animation once.
                            if (sprite.getAnimation() == 8 && animPlaying) {
                                
                            } else {
                                sprite.setAnimation(8);
                            }
                        } else {
                            if (sprite.getAnimation() == 9 && animPlaying) {
                                
                            } else {
                                sprite.setAnimation(9);
                            }
                        }
                        break;
                    case 1:
                        if (carried > 0) {
                            if (sprite.getAnimation() != 8)
                                sprite.setAnimation(8);
                        } else {
                            if (sprite.getAnimation() != 9)
                                sprite.setAnimation(9);
                        }
                        break;
                    case 3:
                        if (carried > 0) {
                            if (sprite.getAnimation() != 9)
                                sprite.setAnimation(9);
                        } else {
                            if (sprite.getAnimation() != 13)
                                sprite.setAnimation(13);
                        }
                        break;
                }
                break;
            case 5:
                switch (kind) {
                    case 0:
                        // The reaction animation follows GameScreen.hitType: 0 picks 2, 1 picks 11
                        // (12 for kind 3), and any other value picks 6 (7 for kind 3).
                        if (GameScreen.hitType == 0) {
                            if (sprite.getAnimation() != 2)
                                sprite.setAnimation(2);
                        } else if (GameScreen.hitType == 1) {
                            // While GameScreen.comboCount > 0 and hasTarget are both set, the
                            // current animation is kept and animation 11 is not switched in.
                            if (sprite.getAnimation() != 11 && (GameScreen.comboCount <= 0 || !GameScreen.hasTarget)) {
                                sprite.setAnimation(11);
                            }
                        } else if (sprite.getAnimation() != 6) {
                            sprite.setAnimation(6);
                        }
                        break;
                    case 1:
                        if (GameScreen.hitType == 0) {
                            if (sprite.getAnimation() != 2)
                                sprite.setAnimation(2);
                        } else if (GameScreen.hitType == 1) {
                            if (sprite.getAnimation() != 11 && (GameScreen.comboCount <= 0 || !GameScreen.hasTarget)) {
                                sprite.setAnimation(11);
                            }
                        } else if (sprite.getAnimation() != 6) {
                            sprite.setAnimation(6);
                        }
                        break;
                    case 3:
                        if (GameScreen.hitType == 0) {
                            if (sprite.getAnimation() != 2)
                                sprite.setAnimation(2);
                        } else if (GameScreen.hitType == 1) {
                            if (sprite.getAnimation() != 12 && (GameScreen.comboCount <= 0 || !GameScreen.hasTarget)) {
                                sprite.setAnimation(12);
                            }
                        } else if (sprite.getAnimation() != 7) {
                            sprite.setAnimation(7);
                        }
                        break;
                }
                break;
            // Attacking is raised only when animation 13, 10 or 11 is (re)started, which lets
            // paint's damage step fire once per start.
            case 6:
                switch (kind) {
                    case 0:
                        if (sprite.getAnimation() != 13) {
                            sprite.setAnimation(13);
                            attacking = true;
                        } else if (!animPlaying && sprite.getAnimation() == 13) {
                            sprite.setAnimation(13);
                            attacking = true;
                        }
                        break;
                    case 1:
                        if (sprite.getAnimation() != 10) {
                            sprite.setAnimation(10);
                            attacking = true;
                        } else if (!animPlaying && sprite.getAnimation() == 10) {
                            sprite.setAnimation(10);
                            attacking = true;
                        }
                        break;
                    case 3:
                        if (sprite.getAnimation() != 11) {
                            sprite.setAnimation(11);
                            attacking = true;
                        } else if (!animPlaying && sprite.getAnimation() == 11) {
                            sprite.setAnimation(11);
                            attacking = true;
                        }
                        break;
                }
                break;
            case 7:
                switch (kind) {
                    case 0:
                        // Kind 0 becomes armored in states 7 and 9, so later choices use the
                        // armored branches.
                        armored = true;
                        if (sprite.getAnimation() != 2)
                            sprite.setAnimation(2);
                        break;
                    case 1:
                        if (sprite.getAnimation() != 2)
                            sprite.setAnimation(2);
                        break;
                    case 3:
                        if (sprite.getAnimation() != 2)
                            sprite.setAnimation(2);
                        break;
                }
                break;
            case 8:
                if (sprite.getAnimation() != 3)
                    sprite.setAnimation(3);
                break;
            case 9:
                switch (kind) {
                    case 0:
                        armored = true;
                        if (sprite.getAnimation() != 11 && (GameScreen.comboCount <= 0 || !GameScreen.hasTarget)) {
                            sprite.setAnimation(11);
                        }
                        break;
                    case 1:
                        if (sprite.getAnimation() != 11 && (GameScreen.comboCount <= 0 || !GameScreen.hasTarget)) {
                            sprite.setAnimation(11);
                        }
                        break;
                    case 3:
                        if (sprite.getAnimation() != 12 && (GameScreen.comboCount <= 0 || !GameScreen.hasTarget)) {
                            sprite.setAnimation(12);
                        }
                        break;
                }
                break;
        }
    }
    
    /**
     * State machine for kind 2. State 0 waits, 1 approaches or backs off, 2 retreats for
     * actionTimer frames, and 3, 5 and 6 wait for an attack animation. State 4 dashes, 7 is pushed
     * back and loses hp, 9 recovers, and 8 or 10 leave the fight.
     */
    private void updateBoss(int playerX, int playerY, int cameraX, int cameraY) {
        boolean movedVertically;
        switch (state) {
            case 0:
                facingLeft = x < playerX;
                // waitTimer counts down every frame, but the move to state 1 only happens while
                // GameScreen.crowdCounter < 5.
                --waitTimer;
                if (GameScreen.crowdCounter < 5) {
                    if (waitTimer <= 0) {
                        state = 1;
                    }
                    // Within 40 px the timer is zeroed, so even a long wait ends on the next frame
                    // if crowdCounter allows it.
                    if (Math.abs(x - playerX) < 40) {
                        waitTimer = 0;
                        break;
                    }
                }
                break;
            case 1:
                facingLeft = x < playerX;
                movedVertically = false;
                distance = Math.abs(x - cameraX);
                
                // The band 25..215 from cameraX is the on-screen working area; outside it the else
                // branch first pulls the agent back in.
                if (distance > 25 && distance < 215) {
                    if (GameScreen.crowdCounter <= 5) {
                        distance = playerX - x;
                        deltaY = playerY - y;
                        
                        if (facingLeft && distance >= 45 || !facingLeft && distance <= -40) {
                            // Steps toward the player once 45 px away on the right or 40 px on the
                            // left, by distance/40 but never less than 2. For example, 60 px gives
                            // 60/40 = 1, so the step is 2, and 200 px gives 5.
                            x += Math.abs(distance / 40) < 2 ? distance < 0 ? -2 : 2 : distance / 40;
                            movedVertically = true;
                        }
                        
                        if (Math.abs(deltaY) < 5 && !movedVertically) {
                            if (Math.abs(playerX - x) < 40) {
                                // Already level with the player but closer than 40 px: the agent
                                // is pushed out to exactly 39 px. With distance 10 (player to the
                                // right), x -= 29, leaving playerX - x = 39. The sprite is moved
                                // at once so this frame draws the corrected spot.
                                x = distance >= 0 ? x - (39 - distance) : x + (39 + distance);
                                facingLeft = x < playerX;
                                sprite.setX(x - cameraX);
                                sprite.setY(y - cameraY);
                            }
                            y = playerY;
                        } else {
                            // Vertical approach of deltaY/20 per frame, or 1 when that is below 2:
                            // deltaY -50 gives -2 and deltaY 10 gives +1. Within 2 px the agent
                            // snaps to playerY.
                            y += Math.abs(deltaY / 20) < 2 ? deltaY < 0 ? -1 : 1 : deltaY / 20;
                            if (Math.abs(y - playerY) < 2) {
                                y = playerY;
                            }
                            // Overlapping the player while misaligned vertically nudges x 4 px
                            // away, unless the agent is within 50 px of the left camera edge, and
                            // counts a miss.
                            if (Math.abs(deltaY) < 15 && Math.abs(playerX - x) < 40) {
                                if (x - cameraX > 50) {
                                    x = distance >= 0 ? x - 4 : x + 4;
                                }
                                ++missCount;
                            }
                            if (missCount <= 3) {
                                movedVertically = true;
                            } else {
                                // After more than 3 misses the agent jumps to playerY + 1 at
                                // playerX - 41 or playerX + 39, depending on facingLeft, and the
                                // count restarts.
                                y = playerY + 1;
                                x = facingLeft ? playerX - 40 - 1 : playerX + 40 - 1;
                                missCount = 0;
                            }
                        }
                        
                        // decide is only consulted on frames without any approach step, i.e. once
                        // the agent is level and in range.
                        state = 1;
                        if (!movedVertically) {
                            decide(cameraX);
                        }
                    } else {
                        if (Math.abs(playerX - x) < 80) {
                            // Reached when crowdCounter is above 5. Inside updateBoss kind is
                            // always 2, so these ternaries yield state 2 within 80 px and state 0
                            // otherwise. Each such frame lowers the shared crowdCounter by one.
                            state = (byte)(kind != 2 ? 4 : 2);
                            actionTimer = 40;
                            yStep = Math.abs(y - GameScreen.playerMinY) > Math.abs(y - GameScreen.playerMaxY) ? -2 : 2;
                        } else {
                            state = (byte)(kind != 2 ? -2 : 0);
                        }
                        if (GameScreen.crowdCounter > 0) {
                            --GameScreen.crowdCounter;
                        }
                    }
                } else {
                    boolean movedUp = false;
                    
                    // Outside the band the agent moves 3 px per frame back toward it.
                    if (x - cameraX <= 25) {
                        x += 3;
                    } else if (x - cameraX >= 215) {
                        x -= 3;
                    }
                    
                    // Within 5 px of the player's y, the agent steps away vertically: 3 px away
                    // from the player, or 9 px the other way when the bound would block it. An
                    // exact match moves 6 px up, or down near the top.
                    if (Math.abs(y - playerY) <= 5) {
                        if (y - playerY < 0) {
                            if (y - 3 > GameScreen.playerMinY) {
                                y -= 3;
                                movedUp = true;
                            } else {
                                y += 9;
                                movedUp = true;
                            }
                        }
                        if (y - playerY > 0 && !movedUp) {
                            if (y + 3 < GameScreen.playerMaxY) {
                                y += 3;
                            } else {
                                y -= 9;
                            }
                        }
                        if (y - playerY == 0) {
                            if (y - 6 > GameScreen.playerMinY) {
                                y -= 6;
                            } else {
                                y += 6;
                            }
                        }
                    }
                    
                    // When close in x and within 10 px in y, and this agent's lane is the current
                    // hitLane, it locks onto the player's y instead.
                    if (Math.abs(playerX - x) < 40 && Math.abs(y - playerY) < 10 && lane == hitLane) {
                        y = playerY;
                    }
                }
                break;
            case 2:
                facingLeft = x < playerX;
                // offsetY is y - playerY, so the vertical drift pushes away from the player's row:
                // an offset of 40 adds 2 per frame, and offsets under 20 add nothing.
                int offsetY = y - playerY;
                x += 2;
                y += offsetY / 20;
                
                // When actionTimer runs out, this retreat hands over to state 0 with a 20-frame
                // wait, and the forced-attack counter is reset to 5.
                if (actionTimer <= 0) {
                    actionTimer = 30;
                    changeTimer = 5;
                    state = 0;
                    waitTimer = 20;
                } else {
                    --actionTimer;
                }
                break;
            case 3:
                if (!animPlaying) {
                    state = 1;
                    attacking = false;
                    stateTime = 0;
                } else {
                    ++stateTime;
                }
                break;
            case 4:
                // The dash ends, to state 9, once the agent is over 200 px from the player or
                // within 10 px, or beyond 230 px, of cameraX.
                if (Math.abs(x - playerX) > 200 || Math.abs(x - cameraX) < 10 || Math.abs(x - cameraX) > 230) {
                    state = 9;
                } else if (!facingLeft) {
                    x += 10;
                } else {
                    x -= 10;
                }
                break;
            case 5:
                if (!animPlaying) {
                    state = 0;
                    attacking = false;
                    stateTime = 0;
                } else {
                    ++stateTime;
                }
                break;
            case 6:
                if (!animPlaying) {
                    state = 1;
                    attacking = false;
                    stateTime = 0;
                }
                ++stateTime;
                break;
            case 7:
                // Pushback opposite the facing side at 2 px per frame; the sprite x is updated
                // here because paint shifts it rather than recomputing it in state 7.
                if (facingLeft) {
                    x += 2;
                } else {
                    x -= 2;
                }
                sprite.setX(x - cameraX);
                if (!animPlaying) {
                    state = 0;
                    --hp;
                }
                break;
            case 8:
                if (!animPlaying) {
                    state = -1;
                }
                break;
            case 9:
                if (!animPlaying) {
                    state = 0;
                    // During state 9 paint moved the sprite by scrollDelta only, so the world x is
                    // rebuilt from the sprite's screen x before normal tracking resumes.
                    x = sprite.getX() + cameraX;
                    attacking = false;
                }
                break;
            case 10:
                // Holds freezePlayer while moving 5 px right per frame; once more than 240 px from
                // the player the agent finishes at -1 and releases the flag.
                freezePlayer = true;
                x += 5;
                if (Math.abs(x - playerX) > 240) {
                    state = -1;
                    freezePlayer = false;
                }
                break;
        }
    }
    
    /**
     * State machine for kinds 0, 1 and 3. State -2 patrols, 0 and 4 back away, and 1 approaches or
     * patrols. States 2, 3 and 6 wait for attack animations, 7, 8 and 9 are hit reactions that
     * cost hp, 5 finishes at -1, and 10 returns to state 1.
     */
    private void updateEnemy(int playerX, int playerY, int cameraX, int cameraY, boolean inCombat) {
        boolean movedVertically;
        boolean movedUp;
        switch (state) {
            case -2:
                // Outside combat the agent keeps patrolling; in combat it joins the approach only
                // while crowdCounter is below 5.
                if (!inCombat) {
                    patrol(cameraX, playerY);
                } else if (GameScreen.crowdCounter < 5) {
                    state = 1;
                }
                break;
            case 0:
            case 4:
                facingLeft = x < playerX;
                if (inCombat) {
                    // Here distance is x - playerX, so its sign points away from the player. Kinds
                    // 0 and 3 drift 1 px that way (both ternary branches give ±1), and kind 1
                    // moves distance/40 px once 40 px or more apart.
                    distance = x - playerX;
                    deltaY = y - playerY;
                    
                    if (kind != 1) {
                        if (x - cameraX > 25 && x - cameraX < 215) {
                            x += Math.abs(distance / 40) <= 0 ? distance < 0 ? -1 : 1 : distance < 0 ? -1 : 1;
                        } else {
                            // Outside the x band the agent drifts vertically instead: by yStep for
                            // kinds 0 and 3, and by 2 px up when facingLeft or down otherwise for
                            // kind 1.
                            y += yStep;
                        }
                    } else if (x - cameraX > 25 && x - cameraX < 215) {
                        x += Math.abs(distance / 40) > 0 ? distance / 40 : (distance < 0 ? -1 : 1);
                    } else if (facingLeft) {
                        y -= 2;
                    } else {
                        y += 2;
                    }
                    
                    if (actionTimer <= 0) {
                        // When actionTimer expires, the back-off ends with fresh random timers:
                        // actionTimer 10..39 and changeTimer 6..15.
                        actionTimer = rng.nextInt(30) + 10;
                        changeTimer = rng.nextInt(10) + 6;
                        state = 1;
                    } else {
                        --actionTimer;
                    }
                    
                    if (isNear(playerX, playerY)) {
                        // Since distance is x - playerX here, the < 35 test also holds for every
                        // negative value, i.e. whenever kind 1 is left of the player.
                        if (distance < 35 && x - cameraX >= 25 && x - cameraX <= 215 && kind == 1) {
                            state = 6;
                        } else {
                            chooseNextState(inCombat);
                        }
                    }
                } else {
                    state = 1;
                }
                break;
            case 1:
                facingLeft = x < playerX;
                movedVertically = false;
                distance = Math.abs(x - cameraX);
                
                if (distance > 25 && distance < 215) {
                    if (inCombat) {
                        // When more than 5 agents are crowding (crowdCounter > 5), agents that
                        // carry nothing back off. Within 80 px they enter state 4 with a 40-frame
                        // timer, otherwise they fall back to patrol state -2. Each such frame
                        // decrements crowdCounter.
                        if (GameScreen.crowdCounter > 5 && kind != 1 && (kind != 3 || carried <= 0)) {
                            if (Math.abs(playerX - x) < 80) {
                                state = 4;
                                actionTimer = 40;
                                yStep = Math.abs(y - GameScreen.playerMinY) > Math.abs(y - GameScreen.playerMaxY) ? -2 : 2;
                            } else {
                                state = -2;
                            }
                            if (GameScreen.crowdCounter > 0) {
                                --GameScreen.crowdCounter;
                            }
                        } else {
                            distance = playerX - x;
                            deltaY = playerY - y;
                            
                            // Agents carrying nothing close in once 40 px away at a step of at
                            // least 2. Carriers (kind 1, or kind 3 with carried > 0) hold back
                            // until 125 px (right) or 115 px (left) away. They then step
                            // distance/80 or 1: 200 px gives 2 and 130 px gives 1.
                            if (kind != 1 && (kind != 3 || carried <= 0)) {
                                if (facingLeft && distance >= 40 || !facingLeft && distance <= -40) {
                                    x += Math.abs(distance / 40) < 2 ? distance < 0 ? -2 : 2 : distance / 40;
                                    movedVertically = true;
                                }
                            } else if (facingLeft && distance >= 125 || !facingLeft && distance <= -115) {
                                x += Math.abs(distance / 80) < 2 ? distance < 0 ? -1 : 1 : distance / 80;
                                movedVertically = true;
                            }
                            
                            if (Math.abs(deltaY) < 5 && !movedVertically) {
                                if (Math.abs(playerX - x) < 40) {
                                    // Same 39 px push-out as kind 2: with distance -15 (player to
                                    // the left), x += 24, leaving x - playerX = 39.
                                    x = distance >= 0 ? x - (39 - distance) : x + (39 + distance);
                                    facingLeft = x < playerX;
                                    sprite.setX(x - cameraX);
                                    sprite.setY(y - cameraY);
                                }
                                y = playerY;
                            } else {
                                // The kind != 3 term makes this true for kinds 0 and 1. Only kind
                                // 3 with carried 0 and |distance| >= 60 skips the vertical
                                // approach.
                                if (kind == 0 && Math.abs(distance) < 60 || kind == 1 && Math.abs(distance) < 120 || kind != 3 || carried != 0
                                        || Math.abs(distance) < 60) {
                                    y += Math.abs(deltaY / 20) < 2 ? deltaY < 0 ? -1 : 1 : deltaY / 20;
                                }
                                // The two x tests combine to |playerX - x| < 20, a tighter overlap
                                // than kind 2's 40 px.
                                if (Math.abs(deltaY) < 15 && Math.abs(playerX - x) < 40 && Math.abs(playerX - x) < 20) {
                                    if (x - cameraX > 50) {
                                        x = distance >= 0 ? x - 4 : x + 4;
                                    }
                                    ++missCount;
                                }
                                if (missCount <= 3) {
                                    movedVertically = true;
                                } else {
                                    y = playerY + 1;
                                    x = facingLeft ? playerX - 40 - 1 : playerX + 40 - 1;
                                    missCount = 0;
                                }
                            }
                            
                            state = 1;
                            if (!movedVertically) {
                                // chooseNextState runs only on frames without an approach step; it
                                // reads distance, which at this point is playerX - x.
                                chooseNextState(inCombat);
                            }
                        }
                    } else {
                        patrol(cameraX, playerY);
                    }
                } else {
                    // Off-band recovery identical to kind 2's: step back into the 25..215 band and
                    // move away from the player's row unless this lane is hitLane.
                    movedUp = false;
                    
                    if (x - cameraX <= 25) {
                        x += 3;
                    } else if (x - cameraX >= 215) {
                        x -= 3;
                    }
                    
                    if (Math.abs(y - playerY) <= 5) {
                        if (y - playerY < 0) {
                            if (y - 3 > GameScreen.playerMinY) {
                                y -= 3;
                                movedUp = true;
                            } else {
                                y += 9;
                                movedUp = true;
                            }
                        }
                        if (y - playerY > 0 && !movedUp) {
                            if (y + 3 < GameScreen.playerMaxY) {
                                y += 3;
                            } else {
                                y -= 9;
                            }
                        }
                        if (y - playerY == 0) {
                            if (y - 6 > GameScreen.playerMinY) {
                                y -= 6;
                            } else {
                                y += 6;
                            }
                        }
                    }
                    
                    if (Math.abs(playerX - x) < 40 && Math.abs(y - playerY) < 10 && lane == hitLane) {
                        y = playerY;
                    }
                }
                break;
            case 2:
                // When the attack animation ends, the agent chains another choice if still within
                // isNear range, otherwise it returns to approaching.
                if (!animPlaying) {
                    if (isNear(playerX, playerY)) {
                        chooseNextState(inCombat);
                    } else {
                        state = 1;
                    }
                    stateTime = 0;
                    attacking = false;
                } else {
                    ++stateTime;
                }
                break;
            case 3:
                if (!animPlaying) {
                    if (isNear(playerX, playerY)) {
                        chooseNextState(inCombat);
                    } else {
                        state = 1;
                    }
                    stateTime = 0;
                    attacking = false;
                } else {
                    ++stateTime;
                }
                break;
            case 5:
                if (!animPlaying) {
                    state = -1;
                }
                break;
            case 6:
                // When the state-6 animation ends, kind 3 gives up its carried count only if
                // animation 11 was the one showing. Each finish costs kind 1 one carried; with the
                // starting 5, the fifth finish turns it into kind 0.
                if (!animPlaying) {
                    if (kind == 3) {
                        if (sprite.getAnimation() == 11)
                            carried = 0;
                    }
                    
                    if (kind == 1) {
                        --carried;
                        if (carried == 0) {
                            kind = 0;
                        }
                    }
                    
                    state = 4;
                    attacking = false;
                }
                break;
            case 7:
                if (!animPlaying) {
                    state = 4;
                    // paint moved the sprite with scrollDelta during state 7, so both world
                    // coordinates are rebuilt from the sprite before the agent moves on to state
                    // 4.
                    x = sprite.getX() + cameraX;
                    y = sprite.getY() + cameraY;
                    
                    if (kind == 1) {
                        kind = 0;
                        // A kind 1 agent still carrying is nudged 5 px off the band edges, and
                        // unless levelIndex is 0 it spawns a Particle 10 px above with the carried
                        // count. It then becomes kind 0 with nothing carried.
                        if (carried > 0) {
                            if (y > GameScreen.playerMaxY - 25)
                                y -= 5;
                            if (y <= GameScreen.playerMinY + 25)
                                y += 5;
                            if (GameScreen.levelIndex != 0) {
                                GameScreen.particles.addElement(new Particle(carried, x, y - 10));
                            }
                        }
                        carried = 0;
                    }
                    
                    --hp;
                }
                break;
            case 8:
                if (!animPlaying) {
                    state = 1;
                    --hp;
                    
                    if (kind == 1) {
                        kind = 0;
                        if (carried > 0) {
                            if (y > GameScreen.playerMaxY - 25)
                                y -= 5;
                            if (y <= GameScreen.playerMinY + 25)
                                y += 5;
                            if (GameScreen.levelIndex != 0) {
                                GameScreen.particles.addElement(new Particle(carried, x, y - 10));
                            }
                        }
                        carried = 0;
                    }
                    
                    // With hp still 4 or more the agent goes straight back into an attack choice;
                    // below that it backs off in state 4.
                    if (hp >= 4) {
                        switch (kind) {
                            case 0:
                                if (!armored) {
                                    state = 6;
                                } else {
                                    state = (byte)GameScreen.randomRange(1, 3);
                                }
                                break;
                            case 1:
                                state = 6;
                                break;
                            case 3:
                                state = (byte)GameScreen.randomRange(1, 3);
                                break;
                        }
                    } else {
                        state = 4;
                    }
                }
                break;
            case 9:
                if (!animPlaying) {
                    x = sprite.getX() + cameraX;
                    state = 1;
                    --hp;
                    
                    // Unlike states 7 and 8, carried is cleared for every kind here, but only kind
                    // 1 spawns a Particle.
                    if (carried > 0) {
                        if (y > GameScreen.playerMaxY - 25) {
                            y -= 5;
                        }
                        
                        if (y <= GameScreen.playerMinY + 25) {
                            y += 5;
                        }
                        
                        if (GameScreen.levelIndex != 0 && kind == 1) {
                            GameScreen.particles.addElement(new Particle(carried, x, y - 10));
                        }
                    }
                    
                    carried = 0;
                    
                    if (kind == 1) {
                        kind = 0;
                    }
                }
                break;
            case 10:
                if (!animPlaying) {
                    // When the state-10 animation ends, kind 3 gives up its carried count only if
                    // animation 14 was showing.
                    if (kind == 3) {
                        if (sprite.getAnimation() == 14) {
                            carried = 0;
                        }
                    }
                    state = 1;
                    attacking = false;
                }
                break;
        }
    }
    
    /**
     * Same 40 px horizontal and 5 px vertical window that checkTarget and the attack states use
     * for contact.
     */
    public boolean isNear(int playerX, int playerY) {
        return Math.abs(playerX - x) < 40 && Math.abs(playerY - y) <= 5;
    }
    
    /**
     * Used as a running minimum: pass in the best distance so far, and get back this agent's x gap
     * if it is within 5 px vertically and no farther. For example, minDist 50 and a gap of 30 set
     * hitLane to this lane and return 30; a later agent 40 px away is not picked. Ties go to the
     * later agent.
     */
    public int checkTarget(int playerX, int playerY, int minDist) {
        if (Math.abs(y - playerY) <= 5 && Math.abs(x - playerX) <= minDist) {
            hitLane = lane;
            minDist = Math.abs(x - playerX);
        }
        return minDist;
    }
    
    /**
     * Idle-then-walk wandering. An expired cooldown starts a 20..69 frame idle in state -2 with a
     * new cooldown of 60..89. While idleTimer is 0 the agent walks 2 px per frame along patrolDir,
     * turning at lane-dependent limits.
     */
    private void patrol(int cameraX, int playerY) {
        if (cooldown <= 0) {
            idleTimer = rng.nextInt(50) + 20;
            cooldown = rng.nextInt(30) + 60;
            state = -2;
        }
        
        // An idling agent whose lane matches hitLane leaves the idle at once and starts
        // approaching, as long as crowdCounter is under 5.
        if (hitLane == lane && idleTimer > 0 && GameScreen.crowdCounter < 5) {
            idleTimer = 0;
            state = 1;
        }
        
        if (idleTimer > 0) {
            --idleTimer;
        }
        
        // The check follows the decrement, so the switch to state 1 happens on the frame the timer
        // reaches 1.
        if (idleTimer == 1 && state == -2) {
            state = 1;
        }
        
        if (idleTimer == 0) {
            // Moving frames drain cooldown by 2, so a cooldown of 60..89 allows 30..45 frames of
            // walking.
            cooldown -= 2;
            
            switch (patrolDir) {
                case 0:
                    // Horizontal legs only advance while more than 5 px off the player's row.
                    // Otherwise y += y - playerY doubles the vertical gap: 3 px off becomes 6.
                    if (Math.abs(y - playerY) > 5) {
                        if (lane == 0 || lane == 1) {
                            // Lanes 0 and 1 turn 27 px before the right screen edge (240 wide),
                            // lanes 2 and 3 at 40 px. Lanes 0 and 2 then walk left, lanes 1 and 3
                            // walk up.
                            if (x >= 240 + cameraX - 25 - 2) {
                                if (lane == 0) {
                                    patrolDir = 1;
                                } else if (lane == 1) {
                                    patrolDir = 2;
                                }
                            }
                        } else if (x >= 240 + cameraX - 40) {
                            if (lane == 2) {
                                patrolDir = 1;
                            } else if (lane == 3) {
                                patrolDir = 2;
                            }
                        }
                        x += 2;
                    } else {
                        y += y - playerY;
                    }
                    break;
                case 1:
                    if (Math.abs(y - playerY) > 5) {
                        if (lane == 0 || lane == 1) {
                            // At the left limit (cameraX + 26, or + 40 for lanes 2 and 3), lanes 0
                            // and 2 head down and the others head right.
                            if (x <= cameraX + 25 + 1) {
                                if (lane == 0) {
                                    patrolDir = 3;
                                } else {
                                    patrolDir = 0;
                                }
                            }
                        } else if (x <= cameraX + 40) {
                            if (lane == 2) {
                                patrolDir = 3;
                            } else {
                                patrolDir = 0;
                            }
                        }
                        x -= 2;
                    } else {
                        y += y - playerY;
                    }
                    break;
                case 2:
                    // At the top limit (playerMinY, or + 20 for lanes 2 and 3), lanes 0 and 2 head
                    // right and the others head down.
                    if (lane == 0 || lane == 1) {
                        if (y <= GameScreen.playerMinY) {
                            if (lane == 0) {
                                patrolDir = 0;
                            } else {
                                patrolDir = 3;
                            }
                        }
                    } else if (y <= GameScreen.playerMinY + 20) {
                        if (lane == 2) {
                            patrolDir = 0;
                        } else {
                            patrolDir = 3;
                        }
                    }
                    y -= 2;
                    break;
                case 3:
                    // At the bottom limit (260, or 240 for lanes 2 and 3), lanes 0 and 2 head up
                    // and the others head left. Lanes 0 and 2 therefore cycle right, left, down,
                    // up; lanes 1 and 3 cycle right, up, down, left.
                    if (lane == 0 || lane == 1) {
                        if (y >= 260) {
                            if (lane == 0) {
                                patrolDir = 2;
                            } else {
                                patrolDir = 1;
                            }
                        }
                    } else if (y >= 240) {
                        if (lane == 2) {
                            patrolDir = 2;
                        } else {
                            patrolDir = 1;
                        }
                    }
                    y += 2;
                    break;
            }
        }
    }
    
    public void chooseNextState(boolean inCombat) {
        // hasHit is set on every call, in or out of combat.
        hasHit = true;
        
        if (!inCombat) {
            state = 1;
        } else {
            // Carriers mostly attack with state 6. Kind 3 always does, and kind 1 does when
            // |distance| >= 35 or the signed distance is below 20. distance is left over from the
            // caller, so its sign depends on which state stored it.
            if (carried > 0) {
                if (kind == 1 && Math.abs(distance) >= 35) {
                    state = 6;
                } else if (kind == 3) {
                    state = 6;
                } else if (kind == 1 && distance < 20) {
                    state = 6;
                } else {
                    state = 4;
                }
            } else {
                switch (kind) {
                    case 0:
                        // Unarmored kind 0 always goes to state 6. Armored kind 0 in the tutorial
                        // only re-approaches. Otherwise the pick comes from
                        // GameScreen.randomRange(1, 3).
                        if (!armored) {
                            state = 6;
                        } else if (GameScreen.tutorialActive) {
                            state = 1;
                        } else {
                            state = (byte)GameScreen.randomRange(1, 3);
                        }
                        break;
                    case 1:
                    case 3:
                        state = (byte)GameScreen.randomRange(1, 3);
                        break;
                }
                
                // Forces a back-off once changeTimer is used up. With the initial 5, the calls at
                // 5, 4, 3, 2 and 1 decrement it and the sixth call forces state 4. The counter
                // stays at 0 until state 4's timer expiry rerolls it.
                if (changeTimer <= 0) {
                    state = 4;
                } else {
                    --changeTimer;
                }
                
                if (state == 2 || state == 3) {
                    ++stateTime;
                }
            }
        }
    }
    
    /**
     * Attack choice for kind 2. The listed GameScreen.playerState values send it back to waiting
     * state 0.
     */
    public void decide(int cameraX) {
        if (GameScreen.playerState == 29 || GameScreen.playerState == 19 || GameScreen.playerState == 18 || GameScreen.playerState == 30 || GameScreen.playerState == 28) {
            state = 0;
            return;
        }
        
        // An exhausted changeTimer forces the retreat state 2, which restores the counter when it
        // ends.
        if (changeTimer <= 0) {
            state = 2;
        } else {
            // The attack pool grows with bossAppearances: 1 always uses state 3, 2 picks from
            // randomRange(4, 5), 3 from randomRange(4, 6). Other counts leave the state unchanged.
            switch (bossAppearances) {
                case 1:
                    state = 3;
                    break;
                case 2:
                    state = (byte)GameScreen.randomRange(4, 5);
                    break;
                case 3:
                    state = (byte)GameScreen.randomRange(4, 6);
                    break;
            }
            
            --changeTimer;
        }
    }
    
    public void paint(Graphics graphics, int cameraX, int cameraY) {
        // In these states the sprite keeps its own screen position and only follows the scroll via
        // scrollDelta, which is why updates for states 7 and 9 copy it back into the world
        // coordinates.
        if (state == 7 || state == 9 || state == 5 || state == 8 || state == -1) {
            sprite.setX(sprite.getX() + GameScreen.scrollDelta);
        } else {
            sprite.setX(x - cameraX);
            sprite.setY(y - cameraY);
        }
        
        if (!facingLeft) {
            sprite.setTransform(0);
        } else {
            sprite.setTransform(2);
        }
        
        sprite.draw(graphics);
        
        // The health bar is drawn for every kind except 2, and only outside the tutorial.
        if (!GameScreen.tutorialActive && kind != 2) {
            drawHealthBar(graphics, cameraX, cameraY);
        }
        
        graphics.setColor(0);
        
        if (kind == 2) {
            return;
        }
        
        // The state-6 attack resolves on frame id 20. A horizontal line is drawn 60 px above y
        // toward the player if the agent is level with the stored target (or not attacking);
        // otherwise it runs to the screen edge.
        if (state == 6 && sprite.getFrameId() == 20) {
            hitFlag = true;
            
            if (Math.abs(y - targetY) < 5 || !attacking) {
                if (facingLeft) {
                    graphics.drawLine(x - cameraX + 24, y - 60, GameScreen.playerX, y - 60);
                } else {
                    graphics.drawLine(x - cameraX - 24, y - 60, GameScreen.playerX, y - 60);
                }
                
                // Clearing attacking makes the damage apply once per animation start. Each hit
                // takes 4 from healthBarWidth: 10 becomes 6 and plays animation 7, while 8 becomes
                // 4, falls under 5, plays animation 8 and sets outOfHealth.
                if (attacking && !GameScreen.outOfHealth) {
                    attacking = false;
                    GameScreen.playerState = -1;
                    GameScreen.healthBarWidth -= 4;
                    
                    if (GameScreen.healthBarWidth <= 0) {
                        GameScreen.outOfHealth = true;
                    }
                    
                    // facingLeft false means the agent is at or right of the player, so the player
                    // is pushed 10 px left, away from the agent, and the other way otherwise.
                    GameScreen.facingRight = !facingLeft;
                    
                    if (GameScreen.facingRight) {
                        GameScreen.playerX -= 10;
                    } else {
                        GameScreen.playerX += 10;
                    }
                    
                    if (GameScreen.healthBarWidth < 5) {
                        GameScreen.player.setAnimation(8);
                        GameScreen.outOfHealth = true;
                    } else {
                        GameScreen.player.setAnimation(7);
                    }
                }
            } else if (facingLeft) {
                graphics.drawLine(x - cameraX + 24, y - 60, 240, y - 60);
            } else {
                graphics.drawLine(x - cameraX - 24, y - 60, 0, y - 60);
            }
        }
    }
    
    /**
     * Hidden in states 5, 7, 9 and -1. The bar sits 20 px left of x and 10 px above
     * sprite.getHeight(0): a 32x4 black backing, a red fill of 8 * hp pixels (hp 2 fills 16) and a
     * white outline.
     */
    private void drawHealthBar(Graphics graphics, int cameraX, int cameraY) {
        if (state != 5 && state != 7 && state != 9 && state != -1) {
            graphics.setColor(0);
            graphics.fillRect(x - cameraX - 20, y - cameraY - sprite.getHeight(0) - 10, 32, 4);
            graphics.setColor(0xff0000);
            graphics.fillRect(x - cameraX - 20, y - cameraY - sprite.getHeight(0) - 10, 8 * hp, 4);
            graphics.setColor(0xffffff);
            graphics.drawRect(x - cameraX - 20, y - cameraY - sprite.getHeight(0) - 10, 32, 4);
        }
    }
}
