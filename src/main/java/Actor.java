/*
 * Models one enemy: its map position, its animations, and a numeric state that picks its
 * behaviour. setActive(true) calls applyStateConfig to choose the action animation, play mode,
 * duration and attack type, then restarts that animation. render draws either the idle animation,
 * with contact damage in some states, or updateAndDraw, which runs the state's attack: a dash, a
 * patrol, a projectile or falling pieces. Hits flow through checkAttackHit or touchesPlayer into
 * triggerHit, which writes GameCanvas static fields. startDying followed by drawDying plays the
 * death animation until it stops and then marks the actor dead.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	public int x = 0;
	public int y = 0;
	public byte animCount;
	public int currentAnim;
	public int playMode = 0;
	public int fixedFrame = 0;
	public int state = 0;

	public Animation[] animations;
	public int deathAnim = 2;
	public int actionAnim = 0;
	public int hp = 0;
	public int direction = 0;
	/**
	 * Distance walked since the last turn; walkStep and flipDirection reset it to 0.
	 */
	private int patrolDistance = 0;
	public int speed = 0;
	public int range = 0;
	public int patrolRange = 0;
	public int health = 0;
	public int hitPower = 0;
	protected TileMap map;
	public int actionPlayMode = 0;
	public boolean frozen = false;
	public boolean hitHero = false;
	public long frozenSince = 0;
	public boolean hitThisAttack = false;
	public boolean active = false;
	public boolean dying = false;
	public boolean dead = false;
	public int attackType = 0;
	public int cycleCount = 0;
	public boolean alerted = false;
	/**
	 * Ten piece slots of eight ints each: [0] 0 free or 1 in flight, [1] x, [2] y, [3] side (0
	 * drifts left), [4] sideways step, [5] phase (0 rising, 1 falling, 2 landed).
	 */
	private int[][] pieces = new int[10][8];
	public long startTime = 0;
	public long stateDuration = 0;
	public long stateTime = 0;
	public int moveCounter = 0;
	public int projectilePhase = 0;
	public int projectileX = 0;
	public int projectileY = 0;
	public int projectileDirection = 0;
	public int[] dropTable;
	public int dropTableLength = 0;

	public Actor(TileMap map) {
		this.map = map;
	}

	public boolean isCurrentAnimPlaying(){
		return animations[currentAnim].isPlaying();
	}
	/**
	 * States not listed here leave every field as it was. Callers run this before resetting the
	 * action or death animation, so that the reset hits the animation this state picks.
	 */
	protected void applyStateConfig() {
		switch (state) {
		case 2:
			actionAnim = 1;
			stateDuration = 100;
			actionPlayMode = 2;

			break;
		case 5:
			// The increment comes before the parity test, so the first call (cycleCount 0 to 1)
			// picks animation 2, the next picks 1, and so on alternately.
			cycleCount++;
			if ((cycleCount % 2 == 0))
				actionAnim = 1;
			else
				actionAnim = 2;
			attackType = 0;
			actionPlayMode = 2;
			stateDuration = 1000;
			deathAnim = 3;
			break;
		case 6:
			actionAnim = 1;
			actionPlayMode = 0;
			deathAnim = 2;
			attackType = 1;
			stateDuration = 700;
			break;
		case 7:
			deathAnim = 3;
			actionPlayMode = 0;
			stateDuration = 700;
			actionAnim = 1;

			attackType = 0;

			break;
		case 8:
			actionPlayMode = 2;
			actionAnim = 1;
			stateDuration = 700;
			deathAnim = 2;
			attackType = 0;

			break;
		case 9:
			deathAnim = 1;
			attackType = 0;

			break;
		case 10:
			deathAnim = 1;
			break;
		case 11:
			deathAnim = 1;
			break;
		case 12:
			deathAnim = 1;
			break;
		case 17:
			actionAnim = 1;
			actionPlayMode = 0;
			deathAnim = 2;
			attackType = 1;
			stateDuration = 700;
			break;
		case 18:
			deathAnim = 2;
			// State 18 moves the actor onto GameCanvas.flashX/flashY each time it is configured.
			x = GameCanvas.flashX;
			y = GameCanvas.flashY;
			attackType = 1;


			break;
		case 19:
			deathAnim = 2;
			attackType = 1;
			break;
		case 20:
			actionPlayMode = 2;
			actionAnim = 1;
			stateDuration = 200;
			deathAnim = 2;
			attackType = 0;
			break;
		case 22:
			deathAnim = 1;
			break;
		case 23:
			actionPlayMode = 0;
			actionAnim = 1;
			deathAnim = 2;
			attackType = 1;
			break;
		case 24:
			actionAnim = 1;
			actionPlayMode = 2;
			deathAnim = 2;
			attackType = 0;
			stateDuration = 700;
			break;
		case 25:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			actionAnim = 1;
			actionPlayMode = 2;
			stateDuration = 1000;
			deathAnim = 2;
			attackType = 0;
			if (33 == state)
				attackType = 1;
			break;
		case 26:
		case 27:
			actionPlayMode = 2;
			actionAnim = 1;
			stateDuration = 700;
			deathAnim = 2;
			attackType = 0;
			if (27 == state)
				attackType = 1;
			break;
		case 28:
			deathAnim = 1;

			attackType = 1;

			break;

		}
	}

	/**
	 * Takes a box in screen coordinates, so the hero's map-space body box is shifted by the level
	 * offset before the overlap test. Returns 1 on overlap and 0 otherwise, including when the
	 * hero frame has no body box.
	 */
	public int touchesPlayer(int _x, int _y, int _width, int _height, Graphics g) {

		// No collision counts in hero state 19 or while the hero is invulnerable.
		if (!(GameCanvas.heroState == 19 || GameCanvas.invulnerable)) {
			int[] heroBox = GameCanvas.player.getBodyBox(0);
			if (null == heroBox)
				return 0;
			if (GameCanvas.checkOverlap(
					_x,
					_y,
					_width,
					_height,
					heroBox[0] + GameCanvas.level.offsetX,
					heroBox[1] + GameCanvas.level.offsetY, heroBox[2],
					heroBox[3])) {
				return 1;
			}
		}
		return 0;
	}

	public void drawDying(Graphics g) {
		// Mode 2 holds the last frame, so isAnimPlaying turns false once the death animation has
		// finished.
		animations[deathAnim].draw(g, x + map.offsetX, y + map.offsetY, 2, 0,
				direction);
		// The else branch runs once the animation has stopped.
		if(isAnimPlaying(deathAnim)){
		}else
		{
		  dying = false;
		  // Actors in states 10, 11 and 12 leave the dying phase without being marked dead.
		  if (state != 11 && state != 12 && state != 10)
			  dead = true;
		}
	}

	public void updateAndDraw(Graphics g) {

		// The action animation is drawn and its attack box tested on every frame before any
		// state-specific step.
		animations[actionAnim].draw(g, x + map.offsetX, y + map.offsetY, actionPlayMode,
				0, direction);
		checkAttackHit(g);
		if (state == 8)
			GameCanvas.toggleShake();
		if (state == 7) {
			if (actionAnim == 1) {
				// The first second shows animation 1. The dash then loops animation 2 and moves
				// speed+1 px per frame. moveCounter grows by speed+2, so with speed 2 the attack
				// ends after 10 frames (4 × 10 = 40).
				if (System.currentTimeMillis() - stateTime > 1000) {
					actionAnim = 2;
					actionPlayMode = 0;
					resetAnim(actionAnim);
				}
			}
			if (actionAnim == 2) {
				x += direction == 0 ? -(speed + 1) : speed + 1;
				moveCounter += speed + 2;
				if (moveCounter >= 40) {
					endAttack();
				}
			}
		} else if (state == 17 || state == 24) {
			// After one second, alerted and actionAnim are cleared on every frame while the
			// projectile keeps flying.
			if (System.currentTimeMillis() - stateTime > 1000) {
				// projectilePhase 0 to 1 happens once; the projectile's start spot and direction are
				// captured then, 20 px ahead and up.
				if (projectilePhase == 0) {
					projectilePhase = 1;
					projectileDirection = direction;
					if (direction == 0)
						projectileX = x - 20;
					else
						projectileX = x + 20;
					projectileY = y - 20;
				}
				alerted = false;
				actionAnim = 0;
			}
			if (projectilePhase == 1) {
				animations[3].draw(g, projectileX + map.offsetX, projectileY + map.offsetY,
						0, 1, projectileDirection);
				if (projectileDirection == 0)
					projectileX -= 4;
				else
					projectileX += 4;

				// The projectile's hit box is 2 px wide and 30 px tall, centred on its screen
				// position.
				if (1 == touchesPlayer(projectileX + map.offsetX - 1, projectileY + map.offsetY - 15, 2, 30, g)) {
					// State 17 projectiles knock back with attack type 2, and state 24 with type
					// 1.
					attackType = state == 17 ? 2 : 1;
					triggerHit(projectileX, 10);
				}
				// The attack ends once the projectile's screen x leaves the range -10 to 186.
				if (projectileX + map.offsetX > 186 || projectileX + map.offsetX < -10) {
					projectilePhase = 0;
					active = false;
				}
			}
		} else if (state == 23) {
			for (int i = 0; i < this.pieces.length; i++) {
				// A free slot is refilled on the same frame, starting 50 px above the actor with a
				// random side and sideways step.
				if (this.pieces[i][0] == 0) {
					this.pieces[i][1] = x;
					this.pieces[i][2] = y - 50;
					this.pieces[i][3] = GameCanvas.randomRange(0, 1);
					this.pieces[i][4] = GameCanvas.randomRange(0, 4);
					this.pieces[i][5] = 0;
					this.pieces[i][0] = 1;
				}
				if(this.pieces[i][0] == 1){
					animations[3].draw(g, pieces[i][1] + map.offsetX,
							pieces[i][2] + map.offsetY, 0, 0, direction);
					if (1 == touchesPlayer(pieces[i][1] + map.offsetX - 5,
							pieces[i][2] + map.offsetY - 5, 10, 10, g)) {
						attackType = 1;
						triggerHit(pieces[i][1], 10);

					}
					if (this.pieces[i][5] == 0) {
						this.pieces[i][2] -= 4;
						// Pieces rise 4 px per frame. From y-50 it takes 13 frames to reach y-102,
						// which is more than 100 above y, and the piece then falls.
						if (y - this.pieces[i][2] > 100) {
							this.pieces[i][5] = 1;
						}
					} else if (this.pieces[i][5] == 1) {
						this.pieces[i][2] += 4;
						// Landing below screen y 208 frees the slot and deactivates the whole
						// actor, even while other pieces are still in flight.
						if (this.pieces[i][2] + map.offsetY> 208) {
							this.pieces[i][5] = 2;
							this.pieces[i][0] = 0;
							alerted = false;
							this.active = false;
						}
					}
					// Landed pieces stop drifting sideways.
					if(this.pieces[i][5] != 2)
					if (this.pieces[i][3] == 0)
						this.pieces[i][1] -= this.pieces[i][4];
					else
						this.pieces[i][1] += this.pieces[i][4];
				}
			}
		}else if(state == 6){
			// The one-second limit ends the attack, but the movement below still runs on this
			// frame.
			if (System.currentTimeMillis() - stateTime > 1000) {
				endAttack();
			}
			x += direction == 0 ? -speed : speed;
			moveCounter += speed + 2;
			// The actor turns each time moveCounter reaches 40, so it paces back and forth until
			// the time runs out.
			if (moveCounter >= 40) {
				moveCounter = 0;
				direction = direction == 0 ? 1: 0 ;
			}
		}else if (!isAnimPlaying(actionAnim)) {
			endAttack();
			if (this.state == 8) {
				
				// The shake is toggled on every frame of state 8 above; zeroing it here leaves the
				// screen still.
				GameCanvas.shakeOffset = 0;
			}
			// After a hit the actor turns around, except in state 5.
			if (hitHero && state!= 5)
				this.flipDirection();
		}
	}

	public void endAttack() {
		active = false;
		this.playAnim(0);
		alerted = false;

	}

	/**
	 * Uses the action animation's attack box, which is frame-relative. Facing 1 mirrors it around
	 * x: with x=100, box x 10 and width 20 it becomes 100-30 = 70. Both boxes are in map
	 * coordinates. State 15 hits with attack type 2.
	 */
	public void checkAttackHit(Graphics g) {
		if (!(GameCanvas.heroState == 19 || GameCanvas.invulnerable)) {
			int[] heroBox = GameCanvas.player.getBodyBox(0);
			if (null == heroBox)
				return;
			int[] attackBox = animations[this.actionAnim].getAttackBox();
			if (null == attackBox)
				return;

			if (direction == 0)
				attackBox[0] += x;
			else
				attackBox[0] = x - (attackBox[0] + attackBox[2]);

			attackBox[1] += y;

			if (GameCanvas.checkOverlap(attackBox[0], attackBox[1], attackBox[2],
					attackBox[3], heroBox[0], heroBox[1], heroBox[2], heroBox[3])) {
				if (this.state == 15)
					attackType = 2;
				triggerHit(x, hitPower);
			}
		}
	}

	public void triggerHit(int sourceX, int power) {
		// A hit is reported only outside hero states 4, 10, 11, 12, 19 and invulnerability, but
		// hitHero is set regardless.
		if (!(GameCanvas.heroState == 4
				|| GameCanvas.heroState == 12
				|| GameCanvas.heroState == 10
				|| GameCanvas.heroState == 11
				|| GameCanvas.heroState == 19 || GameCanvas.invulnerable)) {
			// Knockback direction is 0 when the source is to the right of the player, and 1
			// otherwise. drainTicks takes the attack power.
			GameCanvas.knockBack(attackType, sourceX > GameCanvas.player.x ? 0 : 1);
			GameCanvas.draining = true;
			GameCanvas.drainTicks = power;
		}
		this.hitHero = true;
	}

	public void walkStep() {
		// A zero range or zero speed leaves the actor standing.
		if (patrolRange == 0 || speed == 0)
			return;
		if (direction == 1) {
			// patrolDistance can overshoot patrolRange by up to speed-1 before the turn.
			if (patrolDistance < patrolRange) {
				patrolDistance += speed;
				x += speed;
			} else {
				patrolDistance = 0;
				direction = 0;
			}
		} else {
			if (patrolDistance < patrolRange) {
				patrolDistance += speed;
				x -= speed;
			} else {
				patrolDistance = 0;
				direction = 1;
			}
		}
	}

	public void flipDirection() {
		direction = direction == 0 ? 1 : 0;
		patrolDistance = 0;

	}

	/**
	 * Moves only when already facing the target and never turns, so an actor facing away stays
	 * put.
	 */
	public void stepToward(int targetX) {
		if (targetX <= x && direction == 0) {
			x -= speed;
		} else if (targetX > x && direction == 1) {
			x += speed;
		}
	}

	public void render(Graphics g) {
		if (!active) {
			drawCurrentAnim(g);
			// Idle actors in these states deal contact damage at power 10, tested with the action
			// animation's attack box.
			if (state == 5 || state == 13 || state == 9 || state == 19
					|| state == 15 || state == 18 || state == 22) {
				hitPower = 10;
				if (state == 33)
					actionAnim = 1;
				else if (state == 5 && currentAnim == 0)

					actionAnim = 0;
				checkAttackHit(g);
			}
		} else {

			updateAndDraw(g);
		}
	}

	public void drawCurrentAnim(Graphics g) {
		animations[currentAnim].draw(g, x + map.offsetX, y + map.offsetY,
				playMode, fixedFrame, direction);
	}

	public boolean isAnimPlaying(int index) {
		return animations[index].isPlaying();
	}

	public void resetAnim(int index) {
		animations[index].reset();
	}

	/**
	 * Draws one animation at map coordinates with an explicit play mode and frame, facing the
	 * actor's direction.
	 */
	public void drawAnimPart(Graphics g, int anim, int _x, int _y,
			int playMode, int index) {
		animations[anim].draw(g, _x + map.offsetX, _y + map.offsetY,
				playMode, index, direction);
	}

	/**
	 * Switching animation always restarts it at frame 0. In states 18 and 19, animation 1 also
	 * becomes the action animation.
	 */
	public void playAnim(int index) {
		this.currentAnim = index;
		if(state == 18 && index == 1){
			
			actionAnim = 1;
		}else if(state == 19 && index == 1){
			
			actionAnim = 1;
		}
		resetAnim(index);

	}

	public int[] getBodyBox(int unmirrored) {
		// Returns the caller a fresh array, so shifting it in place is harmless; unmirrored == 1 skips
		// mirroring.
		int[] bounds = animations[currentAnim].getBodyBox();
		if (null == bounds)
			return null;
		// Facing 1 mirrors the box around x, as in checkAttackHit, unless unmirrored is 1.
		if (unmirrored == 1)
			bounds[0] += x;
		else if (direction == 0)
			bounds[0] += x;
		else
			bounds[0] = x - (bounds[0] + bounds[2]);

		bounds[1] += y;
		return bounds;
	}

	/**
	 * Same mirroring as getBodyBox, but based on currentAnim rather than actionAnim.
	 */
	public int[] getAttackBox() {
		int[] box = animations[currentAnim].getAttackBox();

		if (null == box)
			return null;
		if (direction == 0)
			box[0] += x;
		else
			box[0] = x - (box[0] + box[2]);

		box[1] += y;
		return box;
	}
	public void startDying(boolean dying){
		this.dying = dying;
		if(dying){
			// The state config runs first so that deathAnim names the right animation before it is
			// restarted.
			applyStateConfig();
			resetAnim(deathAnim);
		}
	}
	public void setActive(boolean a){
		this.active = a;
		if(a){
			applyStateConfig();
			resetAnim(actionAnim);
			// hitHero is cleared for each new attack, so the direction flip after an attack
			// reflects this attack only.
			hitHero = false;
			// These timed states measure their one-second phases and their 40-unit movement from
			// this moment.
			if(state == 7 || state == 6 || state == 17 || state == 24){
				this.stateTime = System.currentTimeMillis();
				this.moveCounter = 0;
			}
		}
	}
}
