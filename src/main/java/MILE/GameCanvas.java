/*
 * Runs the game loop on a MIDP full-screen canvas and gives the game logic static helpers for
 * drawing, input, resources, saving and text. run() calls GameLogic.updateState once per logical
 * step. It then repaints at most once every 1000 / frameRate ms until a paint reaches finishFrame
 * and sets frameDone. Each paint hands its Graphics to GameLogic.draw through the static graphics
 * field. Key and pointer events fold into rawActions and keyBits, which updateKeyStates copies
 * once per tick into held and newly pressed sets. The drawing helpers share one viewport (clip
 * edges plus an offset set by setViewport), and text drawing reads the shared text buffer, which
 * callers fill before calling drawText.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Single shared canvas; static helpers such as repaintNow and openResource reach the platform
	 * through it.
	 */
	static GameCanvas instance = new GameCanvas();
	
	/**
	 * Set once by start(); because it is never reset, later start() calls return early.
	 */
	private volatile Thread thread = null;
	    
	/**
	 * Ends the outer loop of run(), after which the MIDlet quits; the current step's repaint loop
	 * still runs until finishFrame.
	 */
	static boolean      stopped            = false;		
	/**
	 * Cleared by run() before each step and set by finishFrame; run() keeps repainting the same
	 * step until it is set.
	 */
	static boolean      frameDone            = false;    

	/**
	 * Repaint rate cap: run() repaints only when more than 1000 / frameRate ms have passed, which
	 * is 62 ms at 16 by integer division.
	 */
	static int frameRate = 16; 
    /**
     * Scratch buffer shared by the text helpers: drawText and countWidth read it, while
     * drawSoftKey, drawTextBox and loadFontFile overwrite it.
     */
    static StringBuffer text = new StringBuffer(32);
	static int frameCount  = 0;
	/**
	 * Held keys as set by keyPressed and cleared by keyReleased: digit bits 0x1 to 0x200, letter
	 * bits from 'a' at bit 0, and a few punctuation bits.
	 */
	static int keyBits = 0;
	
	/**
	 * Per-tick copies of keyBits made by updateKeyStates: keys is what is held now, prevKeys what
	 * was held one tick ago, and newKeys what was pressed this tick only.
	 */
	static int prevKeys;       
	static int keys;
	static int newKeys;
    /**
     * Fixed start value of nextRandom, so the sequence is the same on each run unless the seed is
     * changed.
     */
    static int randomSeed = 564356;
    /**
     * Graphics of the current paint call, stored by paint() for the static drawing helpers; it may
     * be used only while paint is running.
     */
    static Graphics graphics;

    /**
     * Running estimate of image memory at 2 bytes per pixel, added by loadImage and loadImageData
     * and subtracted by releaseImage.
     */
    static int memoryUsed = 0;

    /**
     * Viewport used by the drawing helpers: clipRight and clipBottom are right and bottom edges,
     * not sizes, and offsetX and offsetY are added to every drawn position.
     */
    static int clipLeft = 0;
    static int clipTop = 0;
    static int clipRight = 240;
    static int clipBottom = 320;
    static int offsetX = 0;
    static int offsetY = 0;
    /**
     * Action bits from key events, copied by updateKeyStates into actions and newActions in the
     * same way as keyBits into keys.
     */
    static int rawActions;
    static int prevActions;
    
    static int actions;
    static int newActions;
    /**
     * Set on any digit key press or release and never cleared here.
     */
    public static boolean numericKeyUsed = false;

    /**
     * Record read and written in the record store; -1 makes writeRecordStore delete the whole
     * store and write record 1 anew.
     */
    static int recordId = 1;

    // Text tables: table 0 holds the canvas's own texts, 131 a scratch line, 134 the game's texts.
    static String[][] texts = new String[135][];
    static int gameMode = 0;
    static int currentGame = 0;
    static int[] progress = new int[1];
    static int finalScore = 0;
    // 0 is the play screen, 8 the pause screen and 17 the result screen.
    static int screen = 0;
    static BitmapFont currentFont;
    static MidiPlayer music;
    static boolean running = true;
    /**
     * Built once by the static instance initializer, which therefore also runs GameLogic's
     * constructor before full-screen mode is set.
     */
    public GameCanvas(){
    	new GameLogic(); 
        this.setFullScreenMode(true);
        
    }
	
    public final void start(){
        if (this.thread != null) return;
        
        this.thread = new Thread(this);
        this.thread.start();
    }
    
    protected final void showNotify()
    {
        GameLogic.notifyVisibility(2);
    }
    
    /**
     * Suspends the game, reports it hidden (1), waits a second, then clears rawActions so actions
     * held when the canvas was hidden do not stay set; keyBits are left as they were, and
     * wasHidden records the event for GameLogic.
     */
    protected final void hideNotify()
    {
        GameLogic.suspend(0);
       try{
      	 Thread.yield();
       }catch (Exception e) {
       }
        GameLogic.notifyVisibility(1);
       
       try{
    	   Thread.sleep(1000);
       }catch (Exception e) {
       }
        clearActions();
		GameLogic.wasHidden = true;
    }

    public final void run()
    {
    	long lastTick = 0;
    	     
    	// Reports the fixed 240x320 layout size before the game initialises, matching the default
    	// clip edges.
    	this.sizeChanged(240, 320);			
        GameLogic.initialize();
       
        // One pass per logical step: updateState advances the game, then the inner loop repaints
        // until a paint reaches finishFrame.
        while( !stopped )
        {
        	GameLogic.updateState();
        	frameDone = false;
        	while( !frameDone )
            {
    			long currentTime = System.currentTimeMillis();
    			// While the canvas is hidden or the tick interval has not passed, the loop spins
    			// without drawing.
    			if( isShown() && (currentTime - lastTick > 1000 / frameRate) )
    			{
    				// Key copies change only here, once per tick, so newKeys and newActions last
    				// for exactly one repaint.
    				updateKeyStates();					
    				lastTick = currentTime;					
    				this.repaint();
    				// serviceRepaints returns only after paint() has run, so anything paint sets,
    				// such as frameDone through finishFrame, is visible when the loop checks it.
    				this.serviceRepaints();
                       try{
                    	  Thread.sleep(30);
                       }catch (Exception e) {
					}
                     
                       Thread.yield();
                    frameCount++;                    
    			}                                              
            }
        }          		
               		       	
        MILEENTRY.quit();
    }
    
    protected final void paint( Graphics g )
    {    	
	    graphics = g;	    
	    GameLogic.draw();
    }        
   
	
	/**
	 * Linear congruential step whose multiply wraps in 32-bit int arithmetic; because randomSeed
	 * is signed, the result lies in -32767..32767. Example: from seed 1 the next seed is
	 * 1103527590, and 1103527590 / 65536 = 16838, which % 32768 stays 16838.
	 */
	static int nextRandom()				
	{
		randomSeed = randomSeed * 1103515245 + 12345;
		return randomSeed / 65536 % 32768;    		
	}		
	
    /**
     * Integer.MIN_VALUE stays negative, since its negation overflows.
     */
    static int absolute( int v ) { return (v < 0) ? -v : v; }
    /**
     * Loads s + ".png" from the resources; any failure, including a missing file, returns null
     * instead of throwing.
     */
    static SpriteImage loadImage( String s)
    {
    	SpriteImage sprite = new SpriteImage();
    	try{
    		sprite.image = Image.createImage(s+".png");
      	    sprite.width = sprite.image.getWidth();  
      	    sprite.height = sprite.image.getHeight(); 
      	    // Counts 2 bytes per pixel, the same amount releaseImage subtracts later.
      	    memoryUsed += (sprite.width * sprite.height << 1);
      	    return sprite;
    	} catch (Exception e) {
			return null;
		}
    }
    
    /**
     * Decodes an image held in a byte array; a decode failure gives null, and the memory
     * accounting matches loadImage.
     */
    static SpriteImage loadImageData( byte data[] )
    {
    	SpriteImage sprite = new SpriteImage();
    	try{
    		sprite.image = Image.createImage(data, 0, data.length);
      	    sprite.width = sprite.image.getWidth();  
      	    sprite.height = sprite.image.getHeight(); 
      	    memoryUsed += (sprite.width * sprite.height << 1);
      	    return sprite;
    	} catch (Exception e) {
			return null;
		}
    }
    
    /**
     * Mutable blank image for drawRegionTo and fillImageRect to draw into; it is not added to
     * memoryUsed.
     */
    static SpriteImage createImage( int width, int height ) {   			
    	SpriteImage sprite = new SpriteImage();     
        try {                               		     		    		           	           		            		        	
			sprite.image = Image.createImage( width, height );  			
        } catch (Exception e) { e.printStackTrace(); return null; }                                    		        
        sprite.width = sprite.image.getWidth();  
  	    sprite.height = sprite.image.getHeight();
        return sprite;   		          
    }
    
	/**
	 * Reads up to len bytes of a PNG resource, overwrites count palette entries from byte offset
	 * index followed by four alpha bytes, and decodes the patched bytes. Only the tlen bytes
	 * actually read are decoded, so len must cover the whole file and index must point inside it.
	 */
	static SpriteImage loadPaletteImage( String path, int len, int palette[], int index, int count, int alpha  )	 
	{
		if(!path.endsWith(".png")) path += ".png";	

		byte[] data = new byte[len];        
		int tlen = 0;         
		SpriteImage sprite = new SpriteImage();     
        try {
            // A missing or empty resource reads 0 bytes and gives null.
            if( (tlen=readResourceBytes( path, data)) == 0 ) return null;                                  			
			
			if( palette != null )
			{	
				for(int i = 0; i < count; i++) {
					// Each palette entry is 0xRRGGBB written as three bytes: 0x00FF8040 becomes FF
					// 80 40.
					data[index + i*3] = (byte) ((palette[i] >> 16));
					data[index + i*3 + 1] = (byte) ((palette[i] >> 8));
					data[index + i*3 + 2] = (byte) (palette[i]);
				}
				
				// The alpha word is placed after all palette.length entries, even when count is
				// smaller, and written big-endian: 0x11223344 becomes 11 22 33 44.
				index = index + palette.length*3;
				data[index + 0] = (byte) ((alpha >> 24));
				data[index + 1] = (byte) ((alpha >> 16));
				data[index + 2] = (byte) ((alpha >> 8));
				data[index + 3] = (byte) (alpha);
			}                         
			
			sprite.image = Image.createImage( data, 0, tlen );			
			System.gc();
        } catch (Exception e) { e.printStackTrace(); return null; }
        sprite.width = sprite.image.getWidth();  
        sprite.height = sprite.image.getHeight(); 
        return sprite;
	}
	
    /**
     * Returns null in every case so callers can write img = releaseImage(img); the estimate drops
     * only while the image is still loaded, so releasing twice does not subtract twice.
     */
    static SpriteImage releaseImage( SpriteImage image )
    {	                	    		    			    			    	
	    	if (image == null) return image;
	    	if( image.image != null )
    		{
    			memoryUsed -= ((image.width * image.height) << 1);			   
    			image.image = null;
    		}
    		return null;
    }                          
    static void drawRegionTo( SpriteImage src,  SpriteImage dst , int sx, int sy, int w, int h, int dx, int dy, int trans )
    {				
    	// dst must be a mutable image, since its Graphics is drawn into.
    	if(src.image == null) return;
		
		// bit 1 mirrors horizontally, bit 2 flips vertically (Sprite transform values)
		int t = 0;		
		if( (trans & 1) != 0 ) t = 2;
		// With both bits set t becomes 3, Sprite.TRANS_ROT180, which is both flips at once.
		if( (trans & 2) != 0 ) t |= 1;
		
		// Clamps the source rectangle to the source image; a negative sx shrinks the width, so sx
		// = -4, w = 20 becomes sx = 0, w = 16, while dx stays where it was.
		if(sx<0) {w+=sx; sx =0;}
		if(sy<0) {h+=sy; sy =0;}
		if(sy+h>=src.height) h = src.height - sy;
		if(sx+w>=src.width) w = src.width - sx;
				
		// getGraphics gives a new Graphics on each call, so the clip set here does not carry over
		// to later calls.
		Graphics g = dst.image.getGraphics();
		g.setClip(dx, dy, w, h);
		g.clipRect(dx, dy, w, h);
		g.drawRegion( src.image, sx, sy, w, h, t, dx, dy, Graphics.LEFT | Graphics.TOP );
    }
       
	
	/**
	 * Fills in the image's own coordinates; the viewport offset and clip are not used.
	 */
	static void fillImageRect(SpriteImage src, int x, int y, int w, int h, int color)
	{		
		if(src == null) return;
		if(src.image == null) return;
		Graphics g  = src.image.getGraphics();				
		g.setClip(0, 0, src.width, src.height);
		g.clipRect(0, 0, src.width, src.height);
		g.setColor( color );
		g.fillRect( x, y, w, h );				
	}
	
	/**
	 * Draws the w x h region at (sx, sy) of src at (x, y) plus the viewport offset, clipped to the
	 * viewport, with trans bits meaning the same as in drawRegionTo. Returns false without drawing
	 * when src or its image is null or the region lies wholly outside the viewport.
	 */
	static boolean drawClippedImage( SpriteImage src, int x, int y, int w, int h, int sx, int sy, int trans )
	{		
		int t = 0;
		// clipped source position, used only to limit the region size
		int srcX = sx;
		int srcY = sy;
		int flg = 1;
		x += offsetX;
		y += offsetY;
		if(src == null) return false;
		if(src.image == null) return false;
		
		// A mirrored draw measures the region from the opposite side for the bounds check: with
		// src 64 wide, sx = 0 and w = 16 give srcX = 48.
		if( (trans & 1) == 1 ) {
			t = 2;	
			srcX = src.width - sx - w;
		}
		
		if( (trans & 2) == 2 ) {
			t |= 1;
			srcY = src.height - sy - h;
		}
				
		// Shrinks w and h so the region fits inside the source image, because drawRegion throws
		// for a region that extends past it.
		if(srcX<0) {w+=srcX; srcX =0;}
		if(srcY<0) {h+=srcY; srcY =0;}
		if(srcY+h>=src.height) h = src.height - srcY;
		if(srcX+w>=src.width) w = src.width - srcX;
						
		// visible if it overlaps the clip area, also when it is larger than the clip
		if( x < clipRight && x+w >= clipLeft && y < clipBottom && y+h >= clipTop ) flg = 0;
		
		
		if( flg == 1 ) return false;
		
		// The clip is the drawn rectangle cut to the viewport: x = -10, w = 30 with clipLeft 0
		// gives cx = 0, cw = 20. The image is still placed at x, and the clip does the cutting.
		int cx, cy, cw, ch;
		cx = x;
		cy = y;
		cw = w;
		ch = h;					
						
		if( cx < clipLeft ) { cw -= absolute(cx-clipLeft); cx = clipLeft; }
	    if( cy < clipTop  ) { ch -= absolute(cy-clipTop); cy = clipTop; }	     
	    
		if( cx + cw >= clipRight )  cw = clipRight - cx;	    
		if( cw < 0 ) cw = 0;    
		if( cy + ch >= clipBottom ) ch = clipBottom - cy;	    
		if( ch < 0 ) ch = 0;		    	    	       	         
	       		
		graphics.setClip(cx, cy, cw, ch);
		graphics.clipRect(cx, cy, cw, ch);					
		graphics.drawRegion( 
				src.image,
				sx, 
			   sy,
			   w,
			   h,
			   t, 
			   x,
			   y, 
				Graphics.LEFT | Graphics.TOP 
		 );
		return true;
	}
				
	/**
	 * Draws the whole image at (x, y) plus the viewport offset, with the clip cut to the viewport
	 * as in drawClippedImage, but without the visibility test or a result.
	 */
	static void drawImageAt(SpriteImage src, int x, int y)
	{		
		if(src == null) return;				
		if(src.image == null) return;
		
		x += offsetX;
		y += offsetY;					
		
		int cx, cy, cw, ch;
		cx = x;
		cy = y;
		cw = src.width;
		ch = src.height;
			
		if( cx < clipLeft ) { cw -= absolute(cx-clipLeft); cx = clipLeft; }
	    if( cy < clipTop  ) { ch -= absolute(cy-clipTop); cy = clipTop; }
	    
	    if( cx + cw >= clipRight )  cw = clipRight - cx;
	    if( cw < 0 ) cw = 0;
	    
	    if( cy + ch >= clipBottom ) ch = clipBottom - cy;
	    if( ch < 0 ) ch = 0;

		graphics.setClip(cx, cy, cw, ch);
		graphics.drawImage( src.image, x, y, Graphics.LEFT | Graphics.TOP  );
	}
	
	
	/**
	 * Draws a platform Image at screen coordinates, ignoring the viewport offset and clip.
	 */
	static void drawNativeImage( Image image, int x, int y)
	{
		graphics.setClip(x, y, image.getWidth(), image.getHeight());
	    graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);	    
	}

    /**
     * w and h are stored as the right and bottom edges, so a 100x50 area at (20, 30) needs w = 120
     * and h = 80.
     */
    static void setViewport (int x, int y, int w, int h, int dx, int dy) {
    	clipLeft = x;
   	    clipTop = y;
   	    clipRight = w;
   	    clipBottom = h;
   	    offsetX = dx;
   	    offsetY = dy;

    }
    /**
     * Outlines the rectangle after it is cut to the viewport, so a side that crosses the viewport
     * edge is drawn along that edge; cw - 1 and ch - 1 make the outline cover exactly cw by ch
     * pixels.
     */
    static void drawRectFrame(int x, int y, int w, int h, int color)
	{
    	x += offsetX;
    	y += offsetY;
    	
    	int cx = x;
    	int cy = y;
    	int cw = w;
    	int ch = h;
    	
    	if( cx < clipLeft ) { cw -= absolute(cx-clipLeft); cx = clipLeft; }
	    if( cy < clipTop  ) { ch -= absolute(cy-clipTop); cy = clipTop; }
	
	    if( cx + cw >= clipRight )  cw = clipRight - cx;
	    if( cw < 0 ) cw = 0;
	
	    if( cy + ch >= clipBottom ) ch = clipBottom - cy;
	    if( ch < 0 ) ch = 0;
	
	    graphics.setClip(cx, cy, cw, ch);
	    graphics.clipRect(cx, cy, cw, ch);                                                         
	    graphics.setColor( color );
	    graphics.drawRect(cx, cy, cw-1, ch-1); 
	    
	}
    
    /**
     * Same as fillScreenRect; both add the viewport offset.
     */
    static void fillViewRect(int x,int y,int w,int h, int color) {    	
    	fillScreenRect(x,y,w,h, color);
    }
    /**
     * Fills the rectangle at its offset position with the clip cut to the viewport, so only the
     * visible part changes.
     */
    static void fillScreenRect(int x, int y, int w, int h, int color)
    {
        x += offsetX;
        y += offsetY;
        
        int cx = x;
        int cy = y;
        int cw = w;
        int ch = h;
        
        if( cx < clipLeft ) { cw -= absolute(cx-clipLeft); cx = clipLeft; }
	    if( cy < clipTop  ) { ch -= absolute(cy-clipTop); cy = clipTop; }
	
	    if( cx + cw >= clipRight )  cw = clipRight - cx;
	    if( cw < 0 ) cw = 0;
	
	    if( cy + ch >= clipBottom ) ch = clipBottom - cy;
	    if( ch < 0 ) ch = 0;
	
	    graphics.setClip(cx, cy, cw, ch);
	    graphics.setColor( color );
	    graphics.fillRect( x, y, w, h );  
	    
    }

    /**
     * Repaints immediately and returns only after paint() has run.
     */
    static void repaintNow()
    {
    	instance.repaint();
		instance.serviceRepaints();
    }
   
    
	/**
	 * Edge detection: a bit is new when it is set now and was clear one tick ago, so actions 0x3
	 * after 0x1 gives newActions 0x2.
	 */
	private static void updateKeyStates()
	{
		prevActions = actions;
		actions = rawActions;			
		newActions = (actions & ~(prevActions));
        prevKeys = keys;
        keys = keyBits;
        newKeys = ( keys & ~(prevKeys) );		
	}


	private static void clearActions()
	{																		
		rawActions = 0;    	
	}         		
		   

	
	/**
	 * Touches in the bottom strip (y >= 285) act as soft keys: the left 60 pixels as key code -6
	 * and x > 180 as -7, which keyPressed folds to action bits 0x20 and 0x40. Touches elsewhere
	 * are ignored.
	 */
	protected final void pointerPressed( int x, int y)
	{
		if( x <= 60 && y >= 285){
		    keyPressed(-6);
	    }
	    else if( x > 180 && y >= 285) {
		    keyPressed(-7);
	    }
	}

	/**
	 * Uses the same areas as pointerPressed; a drag that ends in another area sends no release, so
	 * the pressed bit stays set.
	 */
	protected final void pointerReleased( int x, int y)
	{
		if( x <= 60 && y >= 285) {
		    keyReleased (-6);
	    }
	    else if( x > 180 && y >= 285) {
		    keyReleased (-7);		    
	    }
	}		

		
	protected final void keyPressed( int keyCode )
	{					
		// While inputLock is 1 presses are dropped, but keyReleased still clears bits.
		if( GameLogic.inputLock == 1 ) return;
		// Folds negative device key codes onto positive ones, so -6 and 6 set the same bit.
		keyCode = Math.abs( keyCode );
		
		switch( keyCode )
		{					
	    	case 1: rawActions |= 0x1; break;	        
	        case 2: rawActions |= 0x2; break;
	        case 3: rawActions |= 0x4; break;		        
	        case 4: rawActions |= 0x8; break;		            
	        case 5: rawActions |= 0x10; break;		        
	        case 6: rawActions |= 0x20; break;		            
	        case 7: rawActions |= 0x40; break;
			// Letter codes are paired onto shared action bits; these letters also get their
			// keyBits bit from the block after the switch.
			case 101:	
	    	case 114: rawActions |= 0x1000; break;	              
	        case 116:
	        case 121: rawActions |= 0x2000; break;	        
			case 98:
	    	case 118: rawActions |= 0x80000; break;
			case 103:
	    	case 104: rawActions |= 0x10000; break;		            
			case 106:
	    	case 107: rawActions |= 0x20000; break;
	        case 100:
	    	case 102: rawActions |= 0x8000; break;	         
			case 105:
	    	case 117: rawActions |= 0x4000; break;  
			case 120:
	    	case 99: rawActions |= 0x40000; break;  	        	        
	        case 109:
	        case 110: rawActions |= 0x100000; break;  
	        // Codes 35 and 42 are Canvas.KEY_POUND and KEY_STAR; 42 sets both an action bit and a
	        // key bit.
	        case 35: rawActions |= 0x800000; break;  
	        case 32: rawActions |= 0x200000; break; 	        
	        case 42: 
	        	rawActions |= 0x400000; 
	        	keyBits |= 0x400000;	            
	            break;
	        case 46: 
	            keyBits |= 0x8000000;	            
	            break;
	        case 44: 
	            keyBits |= 0x4000000;	            
	            break;
	        case 64: 
	            keyBits |= 0x10000000;	            
	            break;
	        // Canvas.KEY_NUM1 to KEY_NUM9 take bits 0x1 to 0x100, and KEY_NUM0 takes 0x200.
	        case 49:{
	        	keyBits |= 0x1;  
	        	numericKeyUsed = true;
	        	break;
	        }	         
	        case 50: {
	        	keyBits |= 0x2;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 51: {
	        	keyBits |= 0x4;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 52: {
	        	keyBits |= 0x8;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 53: {
	        	keyBits |= 0x10;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 54: {
	        	keyBits |= 0x20;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 55: {
	        	keyBits |= 0x40;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 56: {
	        	keyBits |= 0x80;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 57: {
	        	keyBits |= 0x100;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 48: {
	        	keyBits |= 0x200;	            
	        	numericKeyUsed = true;
	        	break;        
	        }             
		}               

		// letters 'a'..'z' map to one bit each
		if ( keyCode >= (97) && keyCode <= (122) )
		{
			// The letter bits overlap the digit bits: 'a' sets 0x1 like KEY_NUM1, and 'j' sets
			// 0x200 like KEY_NUM0.
			keyBits |= 1 << (keyCode - (97));
		}		                    
	}  
	
	/**
	 * Clears each bit that keyPressed sets, without the inputLock check, and also marks
	 * numericKeyUsed on digit releases.
	 */
	protected final void keyReleased( int keyCode )
	{
		keyCode = Math.abs( keyCode );
		
		switch( keyCode )
		{					
	    	case 1: rawActions &= ~0x1; break;	         
	        case 2: rawActions &= ~0x2; break;
	        case 3: rawActions &= ~0x4; break;		        
	        case 4: rawActions &= ~0x8; break;		         
	        case 5: rawActions &= ~0x10; break;
	        case 6: rawActions &= ~0x20; break;		            
	        case 7: rawActions &= ~0x40; break;
			case 101:
	    	case 114: rawActions &= ~0x1000; break;	
	        case 116:
	        case 121: rawActions &= ~0x2000; break;	 
			case 98:
	    	case 118: rawActions &= ~0x80000; break;
			case 103:
	    	case 104: rawActions &= ~0x10000; break;		            
			case 106:
	    	case 107: rawActions &= ~0x20000; break;
	        case 100:
	    	case 102: rawActions &= ~0x8000; break;	            
			case 105:
	    	case 117: rawActions &= ~0x4000; break;
			case 120:
	    	case 99: rawActions &= ~0x40000; break;	  
	        case 109:
	        case 110: rawActions &= ~0x100000; break;
	        case 35: rawActions &=~0x800000; break;  
	        case 32: rawActions &= ~0x200000; break;   
	        case 42: 
	        	rawActions &= ~0x400000; 
	        	keyBits &= ~0x400000;	            
	            break;
	        case 46: 
	            keyBits &= ~0x8000000;	            
	            break;
	        case 44: 
	            keyBits &= ~0x4000000;	            
	            break;
	        case 64: 
	            keyBits &= ~0x10000000;	            
	            break;
	        case 49:{
	        	keyBits &= ~0x1;  
	        	numericKeyUsed = true;
	        	break;
	        }	         
	        case 50: {
	        	keyBits &= ~0x2;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 51: {
	        	keyBits &= ~0x4;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 52: {
	        	keyBits &= ~0x8;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 53: {
	        	keyBits &= ~0x10;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 54: {
	        	keyBits &= ~0x20;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 55: {
	        	keyBits &= ~0x40;
	        	numericKeyUsed = true;
	        	break;	        
	        }
	        case 56: {
	        	keyBits &= ~0x80;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 57: {
	        	keyBits &= ~0x100;
	        	numericKeyUsed = true;
	        	break;
	        }
	        case 48: {
	        	keyBits &= ~0x200;	            
	        	numericKeyUsed = true;
	        	break;        
	        }               
		}  
		if ( keyCode >= (97) && keyCode <= (122) )
		{			
			keyBits &= ~(1 << (keyCode - (97)));
		}        
	}    	
	
////// FILE
    static int readResourceBytes( String data_path, byte data[]  ) 
    {                   
		// Reads until the buffer is full or the stream ends and returns the byte count. A missing
		// resource or read error gives what was read so far, 0 if nothing, and a longer resource
		// is cut at data.length.
		int len = 0, l = 0;
		try {
			DataInputStream in		= new DataInputStream( openResource( data_path) );
			do {
				l = in.read( data, len, data.length - len );
				if( l > 0 ) len += l;
			}	while ( l != -1 && len < data.length );	                        		
			in.close();
		} catch (Exception e) { 
		}
		return len;
    }	
    
    static InputStream openResource(String filename)
    {				
		// A path without a leading '/' resolves against this class's package; a resource that does
		// not exist gives null.
		return instance.getClass().getResourceAsStream( filename );
    }

    /**
     * Opens the store without creating it, reads record recordId and hands it to
     * GameLogic.loadState. A missing store or record skips loadState, and the result is true
     * whether or not anything was read.
     */
    static boolean readRecordStore(String storeName) {
            RecordStore rs = null;
            try
            {
                	rs = RecordStore.openRecordStore(storeName, false);
                        rs.getNumRecords();
                        rs.getSizeAvailable();
                                                            
                	byte[] raw;
                	if ((raw = rs.getRecord(recordId)) != null)
                	{
						try
						{
							ByteArrayInputStream inbuffer = new ByteArrayInputStream(raw);
							DataInputStream indata = new DataInputStream(inbuffer);
							GameLogic.loadState(indata);
				            indata.close();
				        }
						catch (IOException E){};
					}
	
            }
            catch (Exception e) {}

            // Closes the store whenever it was opened, including after a failed read.
            if (rs != null){		                          
				try{
					rs.closeRecordStore();
				}
				catch (RecordStoreException rsee){
				}
            }
	    
	    return true;
    }

    /**
     * Serialises the game with GameLogic.saveState and stores it as record recordId. Returns false
     * only when the store cannot be opened or created; a failed save or write still returns true.
     */
    static boolean writeRecordStore(String storeName)
    {
    	RecordStore rs = null;
        
    	byte[] raw = null;
		ByteArrayOutputStream os = null;
    	DataOutputStream od = null;
			
		// -1 starts the store over: it is deleted here, recreated below and written as record 1.
		if(recordId == -1){
			try{
				RecordStore.deleteRecordStore(storeName);
			}	
			catch(RecordStoreException e){    		  		
			}
		}
		try{
			try{			
				os = new ByteArrayOutputStream();
				od = new DataOutputStream(os);                            
				GameLogic.saveState(od);
				raw = os.toByteArray();
				od.close();
			}
			catch (IOException E){
		                // Sends a serialisation failure to the outer catch, skipping the write.
		                throw new RecordStoreException();
		              }
		                
			try{
				rs = RecordStore.openRecordStore(storeName, true);                                   
			}
			catch(RecordStoreException e){
				return false;
			}
	
			int myno = recordId;
			if (myno == -1) myno = 1;
		    try {
		    	// setRecord fails for a record that does not exist yet, as in a new store;
		    	// addRecord then appends it, which is id 1 in an empty store.
		    	rs.setRecord(myno, raw, 0,raw.length);
		    }
		    catch (RecordStoreException rse) {
		        rs.addRecord(raw, 0,raw.length);		        
		    }                       
		    finally {
			if (rs != null){		                          
				try{
					rs.closeRecordStore();
				}
				catch (RecordStoreException rsee){
				}
			}
		    }
    	}
    	catch(RecordStoreException e){
    	}
			return true;
    }
	
    /**
     * Draws GameCanvas.text with the font at (x, y), aligned by BitmapFont.alignment: 0 left, 1
     * centred on x, 2 ending at x, 3 justified to courier.width. Returns the natural line width
     * from countWidth, before justification.
     */
    static int drawText(BitmapFont courier, int x, int y) {
		if( courier == null ) return 0;    	

		int cw = courier.cellWidth;
		int ch = cw;
		int index = 0;
	    
		int lineWidth = countWidth( courier );    
	
		if( BitmapFont.alignment != 0 )
	    {
			// Centring a 90-pixel line at x = 120 starts it at 75.
			int limitWidth = lineWidth;
			if(BitmapFont.alignment == 1) x -= (limitWidth >> 1);
			else if(BitmapFont.alignment == 2) x -= limitWidth;	    		
	    }
	    
	    // justified text spreads the spare width over the spaces
	    if( BitmapFont.alignment == 3 )
	    { 
			int textWidth = 0;
			courier.gapAdd = courier.gapRemainder = 0;
			// Justification example: 9 spare pixels over 2 spaces give gapAdd 4 and gapRemainder
			// 1, and gapLimit 2 puts the leftover pixel at the last gap, so the gaps grow by 4 and
			// then 5.
			if( (textWidth = courier.width - lineWidth) > 0 && countSpaces( GameCanvas.text ) > 0 )
			{
				courier.gapAdd = textWidth / countSpaces( GameCanvas.text );
				courier.gapRemainder = textWidth % countSpaces( GameCanvas.text );
				courier.gapLimit = countSpaces( GameCanvas.text );
			}
	    }
	    else 
	    {
			courier.gapAdd = courier.gapRemainder = 0;
	    }                
	
	    for( int i = 0; i < GameCanvas.text.length(); i++)
	    {
			char chr = GameCanvas.text.charAt(i);
	        					
			int charIndex = 0;
	
			// A character not in courier.chars draws nothing, advances by spaceWidth plus spacing
			// and counts as a gap for justification.
			if( ( charIndex = courier.chars.indexOf( chr )) == -1 )
			{         			
				x += courier.spaceWidth + courier.spacing;                       				
	            index++;
				x += courier.gapAdd;
				if(index == courier.gapLimit) x += courier.gapRemainder; 
			}
			else
				{
				int s0, s1;
				cw = courier.cellWidth;                        
				// Mode 0 is proportional: width and sheet position come from the per-character
				// tables, read unsigned so positions reach 255.
				if(courier.mode == 0){
					cw = courier.widths[ charIndex ];
					s0 = courier.sourceX[charIndex] & 0xFF;
					s1 = courier.sourceY[charIndex] & 0xFF;
				}
				else{
					// Mode 1 is a fixed grid read left to right and wrapped by sheet width:
					// cellWidth 8, a sheet 64 wide and charIndex 10 give s0 = 80, hence row 1 (s1
					// = cellHeight) and s0 = 16.
					s0 = (charIndex * ch);
					if(s0 >= courier.sheet.width){
						s1 = (s0 / courier.sheet.width) * courier.cellHeight;
						s0 = s0 % courier.sheet.width;
					}
					else s1 = 0;
				}

				// The result is ignored, so characters outside the viewport are skipped but still
				// advance x.
				drawClippedImage(
					 courier.sheet,
					 (x),
					 y,
					 cw,
					 courier.cellHeight,
					 s0,
					 s1,
					 0
				);
					if(courier.mode == 0 )x += (courier.widths[ charIndex ] + courier.spacing);
					else x += (courier.cellWidth + courier.spacing);	
			}
		}
	    
	    return lineWidth;
	}	
	
	private static int countSpaces( StringBuffer b )
	{
		int spaces = 0;		
        for( int i = b.length() - 1; i >= 0; i-- )
        { if( b.charAt(i) == ' ' ) spaces++; }		
	    return spaces;
	}
	
	/**
	 * Loads the sheet from path.png and the metrics from path.fnt.
	 */
	static BitmapFont loadFont( String path ) { return loadFontFile( path, path ); }
	
	/**
	 * Reads the .fnt layout: character count, a mode byte (1 selects proportional mode 0, anything
	 * else fixed mode 1), cell height and count character bytes. These are followed by either
	 * three tables of count bytes (sourceX, sourceY, widths) or one cellWidth byte. A read error
	 * keeps the fields read so far and still returns the font.
	 */
	static BitmapFont loadFontFile(String path, String file)
    {
        int i = 0, l = 0;  
        int off = 0;
  
        BitmapFont  f = new BitmapFont();               
        
        f.sheet = loadImage(path);
        try {
            DataInputStream in		= new DataInputStream( GameCanvas.openResource( file+".fnt") );
			
			int count				= in.readUnsignedByte();
			f.mode = in.readUnsignedByte() == 1 ? 0 : 1;
			f.cellHeight		= in.readUnsignedByte();			

			// Uses the shared text buffer as scratch, so any text waiting for drawText is lost.
			text.setLength(0);
			for( i = 0; i < count; i++ )
				text.append( (char) in.readUnsignedByte() );

			f.chars = text.toString();
			
			if(f.mode == 0)
			{
				f.widths = new byte[ count ];
				f.sourceX= new byte[ count ];
				f.sourceY= new byte[ count ];
			
				off = 0;
				do 
					{
						l 	= in.read( f.sourceX, off, f.sourceX.length - off );		        	
						off += l; 		        	
					}
				while ( l != -1 && off < f.sourceX.length);
				
				off = 0;
				do 
					{
						l 	= in.read( f.sourceY, off, f.sourceY.length - off );		        	
						off += l; 		        	
					}
				while ( l != -1 && off < f.sourceY.length);
				
				off = 0;
				do 
					{
						l 	= in.read( f.widths, off, f.widths.length - off );		        	
						off += l; 		        	
					}
				while ( l != -1 && off < f.widths.length);
			}
			else
			{				
				f.cellWidth = in.readUnsignedByte();
			}
			in.close();
        }
        catch(Exception e){ e.printStackTrace(); }
  
        
        return f;
    }
	
	/**
	 * Sums glyph widths plus spacing between characters: widths 5 and 6 with spacing 1 give 12,
	 * and empty text gives -spacing.
	 */
	static int countWidth( BitmapFont courier )
	{		
		int width = 0;
        int charIndex = 0;

        for( int pos = GameCanvas.text.length() -1; pos >= 0; pos-- )
        { 
			char chr = GameCanvas.text.charAt(pos);
			if( ( charIndex = courier.chars.indexOf( chr )) == -1 ) width += courier.spaceWidth;
			else{
				if(courier.mode == 0) width += courier.widths[ charIndex ];
				else width += courier.cellWidth;
			}
			width += courier.spacing;
		}		
                
        width -= courier.spacing;

        return width;
	}

	/**
	 * Every slot draws with the one font, /font.
	 */
	static void selectFont( int slot ) { currentFont = GameLogic.font; }

	static void setScreen( int n ) { screen = n; }

	/**
	 * Plays the track once, without looping; music must be set before the first call.
	 */
	static void playSound( int track ) { music.play(track, false); }

	/**
	 * Called after the play field is drawn. The canvas has nothing of its own to draw over the
	 * field: the score is the game's, and finishFrame draws the soft-key labels.
	 */
	static void drawOverlay() { }

	/**
	 * Draws the soft-key labels, text indexes of table 0 or -1 for none, and ends the frame.
	 */
	static void finishFrame( int left, int right )
	{
		// The labels go through drawText and drawClippedImage, so the current viewport offset and
		// clip still apply.
		selectFont(5);
		drawSoftKey(left, 2, 0);
		// The right label ends at x = 238 (align 2), and both labels sit 2 pixels above the
		// 320-pixel bottom edge.
		drawSoftKey(right, 238, 2);
		// Lets run() leave its repaint loop and start the next logical step.
		frameDone = true;
	}

	private static void drawSoftKey( int label, int x, int align )
	{
		if( label == -1 ) return;
		BitmapFont.alignment = align;
		text.setLength(0);
		text.append(texts[0][label]);
		drawText(currentFont, x, 318 - currentFont.cellHeight);
	}

	/**
	 * Draws lines[first] to lines[first + count - 1] with currentFont, one line every lineStep
	 * pixels from y, a line ending at each '\n'; at most maxLines lines.
	 */
	static void drawTextBox( String[] lines, int first, int count, int x, int y, int width, int lineStep, int align, int maxLines )
	{
		// currentFont.width is the line width that justified text (align 3) fills.
		BitmapFont.alignment = align;
		currentFont.width = width;
		int drawn = 0;
		for( int i = first; i < first + count; i++ )
		{
			String[] parts = splitLines(lines[i]);
			for( int p = 0; p < parts.length && drawn < maxLines; p++ )
			{
				text.setLength(0);
				text.append(parts[p]);
				// drawn counts lines across all strings, so maxLines caps the whole box; lines
				// past it are skipped, not wrapped.
				drawText(currentFont, x, y + lineStep * drawn++);
			}
		}
	}

	/**
	 * Returns at least one element in every case: "a\nb" gives {"a", "b"}, "a\n" gives {"a", ""}
	 * and "" gives {""}.
	 */
	private static String[] splitLines( String s )
	{
		Vector parts = new Vector();
		int start = 0;
		for( int end; (end = s.indexOf('\n', start)) != -1; start = end + 1 )
			parts.addElement(s.substring(start, end));
		parts.addElement(s.substring(start));
		String[] lines = new String[parts.size()];
		parts.copyInto(lines);
		return lines;
	}

	/**
	 * Reads the text tables from a UTF-8 resource: a line "#n" starts table n, each other line is
	 * the next entry of the current table, which is 0 before the first "#n".
	 */
	static void loadTexts( String path )
	{
		// Resources longer than 8192 bytes are cut at that size.
		byte[] data = new byte[8192];
		try {
			String[] lines = splitLines(new String(data, 0, readResourceBytes(path, data), "UTF-8"));
			// Runs one index past the last line so the final table is stored. Example: lines
			// Start, #134, Hi, Bye give texts[0] = {Start} and texts[134] = {Hi, Bye}. A later
			// header with the same number replaces that table, and a header whose number does not
			// parse stops loading but keeps the tables stored so far.
			for( int i = 0, table = 0, first = 0; i <= lines.length; i++ )
			{
				if( i < lines.length && !lines[i].startsWith("#") ) continue;
				texts[table] = new String[i - first];
				System.arraycopy(lines, first, texts[table], 0, i - first);
				if( i < lines.length ) { table = Integer.parseInt(lines[i].substring(1)); first = i + 1; }
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
}
