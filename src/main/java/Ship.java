/*
 * Keeps the player ship in 12-bit fixed-point pixels, along with up to eight shots in parallel
 * slot arrays, timed boosts, lives, and a wingman that flies in and docks 16 px to the right.
 * update advances movement, timers, shots and the wingman from a millisecond delta.
 * checkCollisions applies body and shot hits to the enemy Vector, and paint draws everything.
 * While boost 3 is active, paint also damages enemies through drawLightning. Destroyed enemies
 * become null in the Vector so indexes stay stable in these loops.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Ship {
	private static final int fixedBits = 12;
	public boolean fireRequested;
	public boolean steerRight;
	public boolean steerLeft;
	public int posX;
	public int posY;
	public int heading;
	/**
	 * This is 1.5 in fixed point (6144) per millisecond, so a 20 ms update moves 30 px.
	 */
	public final int strafeSpeed = fixedDiv(15, 10);
	/**
	 * This is 6.0 per millisecond (24576) before any speed boost is added.
	 */
	public final int shotSpeed = fixedDiv(60, 10);
	private final int maxShots=8;
	private FrameSprite[] sprites;
	public int lives;
	private int shotCount;
	/**
	 * Shot data lives in parallel arrays indexed by slot. shotActive marks used slots, and
	 * shotCount tracks how many are set.
	 */
	private int[] shotX = new int[maxShots];
	private int[] shotY = new int[maxShots];
	private int[] shotPrevY = new int[maxShots];
	private boolean[] shotActive = new boolean[maxShots];
	private boolean[] shotDouble = new boolean[maxShots];
	private Main game;
	public boolean exploding;
	/**
	 * Both boost arrays are indexed like Pickups.labels, and getBoostLevel combines strength and
	 * remaining timer.
	 */
	public int[] boostStrengths;
	public int[] boostTimers;
	public int cooldown;
	private static int seed = (int)System.currentTimeMillis();
	/**
	 * Tilt grows by the milliseconds spent moving sideways, is clamped to -6..6, and picks the
	 * banking frame in paint.
	 */
	private int tilt;
	/**
	 * This is 0.1 in fixed point (409), taken from each timer per millisecond, so a timer of 100.0
	 * runs out after about 1000 ms.
	 */
	private final int boostDecay=fixedDiv(1,10);
	public boolean locked;
	private Alien target;
	private int frameCounter;
	
	public boolean wingmanActive;
	public boolean wingmanDocked;
	public int wingmanX;
	public int wingmanY;
	public int wingmanAngle;
	
	public void resetBoosts()
	{
		for(int i=0;i<boostStrengths.length;i++)
		{
			boostStrengths[i]=0;
			boostTimers[i]=0;
		}
	}
	
	private int fixedDiv(int x, int y)
	{
		return (x<<12)/y;
	}
	
	public Ship(Main newGame,FrameSprite[] frames)
	{
		game=newGame;
		sprites=frames;
		lives=2;
		reset();
		boostStrengths=new int[Pickups.labels.length];
		boostTimers=new int[Pickups.labels.length];
	}
	public void update(int deltaMsec)
	{
		for( int i=0; i<boostTimers.length;i++)
		{
			boostTimers[i]=Math.max(boostTimers[i]-(boostDecay*deltaMsec),0);
		}
		// cooldown is negative in normal play. While it is zero or more, the ship ignores both
		// hits and body collisions.
		cooldown-=deltaMsec;
		// An explosion is resolved on the first update outside a freeze: one life is spent, boosts
		// are cleared and 100 ms of cooldown starts. At lives -1 the game ends and exploding stays
		// true, so the ship is no longer moved or drawn.
		if( exploding && !game.freezeActive )
		{
			lives--;
			cooldown=100;
			resetBoosts();
			if( lives == -1 )
			{
				game.gameOver();
			}
			else if( lives >= 0 )
			{
				exploding=false;
			}
		}
		int oldX=posX;
		if( !exploding )
		{
			if( !locked )
			{
				if( steerLeft )
				{
					posX-=(deltaMsec*strafeSpeed);
					// While a round is active, steerLimitX caps movement in both directions, so
					// the ship snaps to it.
					if( game.roundActive && posX < game.steerLimitX )
					{
						posX=game.steerLimitX;
					}
				}
				if( steerRight )
				{
					posX+=(deltaMsec*strafeSpeed);
					if( game.roundActive && posX > game.steerLimitX )
					{
						posX=game.steerLimitX;
					}
				}
				// The right limit is 208 px, or 192 px when docked, so the wingman 16 px further
				// right stays within the same bound.
				if( posX < 0 )
					posX=0;
				if( wingmanDocked )
				{
					if( posX > ((1<<12)*192) )
						posX=((1<<12)*192);
				}
				else if( posX > ((1<<12)*208) )
					posX=((1<<12)*208);
	
				if( fireRequested )
				{
					// The request is cleared even when the limit blocks it, so a press is dropped
					// rather than queued.
					fireRequested=false;
					// The limit is two shots plus the whole part of boost 2; for example, a level
					// of 1.5 allows three shots.
					if( shotCount < 2+(getBoostLevel(2)>>12)  )
					{
						fireShot(posX,posY);
						if( wingmanDocked )
						{
							game.playSound(8);
						}
						else
						{
							game.playSound(0);
						}
					}
				}
				// Dividing by 1.1 on each update decays the spin left by a capture back toward
				// zero.
				heading = FixedMath.fixedDiv(heading, fixedDiv(11, 10));
				// Outside a capture, posY moves toward 256 px at strafe speed, undoing the lift
				// from a lock.
				int yMin = 256<<12;
				if( yMin < posY )
				{
					posY-=(deltaMsec*strafeSpeed);
				}
				if( yMin > posY )
				{
					posY+=(deltaMsec*strafeSpeed);
				}
			}
			else
			{
				// While locked, the ship flies toward a point 16 px (65536) above the target and
				// spins 10 degrees per millisecond. The sound plays only while heading is still
				// exactly zero.
				if( target.x < posX )
					posX-=(deltaMsec*strafeSpeed);
				if( target.x > posX )
					posX+=(deltaMsec*strafeSpeed);
				if( target.y-65536 < posY )
					posY-=(deltaMsec*strafeSpeed);
				if( target.y-65536 > posY )
					posY+=(deltaMsec*strafeSpeed);
				if( heading == 0 )
				{
					game.playSound(6);
				}
				heading += deltaMsec*10<<12;
				// Capture needs 1080 degrees, which is three turns; with 20 ms updates that is 200
				// degrees each, so it is reached on the sixth. A target whose health falls below
				// zero ends the lock first.
				if( target.health < 0 )
				{
					locked=false;
				}
				else if( heading >= 1080*(1<<fixedBits) )
				{
					target.setMarked();
					locked=false;
					game.showBanner("Fighter captured!");
					game.activateBonus();
				}
			}
		}
		// With no horizontal motion, tilt returns toward zero by deltaMsec; otherwise it grows in
		// the direction moved.
		if( posX==oldX && tilt!=0 )
		{
			if( tilt < 0 )
				tilt=Math.min(0,tilt+deltaMsec);
			else
				tilt=Math.max(0,tilt-deltaMsec);
		}
		if( posX > oldX )
			tilt+=deltaMsec;
		if( posX < oldX )
			tilt-=deltaMsec;
		if( tilt > 6 )
			tilt = 6;
		if( tilt < -6 )
			tilt = -6;
		if( wingmanActive )
		{
			if( wingmanDocked )
			{
				// Docked, the wingman follows a spot 16 px right of the ship and snaps to it once
				// within one step, so it does not overshoot back and forth.
				int dockX = (posX+(16*(1<<fixedBits)));
				if( wingmanX >= (dockX-(strafeSpeed*deltaMsec)) &&
						wingmanX <= (dockX+(strafeSpeed*deltaMsec)))
				{
					wingmanX = posX+(16*(1<<fixedBits));
				}
				else
				{
					if( wingmanX < dockX )
					{
						wingmanX+=(strafeSpeed*deltaMsec);
					}
					else
					{
						wingmanX-=(strafeSpeed*deltaMsec);
					}
				}
			}
			else
			{
				if( !game.freezeActive )
				{
					// Undocked, the wingman turns up to 360 degrees, descends to the ship's row,
					// where it docks with its angle reset, and closes horizontally on the docking
					// spot.
					wingmanAngle += deltaMsec*10<<12;
					if( wingmanAngle > 360*(1<<fixedBits) )
					{
						wingmanAngle = 360*(1<<fixedBits);
					}
					wingmanY += (strafeSpeed*deltaMsec);
					if( wingmanY >= posY )
					{
						wingmanY = posY;
						if( wingmanX >= (posX-(strafeSpeed*deltaMsec)) ||
								wingmanX <= (posX+(strafeSpeed*deltaMsec)) )
						{
							wingmanAngle=0;
							wingmanDocked=true;
						}
					}
					int dockX = (posX+(16*(1<<fixedBits)));
					if( wingmanX < (dockX-(strafeSpeed*deltaMsec)) || wingmanX > (dockX+(strafeSpeed*deltaMsec)) )
					{
						if( wingmanX < (dockX) )
						{
							wingmanX+=(strafeSpeed*deltaMsec);
						}
						else
						{
							wingmanX-=(strafeSpeed*deltaMsec);
						}
					}
				}
				else
				{
					// During a freeze the wingman only spins, by 10 degrees per update, wrapped at
					// 360.
					wingmanAngle = (wingmanAngle+(10*(1<<fixedBits)))%(360*(1<<fixedBits));
				}
			}
		}
		int i;
		for( i=0;i<maxShots;i++)
		{
			if( shotActive[i]  )
			{
				// The check runs before the move, so a shot is dropped one update after it passes
				// the top.
				if( shotY[i] < 0 )
				{
					shotActive[i]=false;
					shotCount--;
				}
				// The previous y feeds the swept hit test in checkCollisions, so a fast shot
				// cannot jump over an enemy.
				shotPrevY[i] = shotY[i];
				shotY[i] -= deltaMsec*(shotSpeed + getBoostLevel(1));
			}
		}
		frameCounter=frameCounter+deltaMsec;
	}
	public void reset()
	{
		heading = 0;
		// 6.5*65536 is 104 px in 12-bit fixed point.
		posX = (int)(6.5*65536);
		posY = 256*(1<<fixedBits);
	}
	public void lockTarget(Alien alien)
	{
		locked=true;
		target = alien;
	}
	private void fireShot(int posX,int posY)
	{
		if( shotCount >= maxShots )
			return;
		// This takes the first free slot, and the shotCount test above ensures one exists. A shot
		// fired while docked gets a second column 16 px to the right.
		int slot=0;
		while( shotActive[slot] )
			slot++;
		shotX[slot]=posX;
		shotY[slot]=posY;
		shotPrevY[slot]=posY;
		shotActive[slot]=true;
		shotDouble[slot]=wingmanDocked;
		shotCount++;
	}
	private void damageEnemy(Vector aliens,ParticleSystem particles,int i)
	{
		Alien alien = (Alien)aliens.elementAt(i);
		// A docked wingman (wingmanDocked) doubles the damage of each hit.
		alien.health--;
		// An enemy left at health 0 or more survives. At 1 or more it starts shooting, type 2 also
		// sparks, and type 3 is pushed upward.
		if( wingmanDocked )
			alien.health--;
		if( alien.health >= 0 )
		{
			if( alien.health >= 1 )
			{
				alien.shooting=true;
			}
			if( alien.type == 2 )
			{
				particles.explode(alien.x+(8*(1<<fixedBits)),alien.y+(8*(1<<fixedBits)),0);
				game.playSound(7);
			}
			else if( alien.type == 3 )
			{
				alien.velY-=2*(1<<fixedBits);
				alien.shooting=true;
			}
			return;
		}
		// From here on the enemy is destroyed: a beam in state 3 is stopped and a pickup is
		// spawned at its spot.
		game.playSound(2);
		game.stopSound(5);
		if( alien.state == 3 )
			alien.stopBeam();
		game.pickups.spawn(alien.x, alien.y, alien.getPickupKind());
		// A marked, seated enemy is revived at health 0, moved 16 px up and flagged dying, so the
		// scoring and removal below are skipped. Any other marked enemy releases a wingman at its
		// spot and starts a freeze.
		if( alien.marked )
		{
			if( alien.seated )
			{
				alien.health=0;
				alien.marked=false;
				alien.dying=true;
				alien.y = alien.y-65536;
			}
			else
			{				
				game.bonusActive=false;
				game.freezeActive=true;
				wingmanActive=true;
				wingmanX=alien.x;
				wingmanY=alien.y-65536;
			}
		}
		if( alien.health < 0 )
		{
			// Score doubles when state is not 1 and is then multiplied by one plus escorts. For
			// example, 50 points, state 2 and two escorts give 100 + 200 = 300, which also sets
			// the over-200 flag.
			int score = alien.points;
			if( alien.state != 1 )
			{
				score *= 2;
			}
			score = score + score * alien.escorts;
			game.addScore(score,(alien.x>>fixedBits)+8, (alien.y>>fixedBits)+8, score > 200);
			// The slot is nulled rather than removed so the callers' loop indexes stay valid.
			aliens.setElementAt(null, i);
		}
		particles.explode(alien.x+(8*(1<<fixedBits)),alien.y+(8*(1<<fixedBits)),1);
	}
	public void hitShip(int off,ParticleSystem particles)
	{
		// off is 0 for the ship and 1 for the wingman, which sits 16 px (1<<16) to the right.
		if( off < 0 )
			return;
		if( cooldown >= 0 )
			return;
		particles.explode(posX+(off*(1<<16))+(8*(1<<fixedBits)),posY+(8*(1<<fixedBits)),2);
		game.playSound(3);
		// A docked wingman absorbs the hit and is lost. If the ship itself was struck, it moves
		// into the wingman's place.
		if( wingmanDocked )
		{
			wingmanActive=false;
			wingmanDocked=false;
			if( off == 0 )
			{
				posX+=(1<<16);
			}
			game.freezePlayer(false);
		}
		else
		{
			game.freezePlayer(true);
		}
	}
	public void checkCollisions(Vector aliens,ParticleSystem particles)
	{
		// A body collision needs an enemy whose delay has run out and a vertical gap under 14 px.
		// Each overlap damages the enemy and hits the ship or the wingman.
		if( !locked && !exploding && cooldown < 0 )
		{
			for( int i=0; i < aliens.size();i++)
			{
				Alien alien = (Alien)aliens.elementAt(i);
				if( alien == null )
					continue;
				int t = alien.y-posY;
				if( t < 0 )
					t = -t;
				if( alien.delay < 0 && t < 14*(1<<fixedBits) )
				{
					if( inRange(alien,0) )
					{
						damageEnemy(aliens,particles,i);
						hitShip(0,particles);
					}
					if( wingmanDocked )
					{
						if( inRange(alien,(1<<16)) )
						{
							damageEnemy(aliens,particles,i);
							hitShip(1,particles);
						}
					}
				}
			}
		}
		int shotW=16-4;
		int shotH=16-4;
		
		for(int shot=0;shot<maxShots;shot++)
		{
			if( !shotActive[shot] )
				continue;
			int ix=shotX[shot];
			int iy=shotY[shot];
			// The shot is a vertical segment from its tip, covering the distance moved since the
			// last update plus 16 px. It is tested against a 12 by 12 box inset 2 px into each
			// enemy.
			int dist = (Math.abs(iy-shotPrevY[shot])>>fixedBits)+(shotH+4);
			int x0 = (ix>>fixedBits)+(16/2);
			int y0 = (iy>>fixedBits);
			Alien hit=null,hit2=null;
			int hitIndex=-1,hitIndex2=-1;
			for( int aIndex=0;aIndex < aliens.size();aIndex++)
			{
				Alien alien = (Alien)aliens.elementAt(aIndex);
				if( alien == null || alien.delay >= 0 )
					continue;
				int x1 = (alien.x>>fixedBits)+(16/8);
				int y1 = (alien.y>>fixedBits)+(16/8);
				if( pointInRect(x0,y0,dist,x1,y1,shotW,shotH) )
				{
					// Among the enemies hit, the one with the largest y is taken, which is the
					// lowest on screen.
					if( hit == null || alien.y > hit.y )
					{
						hit = alien;
						hitIndex=aIndex;
					}
				}
				if( shotDouble[shot] )
				{
					if( pointInRect(x0+16,y0,dist,x1,y1,shotW,shotH) )
					{
						if( hit2 == null || alien.y > hit2.y )
						{
							hit2 = alien;
							hitIndex2=aIndex;
						}
					}
				}
			}
			if( (hit2 == null && hit == null) )
				continue;
			// A hit uses up the shot, and an enemy found by both columns is damaged only once.
			shotActive[shot]=false;
			shotCount--;
			if( hit != null )
				damageEnemy(aliens,particles,hitIndex);
			if( hit2 != null && hit != hit2 )
			{
				damageEnemy(aliens,particles,hitIndex2);
			}
		}
	}
	
	public String toString()
	{
		return new StringBuffer("Ship (").append(posX>>fixedBits).append(",").append(posY>>fixedBits).append(")").toString();
	}
	
	private boolean inRange(Alien alien,int offset)
	{
		// Tests two 12 by 12 boxes for overlap. The 2 px insets cancel out, and offset shifts the
		// ship's box across to the wingman.
		final int w=(12*(1<<fixedBits));
		final int h=(12*(1<<fixedBits));
		if(((alien.x+(2*(1<<fixedBits)))+w) > ((posX+offset)+(2*(1<<fixedBits))) &&
			((alien.y+(2*(1<<fixedBits)))+h) > ((posY)+(2*(1<<fixedBits))) &&
			(alien.x+(2*(1<<fixedBits))) < ((posX+offset)+(2*(1<<fixedBits))+w) &&
			(alien.y+(2*(1<<fixedBits))) < ((posY)+(2*(1<<fixedBits))+h) )
			return true;
		return false;
	}

	public static boolean lineHitsRect(int x1,int y1,int x2,int y2,int rx,int ry,int rw,int rh)
	{
		// A segment hits if it crosses any edge, or if it lies wholly inside, which the edge tests
		// miss.
		if( segmentsIntersect(x1, y1, x2, y2, rx, ry, rx+rw, ry) ||
				segmentsIntersect(x1, y1, x2, y2, rx, ry, rx, ry+rh)	||
				segmentsIntersect(x1, y1, x2, y2, rx, ry+rh, rx+rw, ry+rh)	||
				segmentsIntersect(x1, y1, x2, y2, rx+rw, ry, rx+rw, ry+rh))
		{
			return true;
		}
		// both endpoints inside the rectangle
		if( x1 >= rx && y1 >= ry && x1 < (rx+rw) && y1 < (ry+rh) &&
				x2 >= rx && y2 >= ry && x2 < (rx+rw) && y2 < (ry+rh) )
			return true;
		return false;
	}

	public static boolean segmentsIntersect(int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4)
	{
		// A d of zero means parallel or collinear and counts as no hit. uA/d is 0 with a matching
		// sign only when the ratio lies in [0, 1), and the same holds for uB.
		int d = ((y4-y3)*(x2-x1)) - ((x4-x3)*(y2-y1));
		if( d == 0 )
			return false;
		int uA = ((x4-x3)*(y1-y3)) - ((y4-y3) *(x1-x3));
		int uB = ((x2-x1)*(y1-y3)) - ((y2-y1)*(x1-x3));
		int sA = (d>=0?1:-1);
		int sB = (uA>=0?1:-1);
		int sC = (uB>=0?1:-1);
		if( uA/d == 0 && sB == sA && uB/d == 0 && sC == sA )
			return true;
		return false;
	}
	
	public static boolean pointInRect(int x0,int y0,int h0,int x1,int y1,int w,int h)
	{
		if( h0 < 0 )
		{
			// compensate when endpoint above starting point
			y0 = (y0+h0);
			h0 = -h0;
		}
		// The x test is half-open on the right, while the vertical ranges overlap inclusively.
		if( (x0 >= x1 && x0 < x1+w) &&
			(((y0+h0) >= y1) && (y0 <= (y1+h))))
			return true;
		return false;
	}

	public int getBoostLevel(int index)
	{
		// Strength times timer in fixed point, divided by 100: a timer of 100.0 gives full
		// strength, and zero gives zero.
		return FixedMath.fixedMul(boostStrengths[index],boostTimers[index])/100;
	}
	
	public void drawLightning(Graphics g,int scale,int angle,int x,int y,int distance)
	{
		final int maxDeflection=2;
		angle += (((RandomTrig.nextRandomFixed(100)/100)-(1<<(fixedBits-1)))*maxDeflection);
		// Each segment is 100/115 of the previous one. Recursion stops once a tail is 10 px or
		// less, and every level adds a half-length fork.
		int tailLength=distance*100/115;
		// Shifting both the length and the product by 6 splits the 12-bit rescale across the
		// multiply.
		int x2 = x+((tailLength>>6)*RandomTrig.cos(angle)>>6);
		int y2 = y+((tailLength>>6)*RandomTrig.sin(angle)>>6);
		final int fadeOut=25;
		// Longer segments are likelier to act. Every enemy within 8 px of the segment's start is
		// damaged, and a draw under 8 adds a spark.
		if( distance > RandomTrig.nextRandomFixed(fadeOut) )
		{
			Vector aliens = game.enemies;
			ParticleSystem particles = game.particles;
			int sparkDensity = 8;
			int rnd = RandomTrig.nextRandomBelow(100);
			if( rnd < sparkDensity )
				particles.addSpark(x,y,(x2-x)/10,(y2-y)/10,0xFF,1,true);
			for( int i=0; i < aliens.size();i++)
			{
				Alien alien = (Alien)aliens.elementAt(i);
				if( alien == null )
					continue;
				int t = Math.abs(alien.x-x);
				int u = Math.abs(alien.y-y);
				if( t < 8*(1<<fixedBits) && u < 8*(1<<fixedBits) && (FixedMath.sqrt(FixedMath.fixedMul(t,t)+FixedMath.fixedMul(u,u)) < 8*(1<<fixedBits)) )
				{
					damageEnemy(aliens,particles,i);
				}
			}
		}
		// Colour brightens with length: a 50 px tail gives green 255 and red 127 on a fixed blue
		// of 255.
		int c = (tailLength*255/50)>>fixedBits;
		g.setColor(((c/2)<<16)|(c<<8)|(0xFF));
		g.drawLine(((x>>fixedBits)*scale)>>fixedBits,((y>>fixedBits)*scale)>>fixedBits,((x2>>fixedBits)*scale)>>fixedBits,((y2>>fixedBits)*scale)>>fixedBits);
		if( tailLength > 10*(1<<fixedBits) )
		{
			drawLightning(g,scale,angle,x2,y2,tailLength);
			drawLightning(g,scale,angle+((RandomTrig.nextRandomFixed(100)/100)-(1<<(fixedBits-1)))*maxDeflection,x2,y2,tailLength/2);
		}
	}
	
	public void paint(Graphics g, int scaleFactor,Font labelFont)
	{
		int x = (posX>>fixedBits);
		int y = (posY>>fixedBits);
		int opx = (wingmanX>>fixedBits);
		int opy = (wingmanY>>fixedBits);
		int opa = wingmanAngle>>fixedBits;
		if( !exploding ) {
			// During cooldown the ship blinks, drawn only while the bit of value 4 in frameCounter
			// is clear.
			if( cooldown < 0 || (frameCounter & 4) == 0 )
			{
				if( !locked )
				{
					// Tilt -6..6 maps to frames 6 down to 0 (3 - tilt/2), and a locked ship uses
					// frame 14 instead.
					sprites[1].drawRotated(g,scaleFactor,3-(tilt/2),x,y,(heading>>fixedBits),0);
					if( wingmanActive )
					{
						sprites[1].drawRotated(g,scaleFactor,3-(tilt/2),opx,opy,opa,0);
					}
				}
				else
				{
					sprites[0].drawRotated(g,scaleFactor,14,x,y,(heading>>fixedBits),0);
					if( wingmanActive )
					{
						sprites[0].drawRotated(g,scaleFactor,14,opx,opy,opa,0);
					}
				}
			}
			int lightningSize=getBoostLevel(3);
			if( lightningSize > 0 )
			{
				int lowOff=0;
				if( wingmanDocked )
					lowOff = 8*(1<<fixedBits);
				drawLightning(g,scaleFactor,-6434,posX+(8*(1<<fixedBits))+lowOff,posY+(8*(1<<fixedBits)),lightningSize);
			}
		}
		for( int i=0;i<maxShots;i++)
		{
			if( shotActive[i] ) {
				// Shots alternate between frames 8 and 9 by frameCounter parity.
				sprites[1].drawFrame(g, scaleFactor, 8+(frameCounter%2), shotX[i]>>12, shotY[i]>>12, 4, 1);
				if( shotDouble[i] )
				{
					sprites[1].drawFrame(g, scaleFactor, 8+(frameCounter%2), (shotX[i]>>12)+16, shotY[i]>>12, 4, 1);
				}
			}
		}
		int w=labelFont.charWidth('M');
		int h=labelFont.getHeight();
		int topX=(224-w);
		int topY=(288-h);
		// Active boosts are listed right to left from the bottom-right corner, one 'M' width
		// apart. Their grey follows the timer: since ~c inverts 255 minus the level, 100.0 draws
		// white and 50.0 draws 127 per channel.
		for( int i=0;i<boostTimers.length;i++,topX-=w)
		{
			int timer = boostTimers[i];
			if( timer <= 0 )
				continue;
			char key=Pickups.labels[i];
			int mainFrm=255-(255*timer/100>>fixedBits);
			int c=(mainFrm<<16)|(mainFrm<<8)|(mainFrm);
			g.setFont(labelFont);
			g.setColor(~c);
			g.drawChar(key,(topX*scaleFactor)>>fixedBits,(topY*scaleFactor)>>fixedBits,Graphics.TOP|Graphics.LEFT);
		}
	}
}
