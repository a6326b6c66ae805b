/*
 * Runs four boss attack scripts, selected by the inherited state value 13, 14, 15 or 16, and
 * advanced one frame at a time from render. Each script is a small state machine. attackStep
 * mostly means 1 for a timed wait, 2 for setup or a pause, and 3 for the moving attack, while
 * attackMode picks which attack runs; millisecond stamps in startTime, stateTime and sometimes
 * stateDuration decide when to move on. Projectiles live in fixed-size slot arrays kept in world
 * coordinates and are shifted by map.offsetX and map.offsetY before every draw and touch test.
 * Hits on the hero go through triggerHit with attackType and a power, and shared game state such
 * as score, screen shake and the held-hero flag is reached through canvas. No script acts while
 * attackStep is 0, so startFight must run first, and resetPhase returns to that idle state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scripts drive Actor's inherited fields directly: state picks the script, x, y, direction and
 * speed place the boss, and currentAnim, actionAnim and playMode choose what drawCurrentAnim
 * shows.
 */
public class GameScene extends Actor {
    protected final int STATE_NONE = 0;
    protected final int STATE_WAIT = 1;
    protected final int STATE_ACTIVE = 2;
    protected final int STATE_DONE = 3;
    /**
     * Every update method acts only on 1, 2 or 3, so 0 leaves the boss idle until startFight sets
     * 1.
     */
    protected int attackStep;
    /**
     * The meaning of each value differs between updatePhase, updateFlyers, updateWaves and
     * updateBossFight.
     */
    protected  int attackMode;
    /**
     * Counter reused per script: flyer waves in updateFlyers, plays of animation 1, right-edge
     * arrivals while dashing and patrol passes in updateWaves.
     */
    protected  int waveCount;
    protected  int fishCycles;
    // per slot: [0] state, [1] x, [2] y, [3] horizontal direction, [4] speed, [5] jump stage, [6] animation, [7] play mode
    protected int[][] fishSlots;
    // per slot: [0] state, [1] x, [2] y, [3] horizontal direction, [4] flight speed, [5] jump stage, [6] animation, [7] play mode, [8] roll speed
    private int[][] bubbleSlots;
    protected int lastAttack;
    /**
     * Latch for runCountdown so the charge animation starts only once per countdown; updatePhase
     * sets it back to 0 when entering mode 2.
     */
    protected int timerStarted;
    /**
     * Number of leading entries of flyers in use this wave, from 1 to 8; rendering, movement and
     * hit tests stop at this count.
     */
    protected int flyerCount;
    // per flyer: [0] x, [1] y, [2] play mode, [3] dx, [4] dy
    protected int[][] flyers;
    protected final int IDLE_STATE = 0;
    protected final int READY_STATE = 1;
    protected final int RUN_STATE = 2;
    protected final int FALL_STATE = 3;
    protected final int HIT_STATE = 4;
    protected final int MAX_STATE = 6;
    protected final int SHOT_SPRITE = 2;

    /**
     * World positions of the 14 pillars laid out by updateWaves: 11 on the boss's ground line and
     * 3 higher up.
     */
    protected int[] pillarX;
    protected int[] pillarY;
    /**
     * Per drop: [0] 1 while live and 0 when free, [1] x, [2] y. dropTimes holds each slot's spawn
     * time, so a drop expires 4000 ms after spawnDrop wherever it is.
     */
    protected int[][] dropSlots;
    protected long[] dropTimes;
    /**
     * Volleys fired in the current updateBossFight mode; modes hand over after the third, and the
     * count is cleared then.
     */
    protected int attackCount;
    protected final int MAX_SHOTS = 4;

    /**
     * World position and per-tick step of the single aimed shot used by mode 0 of updateBossFight.
     */
    protected int shotX;
    protected int shotY;
    protected int shotDx;
    protected int shotDy;
    /**
     * In the blade attack, 0 while a volley is launched and rises, 1 once it pauses and falls
     * back.
     */
    private int subPhase;
    private final int SUB_IDLE = 0;
    private final int SUB_ACTIVE = 1;
    private final int SUB_DONE = 2;

    /**
     * Pixels the blades have risen in this volley; the rise stops at 80, which takes 20 ticks at a
     * speed of 4.
     */
    private int sweepDistance;
    /**
     * Vertical step subtracted from every blade's y each tick: 4 moves them up, -4 moves them
     * down.
     */
    private int sweepSpeed;
    /**
     * Per blade: [0] x, [1] y, [2] horizontal step, subtracted from x so that positive values move
     * the blade left.
     */
    private int[][] blades;
    /**
     * Stage of a slam in updateBossFight mode 3: 0 rise, 1 fly toward a screen edge, 2 come back,
     * 3 hover, 4 drop, 5 impact.
     */
    private int bossPhase;
    /**
     * Which of three slams runs: 0 heads out left, 1 heads out right, 2 drops at x 135; it
     * advances after each impact.
     */
    private int bossSide;
    protected final int DROP_COUNT = 9;
    /**
     * Per swarm shot: [0] 1 once released, [1] x, [2] y, [3] dx, [4] dy. swarmB holds the mirrored
     * twin of the swarmA entry at the same index.
     */
    protected int[][] swarmA;
    protected int[][] swarmB;


    /**
     * Next swarm pair to release; wraps from 8 back to 0.
     */
    protected int swarmIndex;

    protected final int PHASE_ZERO = 0;
    protected final int PHASE_ONE = 1;
    protected final int PHASE_TWO = 2;
    protected final int PHASE_THREE = 3;
    protected final int PHASE_FOUR = 4;
    // the game's canvas, through which the scene reaches the game's shared state
    protected GameCanvas canvas;

    /**
     * The array sizes fix every capacity the loops depend on: 8 fish, 20 bubbles, 8 flyers, 14
     * pillars, 20 drops, 6 blades and 9 swarm pairs. Every slot state starts at 0, meaning free or
     * inactive.
     */
    public GameScene(TileMap level) {
        super(level);
        this.attackStep = 0;
        this.attackMode = 0;
        this.waveCount = 0;
        this.fishCycles = 0;
        this.fishSlots = new int[8][8];
        this.bubbleSlots = new int[20][9];
        this.lastAttack = 0;
        this.timerStarted = 0;
        this.flyerCount = 0;
        this.flyers = new int[8][5];
        this.pillarX = new int[14];
        this.pillarY = new int[14];
        this.dropSlots = new int[20][3];
        this.dropTimes = new long[20];
        this.attackCount = 0;
        this.shotX = 0;
        this.shotY = 0;
        this.shotDx = 0;
        this.shotDy = 0;
        this.subPhase = 0;
        this.sweepDistance = 0;
        this.sweepSpeed = 0;
        this.blades = new int[6][3];
        this.bossPhase = 0;
        this.bossSide = 0;
        this.swarmA = new int[9][5];
        this.swarmB = new int[9][5];
        this.swarmIndex = 0;
    }

    /**
     * Draws the boss first and then runs the script matching state, so projectiles appear on top
     * of it. States 13 and 15 set hitPower to 10 each frame before checkAttackHit; later code in
     * the same frame may raise it, as runCountdown does, and the next frame sets it back to 10.
     */
    public void render(Graphics g) {
        this.drawCurrentAnim(g);

        if (state == 13) {
           hitPower=10;
            checkAttackHit(g);
            updatePhase(g);
        }
        if (state == 16) {
            updateBossFight(g);
        }
        if (state == 15) {
            hitPower=10;
            checkAttackHit(g);
            updateWaves(g);
        } else if (state == 14) {
            updateFlyers(g);
        }
    }

    /**
     * Sets the action animation, stateDuration, attack type and death animation Actor uses for
     * each boss state; other states keep their current values. Only state 13 gets death animation
     * 4 and a 700 ms stateDuration.
     */
    protected void applyStateConfig() {
        switch (state) {
            case 13:
                actionPlayMode = 0;
                actionAnim = 1;
                stateDuration = 700L;
                attackType = 0;
                deathAnim = 4;
                break;

            case 14:
                actionPlayMode = 0;
                actionAnim = 1;
                attackType = 0;
                deathAnim = 0;
                break;
            case 15:
                attackType = 0;
                deathAnim = 0;
                break;
            case 16:
                attackType = 0;
                deathAnim = 0;
                break;
        }
    }
    /**
     * Runs the fish attack for one frame. Each of the 8 slots is launched 50 pixels above the
     * boss, arcs up and down, then plays a landing animation that can grab the hero, and is
     * launched again once that animation ends. A slot is moved and drawn in the same call that
     * launches it.
     */
    public void  updateFish(Graphics g){

        for (int i = 0; i < fishSlots.length; ++i) {
            if (this.fishSlots[i][0] == 0) {
                this.fishSlots[i][1] = this.x;
                this.fishSlots[i][2] = this.y - 50;
                // Direction 0 drifts left and any other value right; the speed is the drift in
                // pixels per tick, and a speed of 0 makes the fish rise and fall in place.
                this.fishSlots[i][3] = canvas.randomRange(0, 1);
                this.fishSlots[i][4] = canvas.randomRange(0, 4);
                this.fishSlots[i][5] = 0;
                this.fishSlots[i][0] = 1;
                this.fishSlots[i][6] = 5;
                this.fishSlots[i][7] = 0;
                // fishCycles counts the respawns of the last slot. After more than 4 such cycles
                // the fish phase hands over to the approach in mode 1.
                if (i == fishSlots.length - 1)
                    ++fishCycles;
            }


            if (this.fishSlots[i][0] == 1) {

                // Fish are drawn with the boss's direction, not the slot's own.
                this.animations[this.fishSlots[i][6]].draw(g, this.fishSlots[i][1]+map.offsetX, this.fishSlots[i][2]+ map.offsetY, this.fishSlots[i][7], 0, direction);
                // Timing example: launched 50 above the boss and rising 3 per tick, a fish passes
                // the 100-pixel limit after 17 ticks (50 + 51 = 101), then needs 34 falling ticks
                // to go below the boss's y, about 51 ticks in the air.
                if (this.fishSlots[i][5] == 0) {
                    fishSlots[i][2] -= 3;
                    if (this.y - this.fishSlots[i][2] > 100)
                        this.fishSlots[i][5] = 1;

                } else if (this.fishSlots[i][5] == 1) {
                    this.fishSlots[i][2] += 3;
                    if (this.fishSlots[i][2] > this.y) {
                        // Landing switches the slot to animation 6 in play mode 2 and to stage 2.
                        this.fishSlots[i][6] = 6;
                        this.fishSlots[i][7] = 2;
                        // animations[6] is one object shared by all slots, so this reset restarts
                        // the landing animation for any fish already landing, and the end test
                        // below reads that shared state.
                        this.animations[this.fishSlots[i][6]].reset();
                        this.fishSlots[i][5] = 2;
                    }

                }
                // Drift stops once landing starts, so the fish lands where it came down.
                if (this.fishSlots[i][5] != 2) {
                    if (this.fishSlots[i][3] == 0) {
                        fishSlots[i][1] -= this.fishSlots[i][4];

                    } else {
                        this.fishSlots[i][1] += this.fishSlots[i][4];
                    }
                }
                // canvas.heroHeld latches on the first hit while a fish is landing. It is released
                // only when the last slot's landing animation ends, so at most one hit counts per
                // wave.
                if (!canvas.heroHeld&&this.fishSlots[i][6] == 6   && 1 == this.touchesPlayer(fishSlots[i][1] + map.offsetX - 10, fishSlots[i][2] + map.offsetY - 20, 20, 20, g)) {
                    canvas.heroHeld = true;
                }
                // A slot is freed only when the shared landing animation has stopped; the next
                // call launches it again.
                if(this.fishSlots[i][6] == 6&&this.animations[this.fishSlots[i][6]].playing==false){
                    fishSlots[i][0]=0;
                    if (i == fishSlots.length-1){

                        if(canvas.heroHeld==true){
                            canvas.heroHeld = false;
                        }
                        // fishCycles passes 4 at the end of the last slot's fifth landing, which
                        // ends the fish phase.
                        if(fishCycles > 4) {
                            this.attackMode = 1;
                            this.lastAttack = 0;
                            this.fishCycles = 0;

                        }
                    }

                }
            }

        }

    }
    /**
     * Runs the state-13 script. After the wind-up, mode 0 patrols while fish rain, mode 1 patrols
     * until the boss heads toward the hero, mode 2 charges in place with a screen shake, and mode
     * 3 patrols while bubbles fly and roll.
     */
    public void updatePhase(Graphics g) {
        if (this.attackStep == 1) {
            // Step 1 is a 500 ms wind-up timed from startFight's startTime. After it the script
            // stays in step 3 and switches by attackMode alone.
            if (System.currentTimeMillis() - this.startTime > 500L) {
                this.attackStep = 3;
            }
        }
        else if (this.attackStep == 3) {


            if (this.attackMode == 0) {
                this.patrolArena();
                this.updateFish(g);
            }
            else if (this.attackMode == 1) {

                // Direction 0 decreases x, so this test passes when the boss is heading toward the
                // hero or is level with it; the countdown is then timed from stateTime.
                if ((this.x >= this.canvas.player.x && this.direction == 0) ||
                        (this.x <= this.canvas.player.x && this.direction == 1)) {
                    this.stateTime = System.currentTimeMillis();
                    this.attackMode = 2;
                    this.timerStarted = 0;
                }
                this.patrolArena();

            }
            else if (this.attackMode == 2) {
                this.runCountdown();
            }
            else if (this.attackMode == 3) {
                // The bubble phase restores hitPower and attackType each frame because
                // runCountdown leaves them at 20 and 1.
                hitPower=10;
                attackType=0;
                this.updateBubbles(g);
                this.patrolArena();
            }
        }
    }

    /**
     * Paces the boss between x 160 and 280 by speed per call. The turn is checked after the move,
     * so with a speed of 5 and x at 162 the boss reaches 157 before turning.
     */
    public void patrolArena() {
        if (this.direction == 0) {
            x-= this.speed;
            if (this.x < 160) {
                this.direction = 1;
            }
        }else if (this.direction == 1) {
            this.x += this.speed;
            if (this.x > 280) {
                this.direction = 0;
            }
        }
    }

    /**
     * Charges in place: 1000 ms after updatePhase set stateTime, animation 3 starts once in play
     * mode 2 and stateTime restarts, then the screen shakes every frame for the next 1000 ms. When
     * the current animation is no longer playing, the boss returns to animation 0 and lastAttack
     * picks the next attack.
     */
    public void runCountdown() {
        hitPower=20;
        attackType=1;
        // The timerStarted latch keeps this block from restarting the animation on later frames.
        if (System.currentTimeMillis() - this.stateTime > 1000L && timerStarted == 0) {
            this.actionAnim = 3;
            this.currentAnim = 3;
            this.playMode = 2;
            this.resetAnim(this.currentAnim);
            timerStarted = 1;
            this.stateTime = System.currentTimeMillis();
        }
        if (timerStarted == 1 && System.currentTimeMillis() - this.stateTime < 1000L) {
            this.canvas.toggleShake();
        }
        if (this.isAnimPlaying(this.currentAnim) !=true ) {
            this.currentAnim = 0;
            this.actionAnim = 0;
            this.playMode = 0;
            // lastAttack chooses the next attack. 0, set by the fish phase, leads to bubbles. 1,
            // set when all bubbles finish, leads back to fish.
            if (this.lastAttack == 1) {
                this.attackMode =0;
            } else if (this.lastAttack == 0) {

                this.attackMode = 3;
            }
        }
    }



    /**
     * Runs the bubble attack. Each of the 20 slots is launched once like a fish, arcs within x 100
     * to 320, then rolls along the ground until the hero's attack pops it. Slot states are 0 free,
     * 1 flying, 2 rolling, 3 popping and 4 gone; a slot in state 4 is not launched again, so the
     * attack ends only when every bubble has popped.
     */
    public void updateBubbles(Graphics g) {

        for (int i = 0; i < bubbleSlots.length; ++i) {
            if (this.bubbleSlots[i][0] == 0) {
                this.bubbleSlots[i][1] = this.x;
                this.bubbleSlots[i][2] = this.y - 50;
                this.bubbleSlots[i][3] = canvas.randomRange(0, 1);
                this.bubbleSlots[i][4] = canvas.randomRange(0, 4);
                this.bubbleSlots[i][5] = 0;
                this.bubbleSlots[i][0] = 1;
                this.bubbleSlots[i][6] = 7;
                this.bubbleSlots[i][7] = 0;
                // Roll speed, used only after the bubble lands.
                this.bubbleSlots[i][8] = canvas.randomRange(1, 3);
            }
            // Unlike fish, bubbles are drawn facing their own direction.
            if (this.bubbleSlots[i][0] == 1 || this.bubbleSlots[i][0] == 2 || this.bubbleSlots[i][0] == 3) {
                animations[this.bubbleSlots[i][6]].draw(g,
                        this.bubbleSlots[i][1]+this.map.offsetX,
                         this.bubbleSlots[i][2]+this.map.offsetY ,
                        this.bubbleSlots[i][7], 0, this.bubbleSlots[i][3]);


                // Flight matches the fish: up 3 per tick until 100 above the boss, then down 3
                // until below its y, when the bubble lands and starts rolling.
                if (this.bubbleSlots[i][0] == 1) {
                    if (this.bubbleSlots[i][5] == 0) {
                        bubbleSlots[i][2] -= 3;
                        if (this.y - this.bubbleSlots[i][2] > 100)
                            this.bubbleSlots[i][5]=1;

                    } else if (this.bubbleSlots[i][5] == 1) {
                        bubbleSlots[i][2] += 3;
                        if (bubbleSlots[i][2] > y) {

                            this.bubbleSlots[i][0]=2;
                            this.bubbleSlots[i][5]=2;
                        }

                    }
                    if (this.bubbleSlots[i][5] != 2) {
                        if (this.bubbleSlots[i][3] == 0) {
                            // While flying, drift stops once x reaches 100 or 320 in the travel
                            // direction, so a bubble can pass a bound by less than one step and
                            // then stays there until it lands.
                            if (this.bubbleSlots[i][1] > 100) {
                                this.bubbleSlots[i][1] -= this.bubbleSlots[i][4];
                            }

                        } else {
                            if (this.bubbleSlots[i][1] < 320) {
                                this.bubbleSlots[i][1] += this.bubbleSlots[i][4];
                            }

                        }
                    }

                }

                else if (this.bubbleSlots[i][0] == 2) {
                    // Rolling bubbles bounce: the direction flips once x passes 100 or 320. At
                    // roll speed 3 from x 101, a bubble goes to 98, flips, and rolls right.
                    if (this.bubbleSlots[i][3]  == 0) {
                        this.bubbleSlots[i][1] -= this.bubbleSlots[i][8];
                        if (this.bubbleSlots[i][1] < 100) {
                            this.bubbleSlots[i][3]  = 1;
                        }
                    }
                    else {
                        this.bubbleSlots[i][1] += this.bubbleSlots[i][8];
                        if (this.bubbleSlots[i][1] > 320) {
                            this.bubbleSlots[i][3]  = 0;
                        }
                    }
                }else  if (this.bubbleSlots[i][0] == 3 && this.animations[this.bubbleSlots[i][6]].playing==false ) {
                    // The slot is finished only after the shared pop animation stops.
                    this.bubbleSlots[i][0] =4;

                }
                // Tests every slot that is not popping or gone against the hero and calls
                // triggerHit with the boss's x and the current hitPower. It sits inside the
                // per-slot loop, so it runs once for each slot in states 1 to 3 during this call.
                for (int i1 = 0; i1 < this.bubbleSlots.length; ++i1) {
                    if (this.bubbleSlots[i1][0] != 3 && this.bubbleSlots[i1][0] != 4) {
                        if (1 == this.touchesPlayer(this.bubbleSlots[i1][1]+map.offsetX, this.bubbleSlots[i1][2] +  map.offsetY-10, 10, 10, g)) {
                            attackType=0;
                            triggerHit(this.x, hitPower);
                        }
                    }
                }
                // When every bubble has popped, all slots are reset to 0 and the boss returns to
                // the approach, with lastAttack 1 sending it next to fish.
                if(this.allBubblesDone()){
                    this.attackMode = 1;
                    this.lastAttack = 1;
                    for(int f=0; f<this.bubbleSlots.length;f++){
                        this.bubbleSlots[f][0] =0;

                    }
                }

                // A bubble pops when the hero's attack touches it while attackActive is 1, or when it
                // overlaps the 50x20 effect area centred on fireAttackX. Either way adds hitScore
                // to the score.
                if ( canvas.attackActive==1&&this.bubbleSlots[i][0] != 3 && this.bubbleSlots[i][0] != 4 && 1 == this.touchesPlayerAttack(this.bubbleSlots[i][1] +  map.offsetX, this.bubbleSlots[i][2] +  map.offsetY - 10, g)) {
                    // Popping swaps in animation 8, played once, and moves the slot to state 3,
                    // which excludes it from later hit and pop tests.
                    this.bubbleSlots[i][6] =8;
                    this.bubbleSlots[i][7] =2;
                    canvas.score +=canvas.hitScore;
                    this.animations[this.bubbleSlots[i][6]].reset();
                    this.bubbleSlots[i][0] = 3;
                }
                // In world terms the fire box spans fireAttackX - 25 to fireAttackX + 25 and
                // fireAttackY - 20 to fireAttackY, so it covers the strip just above that point.
                if ( this.canvas.fireAttackOn == true ) {
                    if(this.bubbleSlots[i][0] != 3 && this.bubbleSlots[i][0] != 4) {
                        if (this. canvas.checkOverlap(this.bubbleSlots[i][1]+ map.offsetX, this.bubbleSlots[i][2] +  map.offsetY - 10, 10, 10, this. canvas.fireAttackX - 25+ map.offsetX, this. canvas.fireAttackY - 20+  map.offsetY, 50, 20)) {
                            this.bubbleSlots[i][6] =8;
                            this.bubbleSlots[i][7] =2;
                            canvas.score +=canvas.hitScore;
                            this.animations[this.bubbleSlots[i][6]].reset();
                            this.bubbleSlots[i][0] = 3;
                        }
                    }

                }

            }

        }

    }

    /**
     * True only when all 20 slots are in state 4; a single free, flying, rolling or popping bubble
     * makes it false.
     */
    public boolean  allBubblesDone(){
        for( int f=0; f<this.bubbleSlots.length; f++){
            if(this.bubbleSlots[f][0] !=4 ) {
                return false;
            }
        }
        return true;
    }




    /**
     * Returns 1 when the 10 by 10 box at screen position px, py overlaps the hero's attack box,
     * and 0 otherwise or when getAttackBox returns null. The attack box is read as x, y, width and
     * height in world terms and shifted by the map offset to screen terms before the test.
     */
    public int touchesPlayerAttack(int px, int py, Graphics g) {

        int[] playerRect = this.canvas.player.getAttackBox();
        if (playerRect == null) return 0;

        // Simple overlap check
        if (canvas.checkOverlap(
                px, py, 10, 10,
                playerRect[0]+ map.offsetX, playerRect[1]+ map.offsetY, playerRect[2], playerRect[3]
        )) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws the death animation in play mode 2 at the boss's position on each call while dying.
     */
    public void drawDying(Graphics g) {
        this.animations[deathAnim].draw(g, this.x+ this.map.offsetX, this.y+ this.map.offsetY, 2, 0,this.direction);

        // In state 13 it releases a hero held by a fish. When the fish phase was running, it also
        // sets every bubble slot to the pop animation and restarts that shared animation on each
        // call.
        if (state == 13) {

            if ( this.canvas.heroHeld==true){
                this.canvas.heroHeld=false;
            }
            if (attackMode == 0) {
                for (int i = 0; i < bubbleSlots.length; ++i) {
                    bubbleSlots[i][6] =8;
                    bubbleSlots[i][7] =2;
                    this.animations[this.bubbleSlots[i][6]].reset();

                }
            }
        }
        // Once the death animation stops, the boss is no longer dying. In state 13 it also flags a
        // pending boss death, and only states other than 14–16 set dead.
        if(!isAnimPlaying(deathAnim)) {
            this.dying = false;
            if (state == 13) {
                this. canvas. bossDeathPending = true;
            }
            if (state != 14 && state != 15 && state != 16) {
                this.dead = true;
            }

        }
    }

    /**
     * Draws the first flyerCount flyers with animation 4, using column 2 as the play mode.
     */
    public void renderFlyers(Graphics g) {
        for (int i = 0; i < this.flyerCount; ++i) {
            this.animations[4].draw(g,
                     this.flyers[i][0]+ map.offsetX,
                     this.flyers[i][1]+ map.offsetY,
                     this.flyers[i][2],  0,  0);
        }
    }

    /**
     * With attackStep 0 no update method acts. Counters, slots and modes keep their values until
     * startFight or the scripts reset them.
     */
    public void resetPhase() {
        this.attackStep = 0;
        this.currentAnim = 0;
        this.actionAnim = 0;
    }

    /**
     * Starts the current state's script at its first attack: step 1, mode 0, waveCount 0, with
     * startTime as the wind-up reference. Fields such as attackCount, bossSide, fishCycles and the
     * slot arrays are left as they are.
     */
    public void startFight() {
        this.attackStep = 1;
        this.attackMode =  0;
        this.waveCount =  0;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Runs the flyer attack. After a 1000 ms wind-up it places a formation around the boss, shows
     * it for 1000 ms, gives each flyer a fixed step, and moves the flyers until the last one
     * leaves the screen, then picks the next formation. Modes 0 to 3 use 1, 3, 4 and 8 flyers.
     */
    public void updateFlyers(Graphics g) {
        if (this.attackStep == 1) {
            if (System.currentTimeMillis() - this.startTime > 1000L) {
                if (this.attackMode == 0) {
                    this.currentAnim = 1;
                    this.flyerCount = 1;
                    this.flyers[0][0] = this.x;
                    this.flyers[0][1] = this.y - 40;
                } else {
                    this.currentAnim = 3;
                    if (this.attackMode == 1) {
                        // Three flyers form an arch: the outer ones 25 to each side and 45 up, the
                        // middle one 60 up.
                        this.flyerCount = 3;
                        this.flyers[0][0] = this.x - 25;
                        this.flyers[0][1] = this.y - 45;
                        this.flyers[1][0] = this.x;
                        this.flyers[1][1] = this.y - 60;
                        this.flyers[2][0] = this.x + 25;
                        this.flyers[2][1] = this.y - 45;
                    } else if (this.attackMode == 2) {
                        this.flyerCount = 4;
                        this.flyers[0][0] = this.x - 45;
                        this.flyers[0][1] = this.y - 20;
                        this.flyers[1][0] = this.x - 25;
                        this.flyers[1][1] = this.y - 45;
                        this.flyers[2][0] = this.x + 25;
                        this.flyers[2][1] = this.y - 45;
                        this.flyers[3][0] = this.x + 45;
                        this.flyers[3][1] = this.y - 20;
                    } else if (this.attackMode == 3) {
                        // Eight flyers ring the boss: five above it, from 45 left to 45 right, and
                        // three below.
                        this.flyerCount = 8;
                        this.flyers[0][0] = this.x - 45;
                        this.flyers[0][1] = this.y - 20;
                        this.flyers[1][0] = this.x - 25;
                        this.flyers[1][1] = this.y - 45;
                        this.flyers[2][0] = this.x;
                        this.flyers[2][1] = this.y - 60;
                        this.flyers[3][0] = this.x + 25;
                        this.flyers[3][1] = this.y - 45;
                        this.flyers[4][0] = this.x + 45;
                        this.flyers[4][1] = this.y - 20;
                        this.flyers[5][0] = this.x + 30;
                        this.flyers[5][1] = this.y + 10;
                        this.flyers[6][0] = this.x;
                        this.flyers[6][1] = this.y + 20;
                        this.flyers[7][0] = this.x - 30;
                        this.flyers[7][1] = this.y + 10;
                    }
                }
                this.attackStep = 2;
                // stateDuration is reused here as a timestamp for the 1000 ms display delay.
                this.stateDuration = System.currentTimeMillis();
            }
        } else if (this.attackStep == 2) {
            this.renderFlyers(g);
            if (System.currentTimeMillis() - this.stateDuration > 1000L) {
                this.attackStep = 3;
                if (this.attackMode == 0) {
                    // Example: flyer at (200, 100) and hero at (140, 220) give 60 * 6 / 120 = 3,
                    // so dx is -3, and over 20 ticks the flyer travels 60 left and 120 down to the
                    // hero.
                    if (this.flyers[0][0] > this.canvas.player.x) {
                        // The horizontal step is the x distance times 6 divided by the y distance,
                        // which gives roughly a straight line to the player at 6 pixels per tick
                        // downward. A flyer level with the player counts as 1 pixel above it.
                        flyers[0][3] = -(Math.abs(this.flyers[0][0] - this.canvas.player.x) * 6 / Math.max(1, Math.abs(this.flyers[0][1] - this.canvas.player.y)));
                    }else {
                        flyers[0][3] = (Math.abs(this.flyers[0][0] - this.canvas.player.x) * 6 / Math.max(1, Math.abs(this.flyers[0][1] - this.canvas.player.y)));
                    }
                    flyers[0][4] = 6;
                } else if (this.attackMode == 1) {
                    // All three fall 6 per tick, the outer two drifting 1 per tick outward, so the
                    // arch spreads as it falls.
                    flyers[0][3] = -1;
                    flyers[1][3] = 0;
                    flyers[2][3] = 1;

                    for (int j = 0; j < this.flyerCount; ++j) {
                        flyers[j][4] = 6;
                    }
                } else if (this.attackMode == 2) {
                    // The outer flyers start wider and move inward faster, 2 and then 1 per tick,
                    // so the four close together as they fall.
                    flyers[0][3] = 2;
                    flyers[1][3] = 1;
                    flyers[2][3] = -1;
                    flyers[3][3] = -2;
                    for (int j = 0; j < this.flyerCount; ++j) {
                        flyers[j][4] = 6;
                    }
                } else if (this.attackMode == 3) {
                    // Each ring flyer moves 6 per tick inward: the five upper ones downward, the
                    // three lower ones upward, the diagonal ones at 6 on both axes, so they cross
                    // near the boss.
                    flyers[0][3] = 6;
                    flyers[0][4] = 6;
                    flyers[1][3] = 6;
                    flyers[1][4] = 6;
                    flyers[2][3] = 0;
                    flyers[2][4] = 6;
                    flyers[3][3] = -6;
                    flyers[3][4] = 6;
                    flyers[4][3] = -6;
                    flyers[4][4] = 6;
                    flyers[5][3] = -6;
                    flyers[5][4] = -6;
                    flyers[6][3] =0;
                    flyers[6][4] = -6;
                    flyers[7][3] = 6;
                    flyers[7][4] = -6;

                }
                this.stateDuration = System.currentTimeMillis();
            }
        } else if (this.attackStep == 3) {
            this.renderFlyers(g);
            for (int j = 0; j < this.flyerCount; ++j) {
                    flyers[j][0] += flyers[j][3];
                    flyers[j][1] += flyers[j][4];
            }
            // A wave ends when the formation's last flyer passes screen y 220 going down, or
            // screen y -100 in mode 3, where the last flyer is one of the rising lower ones.
            // Flyers still on screen stop being drawn once step 1 begins.
            if ((this.attackMode != 3 && this.flyers[this.flyerCount - 1][1] +  map.offsetY > 220) || (this.attackMode == 3 && this.flyers[this.flyerCount - 1][1] +  map.offsetY < -100)) {
                if (this.attackMode == 0) {
                    // Mode 0 repeats until waveCount passes 3, so four single flyers come before
                    // the first formation.
                    ++this.waveCount;
                    if (this.waveCount > 3) {
                        this.attackMode = 1;
                    }
                } else if (this.attackMode == 1) {
                    // After startFight and four mode-0 waves, this increment brings waveCount to
                    // 5, so the test below fails and the next mode comes from randomRange(1, 3).
                    ++this.waveCount;
                    // The fixed sequence is 1, 2, then 3 while waveCount stays low. After that the
                    // pattern is chosen at random from 1 to 3.
                    if (this.waveCount < 5) {
                        this.attackMode = 2;
                    } else {
                        this.attackMode = canvas.randomRange(1, 3);
                    }
                } else if (this.attackMode == 2) {
                    ++this.waveCount;
                    if (this.waveCount < 7) {
                        this.attackMode = 3;
                    } else {
                        this.attackMode = canvas.randomRange(1, 3);
                    }
                } else if (this.attackMode == 3) {
                    ++this.waveCount;
                    // Mode 3 repeats while waveCount stays under 9; from 9 on, every mode's end
                    // draws the next mode at random.
                    if (this.waveCount < 9) {
                        this.attackMode = 3;
                    } else {
                        this.attackMode = canvas.randomRange(1, 3);
                    }
                }
                // The next wave starts with the same 1000 ms wind-up, showing animation 0 before a
                // single flyer and animation 2 before a formation.
                this.attackStep = 1;
                this.startTime = System.currentTimeMillis();
                if (this.attackMode == 0) {
                    this.currentAnim  = 0;
                } else {
                    this.currentAnim  = 2;
                }
            }
        }
        // Only the flyerCount flyers of this wave are tested.
        if (this.attackStep == 2 || this.attackStep == 3) {
            for (int i = 0; i < this.flyerCount; ++i) {
                // Each hit passes the flyer's x to triggerHit as the source and uses the current
                // hitPower.
                if (1 == this.touchesPlayer(this.flyers[i][0]+ map.offsetX - 5, this.flyers[i][1]+ map.offsetY - 5, 10, 10, g)) {
                    attackType =2;
                    triggerHit(this.flyers[i][0], hitPower);
                }
            }
        }
    }

    /**
     * Puts a drop in the first free slot, 50 pixels ahead of the boss in its facing direction
     * (direction 0 is left) and 40 above it, and stamps its spawn time. When all 20 slots are
     * busy, nothing happens.
     */
    public void spawnDrop() {
        for (int i = 0; i < this.dropSlots.length; ++i) {
            if (this.dropSlots[i][0] == 0) {
                if (this.direction == 0) {
                    this.dropSlots[i][1] = this.x - 50;
                } else {
                    this.dropSlots[i][1] = this.x + 50;
                }
                this.dropSlots[i][2] = this.y - 40;
                this.dropSlots[i][0] = 1;
                this.dropTimes[i] = System.currentTimeMillis();
                return;
            }
        }
    }

    /**
     * Draws, moves and tests every live drop. A drop falls 4 per tick and stops at the first y of
     * 190 or more: with the boss at y 222 it starts at 182, then moves to 186 and 190 and stays.
     * Touching the hero hits with power 10 and attackType 2, and every drop is freed 4000 ms after
     * spawning whether or not it hit.
     */
    public void updateDrops(Graphics g) {
        for (int i = 0; i < this.dropSlots.length; ++i) {
            if (this.dropSlots[i][0] == 1) {
                this.animations[5].draw(g,  this.dropSlots[i][1] +  map.offsetX,  this.dropSlots[i][2] +  map.offsetY, 0, 0, 0);
                if (this.dropSlots[i][2] < 190) {
                    this.dropSlots[i][2] += 4;
                }
                if (1 == this.touchesPlayer( this.dropSlots[i][1] +  map.offsetX - 5,  this.dropSlots[i][2] +  map.offsetY - 5, 10, 10, g)) {
                    attackType =2;

                    triggerHit(this.dropSlots[i][1], 10);
                }
                if (System.currentTimeMillis() - this.dropTimes[i] > 4000L) {
                    this.dropSlots[i][0] = 0;
                }
            }
        }
    }

    /**
     * Runs a four-part cycle. Mode 0 plays animation 1 three times, each after a 500 ms wait; mode
     * 1 raises the pillars and shakes the screen; mode 2 makes three dashes across x 50 to 320;
     * mode 3 patrols twice while dropping projectiles, waits 3000 ms, and starts over at mode 0.
     */
    public void updateWaves(Graphics g) {
        if (this.attackStep == 1) {
            if (this.attackMode == 0) {
                if (System.currentTimeMillis() - this.startTime > 500L) {
                    ++this.waveCount;
                    if (this.waveCount >= 3) {
                        // The layout is computed on the third play: indices 0 to 10 stand on the
                        // boss's current y at x 50 + 30 * i (50, 80, ... 350), and 11 to 13 sit 46
                        // pixels higher at x 128, 193 and 255.
                        for (int i = 0; i < this.pillarX.length; ++i) {
                            if (i < 11) {
                                this.pillarX[i] = 50 + 30 * i;
                                this.pillarY[i] = this.y;
                            } else {
                                if (i == 11) {
                                    this.pillarX[i] = 128;
                                } else if (i == 12) {
                                    this.pillarX[i] = 193;
                                } else if (i == 13) {
                                    this.pillarX[i] = 255;
                                }
                                this.pillarY[i] = this.y - 46;
                            }
                        }
                    }
                    this.currentAnim = 1;
                    this.actionAnim = 1;
                    this.playMode = 2;
                    this.resetAnim(this.currentAnim);
                    this.attackStep = 2;
                }
            } else if (this.attackMode == 2) {
                // Modes 2 and 3 wait 2000 ms in step 1 before their animation; mode 3 also starts
                // the drop timer from stateTime.
                if (System.currentTimeMillis() - this.startTime > 2000L) {
                    this.currentAnim = 3;
                    this.actionAnim = 3;
                    this.playMode = 0;
                    this.resetAnim(this.currentAnim);
                    this.attackStep = 2;
                }
            } else if (this.attackMode == 3) {
                if (System.currentTimeMillis() - this.startTime > 2000L) {
                    this.currentAnim = 4;
                    this.actionAnim = 4;
                    this.playMode = 0;
                    this.resetAnim(this.currentAnim);
                    this.attackStep = 2;
                    this.stateTime = System.currentTimeMillis();
                }
            }
        } else if (this.attackStep == 2) {
            if (this.attackMode == 0) {
                if (!this.isCurrentAnimPlaying()) {
                    // After the third play the script stays in step 2 and goes straight to mode 1,
                    // restarting the pillars' shared animation and timing the shake from
                    // stateTime.
                    if (this.waveCount >= 3) {
                        this.waveCount = 0;
                        this.attackMode = 1;
                        this.stateTime = System.currentTimeMillis();
                        this.animations[2].reset();
                    } else {
                        this.attackStep = 1;
                        this.startTime = System.currentTimeMillis();
                    }
                    this.currentAnim = 0;
                    this.actionAnim = 0;
                    this.playMode = 0;
                }
            } else if (this.attackMode == 1) {
                if (System.currentTimeMillis() - this.stateTime < 800L) {
                    this.canvas.toggleShake();
                }
                // Each pillar is drawn from the shared animation 2 in play mode 2. Its hit box is
                // 20 wide and 30 tall just above its base, dealing 15 with attackType 1.
                for (int i = 0; i < this.pillarX.length; ++i) {
                    this.animations[2].draw(g, this.pillarX[i] +  map.offsetX, this.pillarY[i] +  map.offsetY, 2, 0, 0);


                    if (1 == this.touchesPlayer(this.pillarX[i] +  map.offsetX - 10, this.pillarY[i] +  map.offsetY - 30, 20, 30, g)) {
                        attackType =1;

                        triggerHit(this.pillarX[i], 15);
                    }
                }
                // Pillars stay dangerous until animation 2 stops running. They then clear
                // shakeOffset and the boss begins three dashes across the arena.
                if (!this.animations[2].isPlaying()) {
                    this.canvas.shakeOffset = 0;
                    this.attackMode = 2;
                    this.waveCount = 0;
                    this.attackStep = 1;
                    this.startTime = System.currentTimeMillis();
                }
            } else if (this.attackMode == 2) {
                // Dashes at 6 per tick and turns at x 50 and 320. waveCount grows only on reaching
                // 320, so the mode ends at the third arrival on the right, already facing left.
                if (this.direction == 0) {
                    this.x -= 6;
                    if (this.x <= 50) {
                        this.direction = 1;
                    }
                } else if (this.direction == 1) {
                    this.x += 6;
                    if (this.x >= 320) {
                        this.direction = 0;
                        ++this.waveCount;
                        if (this.waveCount >= 3) {
                            this.attackMode = 3;
                            this.waveCount = 0;
                            this.currentAnim = 0;
                            this.actionAnim = 0;
                            this.playMode = 0;
                            this.attackStep = 1;
                            this.startTime = System.currentTimeMillis();
                        }
                    }
                }
            } else if (this.attackMode == 3) {
                // Drops keep updating throughout mode 3, including the final 3000 ms wait, so
                // those already spawned keep falling and can still hit.
                this.updateDrops(g);
                if (this.waveCount < 2) {
                    // Patrols at 4 per tick; each arrival at x 320 counts one pass and restamps
                    // startTime, so the 3000 ms wait below runs from the second arrival.
                    if (this.direction == 0) {
                        this.x -= 4;
                        if (this.x <= 50) {
                            this.direction = 1;
                        }
                    } else if (this.direction == 1) {
                        this.x += 4;
                        if (this.x >= 320) {
                            this.direction = 0;
                            ++this.waveCount;
                            this.startTime = System.currentTimeMillis();
                        }
                    }
                    // One drop spawns every 800 ms of patrol, timed from the stateTime that step 1
                    // set when the mode began.
                    if (System.currentTimeMillis() - this.stateTime > 800L) {
                        this.spawnDrop();
                        this.stateTime = System.currentTimeMillis();
                    }
                } else if (System.currentTimeMillis() - this.startTime > 3000L) {
                    // The cycle restarts at mode 0 with waveCount cleared, so the next round lays
                    // out the pillars again.
                    this.attackMode = 0;
                    this.waveCount = 0;
                    this.currentAnim = 0;
                    this.actionAnim = 0;
                    this.playMode = 0;
                    this.attackStep = 1;
                    this.startTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Runs a four-attack cycle. Mode 0 fires three aimed shots, mode 1 three blade volleys, mode 2
     * a swarm of 18 shots released in pairs, and mode 3 three slams, after which the cycle returns
     * to mode 0.
     */
    public void updateBossFight(Graphics g) {
        if (this.attackStep == 1) {
            // Modes 0 to 2 wait 2000 ms and mode 3 waits 1000 ms before their animation starts;
            // mode 3 skips step 2 and goes straight to step 3.
            if (this.attackMode == 0) {
                if (System.currentTimeMillis() - this.startTime > 2000L) {
                    this.currentAnim = 1;
                    this.actionAnim = 1;
                    this.playMode = 0;
                    this.resetAnim(this.currentAnim);
                    this.attackStep = 2;
                    this.startTime = System.currentTimeMillis();
                }
            } else if (this.attackMode == 1) {
                if (System.currentTimeMillis() - this.startTime > 2000L) {
                    this.currentAnim = 2;
                    this.actionAnim = 2;
                    this.playMode = 0;
                    this.resetAnim(this.currentAnim);
                    this.attackStep = 2;
                    this.startTime = System.currentTimeMillis();
                }
            } else if (this.attackMode == 2) {
                if (System.currentTimeMillis() - this.startTime > 2000L) {
                    this.currentAnim = 3;
                    this.actionAnim = 3;
                    this.playMode = 0;
                    this.resetAnim(this.currentAnim);
                    this.attackStep = 2;
                    this.startTime = System.currentTimeMillis();
                }
            } else if (this.attackMode == 3) {
                if (System.currentTimeMillis() - this.startTime > 1000L) {
                    this.currentAnim = 4;
                    this.actionAnim = 4;
                    this.playMode = 0;
                    this.bossPhase = 0;
                    this.bossSide = 0;
                    this.resetAnim(this.currentAnim);
                    this.attackStep = 3;
                    this.startTime = System.currentTimeMillis();
                }
            }
        } else if (this.attackStep == 2) {
            if (this.attackMode == 0) {
                if (System.currentTimeMillis() - this.startTime > 2000L) {
                    // The shot leaves from 30 left of and 45 above the boss. Its horizontal step
                    // is the x distance times 4 over the y distance, capped at 6, and its vertical
                    // step is 4 toward the hero. Example: shot at (170, 150) and hero at (110,
                    // 210) give 60 * 4 / 60 = 4, so the step is (-4, 4).
                    this.shotX = this.x - 30;
                    this.shotY = this.y - 45;
                    ++this.attackCount;
                    int diffY = Math.abs(this.shotY - this.canvas.player.y);
                    if (diffY == 0) {
                        diffY = 1;
                    }
                    int ratio = Math.abs(this.shotX - this.canvas.player.x) * 4 / diffY;
                    if (ratio > 6) {
                        ratio = 6;
                    }
                    if (this.shotX > this.canvas.player.x) {
                        this.shotDx = -ratio;
                    } else {
                        this.shotDx = ratio;
                    }
                    if (this.shotY > this.canvas.player.y) {
                        this.shotDy = -4;
                    } else {
                        this.shotDy = 4;
                    }
                    // When the shot is within 10 pixels of a point 10 above the hero's y, it flies
                    // flat with no vertical step.
                    if (Math.abs(this.shotY - (this.canvas.player.y - 10)) < 10) {
                        this.shotDy = 0;
                    }
                    this.attackStep = 3;
                }
            } else if (this.attackMode == 1) {
                // With subPhase 0, step 2 launches a volley 2000 ms after the step began; with
                // subPhase 1 it holds the risen blades for 300 ms and then sends them back down.
                if (this.subPhase == 0) {
                    if (System.currentTimeMillis() - this.startTime > 2000L) {
                        this.sweepDistance = 0;
                        for (int i = 0; i < 6; ++i) {
                            this.blades[i][0] = this.x + 20;
                            this.blades[i][1] = this.y - 40;
                            // Blade i gets a horizontal step of i on the first volley and i + 1 on
                            // later ones, so the six fan out to the left; blade 0 of the first
                            // volley rises straight up.
                            if (this.attackCount == 0) {
                                this.blades[i][2] = i;
                            } else {
                                this.blades[i][2] = i + 1;
                            }
                        }
                        this.sweepSpeed = 4;
                        this.attackStep = 3;
                        ++this.attackCount;
                    }
                } else if (this.subPhase == 1) {
                    for (int i = 0; i < 6; ++i) {
                        this.animations[6].draw(g, this.blades[i][0] + map.offsetX, this.blades[i][1] + map.offsetY, 0, 0, 0);
                    }
                    if (System.currentTimeMillis() - this.startTime > 300L) {
                        this.sweepSpeed = -4;
                        // On the third volley each blade is aimed at the hero for the fall. A
                        // blade right of the hero gets a positive step, which moves it left, using
                        // the same distance ratio and cap of 6 as the aimed shot.
                        if (this.attackCount == 3) {
                            for (int i = 0; i < 6; ++i) {
                                int diffY = Math.abs(this.blades[i][1] - this.canvas.player.y);
                                if (diffY == 0) {
                                    diffY = 1;
                                }
                                int ratio = Math.abs(this.blades[i][0] - this.canvas.player.x) * 4 / diffY;
                                if (ratio > 6) {
                                    ratio = 6;
                                }
                                if (this.blades[i][0] > this.canvas.player.x) {
                                    this.blades[i][2] = ratio;
                                } else {
                                    this.blades[i][2] = -ratio;
                                }
                            }
                        }
                        this.attackStep = 3;
                    }
                }
            } else if (this.attackMode == 2 && System.currentTimeMillis() - this.startTime > 300L) {
                // initSwarm lays out all nine pairs 300 ms after the animation starts; step 3 then
                // releases them one pair at a time.
                this.initSwarm();
                this.attackStep = 3;
                ++this.attackCount;
                this.startTime = System.currentTimeMillis();
            }
        } else if (this.attackStep == 3) {
            if (this.attackMode == 0) {
                this.animations[6].draw(g, this.shotX + map.offsetX, this.shotY + map.offsetY, 0, 0, 0);
                if (1 == this.touchesPlayer(this.shotX + map.offsetX - 3, this.shotY + map.offsetY - 3, 6, 6, g)) {
                    attackType=1;

                    triggerHit(this.shotX, 20);
                }
                this.shotX += this.shotDx;
                this.shotY += this.shotDy;
                // The shot ends once it leaves the screen area 0 to 240 by 0 to 320. After the
                // third shot the boss switches to blades; before that, step 2 waits another 2000
                // ms for the next shot.
                if (this.shotX + map.offsetX < 0 || this.shotX + map.offsetX > 240 || this.shotY + map.offsetY < 0 || this.shotY + map.offsetY > 320) {
                    if (this.attackCount > 2) {
                        this.attackCount = 0;
                        this.attackMode = 1;
                        this.subPhase = 0;
                        this.currentAnim = 0;
                        this.actionAnim = 0;
                        this.playMode = 0;
                        this.attackStep = 1;
                    } else {
                        this.attackStep = 2;
                    }
                    this.startTime = System.currentTimeMillis();
                }
            } else if (this.attackMode == 1) {
                for (int i = 0; i < 6; ++i) {
                    this.animations[6].draw(g, this.blades[i][0] + map.offsetX, this.blades[i][1] + map.offsetY, 0, 0, 0);
                    if (1 == this.touchesPlayer(this.blades[i][0] + map.offsetX - 3, this.blades[i][1] + map.offsetY - 3, 6, 6, g)) {
                        attackType=1;

                        triggerHit(this.blades[i][0], 20);
                    }
                    this.blades[i][0] -= this.blades[i][2];
                    this.blades[i][1] -= this.sweepSpeed;
                    // sweepDistance advances once per tick, on the last blade, and only while the
                    // volley rises; 20 ticks at 4 reach 80 and start the pause.
                    if (this.subPhase == 0 && i == 5) {
                        this.sweepDistance += this.sweepSpeed;
                        if (this.sweepDistance >= 80) {
                            this.attackStep = 2;
                            this.startTime = System.currentTimeMillis();
                            this.subPhase = 1;
                        }
                    }
                    // The volley ends when any blade drops below screen y 320. After the third
                    // volley the boss moves on to the swarm; before that, step 2 launches the next
                    // volley 2000 ms later.
                    if (this.blades[i][1]  + map.offsetY> 320) {
                        this.subPhase = 0;
                        if (this.attackCount > 2) {
                            this.attackCount = 0;
                            this.attackMode = 2;
                            this.attackStep = 1;
                            this.currentAnim = 0;
                            this.actionAnim = 0;
                            this.playMode = 0;
                        } else {
                            this.attackStep = 2;
                        }
                        this.startTime = System.currentTimeMillis();
                    }
                }
            } else if (this.attackMode == 2) {
                int col;
                // Every 100 ms the next pair in index order is released if it is not already out.
                // Index 8 wraps to 0, where the pair is already out, so after nine releases the
                // index stays at 0 and no more pairs start.
                if (System.currentTimeMillis() - this.startTime > 100L) {
                    col = 0;
                    if (this.swarmA[this.swarmIndex][col] == 0) {
                        this.swarmA[this.swarmIndex][col] = 1;
                        this.swarmB[this.swarmIndex][col] = 1;
                        ++this.swarmIndex;
                        if (this.swarmIndex > 8) {
                            this.swarmIndex = 0;
                        }
                    }
                    this.startTime = System.currentTimeMillis();
                }
                // Each released pair moves by its fixed steps and hits with power 20 and
                // attackType 1.
                for (col = 0; col < 9; ++col) {
                    if (this.swarmA[col][0] == 1) {
                        this.animations[6].draw(g, this.swarmA[col][1] + map.offsetX, this.swarmA[col][2] + map.offsetY, 0, 0, 0);
                        this.animations[6].draw(g, this.swarmB[col][1] + map.offsetX, this.swarmB[col][2] + map.offsetY, 0, 0, 0);
                        this.swarmA[col][1] += this.swarmA[col][3];
                        this.swarmA[col][2] += this.swarmA[col][4];
                        this.swarmB[col][1] += this.swarmB[col][3];
                        this.swarmB[col][2] += this.swarmB[col][4];
                        if (1 == this.touchesPlayer(this.swarmA[col][1] + map.offsetX - 3, this.swarmA[col][2] + map.offsetY - 3, 6, 6, g)) {
                            attackType=1;

                            this.triggerHit(this.swarmA[col][1], 20);
                        }

                        if (1 == this.touchesPlayer(this.swarmB[col][1] + map.offsetX - 3, this.swarmB[col][2] + map.offsetY - 3, 6, 6, g)) {
                            attackType=1;

                            this.triggerHit(this.swarmB[col][1], 20);
                        }
                    }
                }
                // The swarm ends when the last pair's mirrored shot, which climbs 4 per tick, is
                // more than 50 pixels above the top of the screen.
                if (this.swarmB[8][2] + map.offsetY < -50) {
                    this.attackCount = 0;
                    this.attackMode = 3;
                    this.attackStep = 1;
                    this.currentAnim = 0;
                    this.actionAnim = 0;
                    this.playMode = 0;
                    this.startTime = System.currentTimeMillis();
                }
            } else if (this.attackMode == 3) {
                // Phase 0 rises 2 per tick on the first slam and 6 on the others until the boss is
                // within 40 of the top of the screen; the third slam then skips the outward
                // flight.
                if (this.bossPhase == 0) {
                    if (this.bossSide == 0) {
                        this.y -= 2;
                    } else {
                        this.y -= 6;
                    }
                    if (this.y  + map.offsetY< 40) {
                        if (this.bossSide == 2) {
                            this.bossPhase = 2;
                        } else {
                            this.bossPhase = 1;
                        }
                    }
                } else if (this.bossPhase == 1) {
                    if (this.bossSide == 0) {
                        // On the first slam the boss flies left until it is both at or left of the
                        // hero and within 10 of the screen's left edge. On the second it flies
                        // right until it is at or right of the hero and at screen x 200 or more.
                        if (this.x <= this.canvas.player.x && this.x + map.offsetX<= 10) {
                            this.bossPhase = 2;
                        } else {
                            this.x -= 2;
                        }
                    } else if (this.bossSide == 1) {
                        if (this.x >= this.canvas.player.x && this.x + map.offsetX>= 200) {
                            this.bossPhase = 2;
                        } else {
                            this.x += 2;
                        }
                    }
                } else if (this.bossPhase == 2) {
                    if (this.bossSide == 2) {
                        // The third slam moves to x 135 at 4 per tick and snaps to 135 when it
                        // would pass it: from x 141 it goes to 137, then 133, which snaps to 135.
                        // It then drops without the 1000 ms hover.
                        if (this.x > 135) {
                            this.x -= 4;
                            if (this.x < 135) {
                                this.x = 135;
                                this.bossPhase = 4;
                            }
                        } else {
                            this.x += 4;
                            if (this.x > 135) {
                                this.x = 135;
                                this.bossPhase = 4;
                            }
                        }
                    } else {
                        if (this.bossSide == 0) {
                            this.x += 2;
                        } else {
                            this.x -= 2;
                        }
                        // The first two slams come back toward the hero at 2 per tick, reversing
                        // their outward direction, and lock on once within 10 pixels of the hero's
                        // x, hovering for 1000 ms.
                        if (Math.abs(this.x - this.canvas.player.x) < 10) {
                            this.bossPhase = 3;
                            this.startTime = System.currentTimeMillis();
                        }
                    }
                } else if (this.bossPhase == 3) {
                    if (System.currentTimeMillis() - this.startTime > 1000L) {
                        this.bossPhase = 4;
                    }
                } else if (this.bossPhase == 4) {
                    // The boss drops 10 per tick and clamps at world y 222, then plays animation 5
                    // once in play mode 2.
                    this.y += 10;
                    if (this.y > 222) {
                        this.y = 222;
                        this.currentAnim = 5;
                        this.actionAnim = 5;
                        this.playMode = 2;
                        this.resetAnim(this.currentAnim);
                        this.bossPhase = 5;
                    }
                } else if (this.bossPhase == 5) {
                    this.canvas.toggleShake();
                    // During the impact, toggleShake and checkAttackHit run each frame until the
                    // animation ends.
                    this.checkAttackHit(g);
                    // The slam has played out once the current animation stops playing.
                    if (!this.isAnimPlaying(this.currentAnim)) {
                        this.currentAnim = 0;
                        this.actionAnim = 0;
                        this.resetAnim(this.currentAnim);
                        this.canvas.shakeOffset = 0;
                        // bossSide advances from 0 to 1 to 2. After the third slam the whole cycle
                        // restarts at mode 0 with attackCount cleared, and bossPhase returns to 0
                        // in every case.
                        if (this.bossSide == 0) {
                            this.bossSide = 1;
                        } else if (this.bossSide == 1) {
                            this.bossSide = 2;
                        } else if (this.bossSide == 2) {
                            this.attackStep = 1;
                            this.attackMode = 0;
                            this.attackCount = 0;
                            this.startTime = System.currentTimeMillis();
                            this.bossSide = 0;
                            this.attackMode = 0;
                        }
                        this.bossPhase = 0;
                    }
                }
            }
        }
    }

    /**
     * Prepares the swarm. Entry i of swarmA gets a step that turns from straight down (0, 4)
     * through (-4, 0) to straight up (0, -4), a half circle on the left, and swarmB mirrors it on
     * the right, so the nine pairs cover a full circle in release order. All 18 shots start
     * inactive at the boss's x, 90 pixels above it, and release restarts from index 0.
     */
    public void initSwarm() {
        swarmA[0][3] = 0;
        swarmA[1][3] = -2;
        swarmA[2][3] = -3;
        swarmA[3][3] = -4;
        swarmA[4][3] = -4;
        swarmA[5][3] = -4;
        swarmA[6][3] = -3;
        swarmA[7][3] = -2;
        swarmA[8][3] = 0;
        swarmA[0][4] = 4;
        swarmA[1][4] = 4;
        swarmA[2][4] = 3;
        swarmA[3][4] = 2;
        swarmA[4][4] = 0;
        swarmA[5][4] = -2;
        swarmA[6][4] = -3;
        swarmA[7][4] = -4;
        swarmA[8][4] = -4;
        // the second swarm mirrors the first horizontally
        for (int i = 0; i < 9; ++i) {
            swarmB[i][0] = 0;
            swarmA[i][0] = 0;
            swarmA[i][1] = swarmB[i][1] = this.x;
            swarmA[i][2] = swarmB[i][2] = this.y - 90;
            swarmB[i][3] = -swarmA[i][3];
            swarmB[i][4] = swarmA[i][4];
        }
        this.swarmIndex = 0;
    }
}
