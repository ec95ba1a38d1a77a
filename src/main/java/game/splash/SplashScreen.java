package game.splash;

import app.text.Screen;
import app.text.Rect;
import app.text.ResourceLoader;

import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash sequence: state 1 shows the logo for 1.5 s, state 2 (only with buttons) waits for ok or
 * cancel, state 3 plays the frame animation, and state 4 means finished.
 */
public class SplashScreen
{
	//vertical offsets of logo frames
	private short [] offsets=
	{
		16,14,5,1,-3,-2,2,
	};
	//markers that pick the image drawn for logo frame 5
	private short [] yOffsets=
	{	
		18,15,-2,0
	};
	//per frame: image index and offset for each of the three slots, then duration in ms
	private short [][] frames=
	{
		{2,offsets[6],		0,offsets[6],		1,offsets[6],		500},
		{2,offsets[2],		0,offsets[2],		1,offsets[2],		splashFrameTime},
		{2,offsets[1],		0,offsets[1],		1,offsets[1],		splashFrameTime},
		{2,offsets[0],		0,offsets[0],		1,offsets[0],		splashFrameTime,2},
		{-1,yOffsets[0],	-1,yOffsets[0],		-1,yOffsets[0],		splashFrameTime},
		{-1,yOffsets[0],	5,yOffsets[0],		-1,yOffsets[0],		splashFrameTime},
		{-1,yOffsets[0],	5,yOffsets[1],		-1,yOffsets[0],		splashFrameTime},
		{-1,yOffsets[0],	5,yOffsets[2],		-1,yOffsets[0],		splashFrameTime},
		{-1,yOffsets[0],	5,yOffsets[3],		-1,yOffsets[0],		splashFrameTime},
		{-1,yOffsets[0],	5,yOffsets[0],		-1,yOffsets[0],		splashFrameTime},
		{-1,yOffsets[0],	5,yOffsets[1],		5,yOffsets[0],		splashFrameTime,1},
		{-1,yOffsets[0],	5,yOffsets[2],		5,yOffsets[1],		splashFrameTime},
		{5,yOffsets[0],		5,yOffsets[3],		5,yOffsets[2],		splashFrameTime},
		{5,yOffsets[1],		5,yOffsets[0],		5,yOffsets[3],		splashFrameTime},
		{5,yOffsets[2],		5,yOffsets[1],		5,yOffsets[0],		splashFrameTime},
		{5,yOffsets[3],		5,yOffsets[2],		5,yOffsets[1],		splashFrameTime},
		{5,yOffsets[0],		5,yOffsets[3],		5,yOffsets[2],		splashFrameTime},
		{5,yOffsets[1],		5,yOffsets[0],		5,yOffsets[3],		splashFrameTime},
		{5,yOffsets[2],		2,offsets[0],		5,yOffsets[0],		splashFrameTime},
		{5,yOffsets[3],		2,offsets[1],		5,yOffsets[1],		splashFrameTime},
		{5,yOffsets[0],		2,offsets[2],		5,yOffsets[2],		splashFrameTime},
		{5,yOffsets[1],		2,offsets[3],		5,yOffsets[3],		splashFrameTime},
		{5,yOffsets[2],		2,offsets[4],		5,yOffsets[0],		splashFrameTime},
		{5,yOffsets[3],		2,offsets[5],		5,yOffsets[1],		splashFrameTime},
		{3,offsets[0],		2,offsets[6],		5,yOffsets[2],		splashFrameTime},
		{3,offsets[1],		2,offsets[6],		5,yOffsets[3],		splashFrameTime},
		{3,offsets[2],		2,offsets[6],		5,yOffsets[0],		splashFrameTime},
		{3,offsets[3],		2,offsets[6],		5,yOffsets[1],		splashFrameTime},
		{3,offsets[4],		2,offsets[6],		5,yOffsets[2],		splashFrameTime},
		{3,offsets[5],		2,offsets[6],		5,yOffsets[3],		splashFrameTime},
		{3,offsets[6],		2,offsets[6],		4,offsets[0],		splashFrameTime},
		{3,offsets[6],		2,offsets[6],		4,offsets[1],		splashFrameTime},
		{3,offsets[6],		2,offsets[6],		4,offsets[2],		splashFrameTime},
		{3,offsets[6],		2,offsets[6],		4,offsets[6],		1000},
	};
	
	private boolean confirmed=false;//is true if ok has been selected
	private boolean hasButtons;//true if yes or no buttons are displayed
	private byte state;//状态
	
	//images for the 1st state
	private Image logoImage;
	
	//images for the 2nd state
	private Image yesImage;
	private Image noImage;
	private Image yesOrNoImage;//"yes or no?" text
	private Image lineImage;//horizontal decorative line
	
	//images for the 3rd state
	private Image okImage;//drawn for logo frame 5 with marker yOffsets[0]
	private Image backImage;//drawn for logo frame 5 with marker yOffsets[2]
	private Image bgImage;//background image for the 3rd state
	
	private Image logoFrameImages[];//images for animating logo
	//----------------------------------------------------------------------------
	
	//saved frame time, and frame time used while the logo animation plays
	private int savedDisplayMode;
	/**
	 * Static, so it already holds 40 when the instance field frames is built from it. frames must
	 * also stay declared after offsets and yOffsets, since instance initializers run in textual
	 * order.
	 */
	private static short splashFrameTime = 40;
	private boolean timerStarted=false;
	
	private long startTime;
	private int waitDuration;
	private int frameIndex=0;
	
	private Rect layoutRect;
	
	/**
	 * A match stores its index plus one in sizePreset, so layoutLogo's case 8 means 208x208 and
	 * case 13 means 360x360. The three 128-wide presets fall to the default centring.
	 */
	private static final short SIZE_PRESETS[][] = {
		{ 128, 128 },
		{ 128, 149 },
		{ 128, 160 },
		{ 176, 204 },
		{ 176, 205 },
		{ 176, 206 },
		{ 176, 208 },
		{ 208, 208 },
		{ 176, 220 },
		{ 240, 304 },
		{ 240, 320 },
		{320,240},
	    { 360, 360 },	
	};
	//index+1 of the matching size preset, 0 for other sizes
	public static byte sizePreset;
	//size of drawing area
	private int screenWidth,screenHeight;
	private int centerX,centerY;
	//drawing area has been mirrored
	private boolean mirrored;
	
	//has loadLogoImages() been called?
	private boolean imagesLoaded;
	//has loadFrameImages() been called?
	private boolean logoFramesLoaded;

	private int logoTop;
	private int leftMargin=2;
	private int rightMargin=2;
	private int spacingA=4;
	private int spacingB=4;
	
	//bottom y-coordinates of the "yes or no?" text, the line and the buttons
	private int buttonY,lineY,buttonRowY;
	
	public SplashScreen(boolean hasButtons)
	{
		this.hasButtons=hasButtons;//true if buttons need to be displayed
		loadLogoImages();
		setState((byte)1);//move to 1st state
		//no need to call saveDisplayMode yet
	}
	
	public void setSize(int screenWidth,int screenHeight,boolean mirrored)
	{
		this.screenWidth=screenWidth; 
		this.screenHeight=screenHeight;
		this.centerX=screenWidth/2; 
		this.centerY=screenHeight/2;
		this.mirrored=mirrored;
		//decide which size preset has been used
		//layout for image positions and text area
		sizePreset=0;//custom size until proven otherwise
		// The first exact width and height match wins. sizePreset is static, so the last setSize
		// call sets it for every instance.
		for(int i=0;i<SIZE_PRESETS.length;++i)
			if(screenWidth==SIZE_PRESETS[i][0] && screenHeight==SIZE_PRESETS[i][1])
			{
				sizePreset=(byte)(i+1); 
				break;
			}
		layoutLogo();
		computeLayout();
	}
	
	private void layoutLogo()
	{
		// The logo area is always 156x112. Preset cases use fixed offsets from the centre, e.g.
		// 176x220 gives x=9+88-88=9, y=58+110-110=58. The default centres it, e.g. 200x200 gives
		// x=22, y=44.
		int x,y,w=156,h=112;
		
		switch(sizePreset)
		{
		case  8:// 208*208
			x=26+centerX- 104; 
			y=36+centerY-104; break;
		
		case  5: // 176*205
		case  6: // 176*206
		case  7: // 176*208
		case  4: // 176*204
		case  9: // 176*220
			x=9 +centerX-88 ; y=58+centerY-110; break;
		
		case 10: // 240*304
		case 11: // 240*320
		case 13: // 360*360
			x=42+centerX-120; y=95+centerY-160; break;
			
		case 12: // 320*240
			x=82+centerX-160; y=58+centerY-120; break;
		
		default:
			x=(screenWidth-w)>>1; 
			y=(screenHeight-h)>>1;
			break;
		}
		layoutRect = new Rect(x,y,w,h);
	}
    //------------------------------------------------------------------------------
	//loads images for first state:
	//logo image - loading from the r0 resource file
	private void loadLogoImages()
	{
		//load images and objects if they haven't been loaded yet
		if (imagesLoaded) return;
		
		ResourceLoader resources = ResourceLoader.open("/r0", false);
		if(hasButtons)
		{
			// Resource data comes back in the order of the names, so indexes 0 to 4 must match the
			// fields below.
			byte imageData[][]=resources.readResources(new String[]{"GLogo.png","yes.png","no.png","yesorno.png","line.png"});
			logoImage=ResourceLoader.createImage(imageData[0]);
			yesImage=ResourceLoader.createImage(imageData[1]);
			noImage= ResourceLoader.createImage(imageData[2]);
			yesOrNoImage= ResourceLoader.createImage(imageData[3]);
			lineImage=ResourceLoader.createImage(imageData[4]);
		}
		else
			logoImage=ResourceLoader.createImage(resources.readResources(new String[]{"GLogo.png"})[0]);
		imagesLoaded=true;
	}
	//------------------------------------------------------------------------------
	//loads images & objects for logo animation:
	//background - logo animation frame images
	private void loadFrameImages()
	{
		if (logoFramesLoaded) return;//already finished loading
		int index;
		
		ResourceLoader resources = ResourceLoader.open("/r0",false);
		String imageNames[];
		imageNames=new String[6];
		logoFrameImages=new Image[6];
		for(index=0;index<imageNames.length;index++)
			imageNames[index]="logo"+index+".png";
		byte imageData[][]=resources.readResources(imageNames);
		for(index=0;index<imageData.length;index++)
			logoFrameImages[index]=ResourceLoader.createImage(imageData[index]);
		
		imageData=resources.readResources(new String[]{"bg.png","logo51.png","logo52.png"});
		bgImage=ResourceLoader.createImage(imageData[0]);
		okImage=ResourceLoader.createImage(imageData[1]);
		backImage=ResourceLoader.createImage(imageData[2]);
		// Runs only once thanks to the loaded flag, so the saved frame time is the one in effect
		// before the animation, and restoreDisplayMode puts it back.
		saveDisplayMode();
		logoFramesLoaded=true;
	}
	
	//release unneeded images
	private void releaseImages()
	{
		logoImage=null; bgImage=null; logoFrameImages=null; okImage=null; backImage=null;
	}
	private void saveDisplayMode()
	{
		savedDisplayMode = Screen.frameTime;
		Screen.frameTime = splashFrameTime;
	}
	
	private void restoreDisplayMode()
	{
		Screen.frameTime = savedDisplayMode;
	}
	//called in drawing thread - does action for a few seconds,then continues
	//returns true if done, false otherwise
	private boolean waitElapsed(int millis)
	{
		// The first call only starts the timer and returns false. The call that sees the duration
		// passed resets it, so the next call starts a new wait. Any wait therefore needs at least
		// two calls.
		if (!timerStarted)
		{
			startTime = System.currentTimeMillis();
			waitDuration = millis;
			timerStarted = true;
		}
		//if duration is complete,return true
		else if (System.currentTimeMillis() - startTime >= waitDuration)
		{
			timerStarted = false;
			return true;
		}
		//stays in current state
		return false;
	}	
	private void drawLogo(Graphics g)
	{
		// Centres the logo together with the logoTop space below it, e.g. screenHeight 220,
		// logoTop 0 and a 60 px logo give y=80.
		int height=logoTop+logoImage.getHeight();
		int y=(screenHeight-height)/2;
		g.drawImage(logoImage,centerX,y,Graphics.TOP|Graphics.HCENTER);
	}
	//------------------------------------------------------
	//moves to another state
	private void setState(byte state)
	{
		this.state=state;
		switch(state)
		{
		case 1://draw a logo and update
			break;
		case 2://draw logo and buttons,wait for user to choose
			break;
		case 3://play logo animation
			break;
		}
	}
	
	//update depends on state
	public void updateState()
	{
		// There is no case for state 1. That state advances from paintState instead, so it only
		// moves on while being painted.
		switch(state)
		{
		
		case 2://update only this state
			checkInput();
			break;
		case 3:
			updateCountdown();
			break;
		}
	}
	public void paintState(Graphics g)
	{
		switch(state)
		{
		case 1:
			paintFirstState(g);
			updateFirstState();
			break;
		case 2:
			paintSecondState(g);
			break;
		case 3:
			paintLogoAnimation(g);
			break;
		}
	}
	//update while this is being painted
	private void updateFirstState()
	{
		if(waitElapsed(1500))
		{
			if(hasButtons)setState((byte)2);//goto (yes or no) state
			else
			{
				// Frame images must be loaded before state 3, because the next paint draws bgImage
				// and the frame images right away.
				loadFrameImages();//load logo animation images
				setState((byte)3);//go to 3rd state and play logo animation
			}
		}
	}	
	private void paintFirstState(Graphics g)
	{
		ResourceLoader.clearScreen(g);
		drawLogo(g);
	}
	//---------------------------------------------
	//checks for buttons so user can decide whether there should be logo animation
	private void checkInput()
	{
		// Ok and cancel both start the animation; confirmed only records which one was chosen.
		if(GameCanvas.isOkPressed())//true if ok pressed
		{
			confirmed=true;
			loadFrameImages();//load logo animation images
			setState((byte)3);//go to 3rd state and play logo animation
		}
		else if(GameCanvas.isCancelPressed())
		{
			confirmed=false;
			loadFrameImages();//load logo animation images
			setState((byte)3);//go to 3rd state and play logo animation
		}
	}	
	private void paintSecondState(Graphics g)
	{
		ResourceLoader.clearScreen(g);
		drawButtons(g);
		drawLogo(g);
	}
	//--------------------------------------------------------------------------
	private void computeLayout()
	{
		if(hasButtons)
		{
			// Stacks upward from the bottom edge, using rightMargin as the bottom margin. E.g.
			// height 220, 16 px buttons, 2 px line, 14 px text give buttonRowY 218, lineY 198,
			// buttonY 192, logoTop 220-192+14=42. Needs the button images, which the constructor
			// loads before setSize can run.
			buttonRowY = screenHeight - rightMargin;
			lineY = buttonRowY - noImage.getHeight() - spacingA;
			buttonY = lineY - lineImage.getHeight() - spacingB;
			logoTop=screenHeight - buttonY+yesOrNoImage.getHeight();
		}
		else logoTop=0;
	}
	
	private void drawButtons(Graphics g)
	{
		//draw buttons, drawing mirrored if button layout is mirrored
		int width=0,margin=leftMargin,lineWidth;
		width=screenWidth- margin;
		if(mirrored)
		{
			g.drawImage(yesImage,width,buttonRowY ,Graphics.RIGHT|Graphics.BOTTOM);
			g.drawImage(noImage,margin,buttonRowY ,Graphics.LEFT|Graphics.BOTTOM);
		}
		else
		{
			g.drawImage(yesImage,margin,buttonRowY ,Graphics.LEFT|Graphics.BOTTOM);
			g.drawImage(noImage,width,buttonRowY ,Graphics.RIGHT|Graphics.BOTTOM);
		}
		//draw horizontally tiled line
		lineWidth= lineImage.getWidth();
		// Tiles start at x=0 until one would start at or past screenWidth, so the last may stick
		// out. Width 176 with 50 px tiles draws at 0, 50, 100 and 150.
		for(int x=0;x*lineWidth<screenWidth;x++)
			g.drawImage(lineImage,x*lineWidth,lineY ,Graphics.LEFT|Graphics.BOTTOM);
		//draw "yes or no?" text image centered
		g.drawImage(yesOrNoImage,centerX,buttonY ,Graphics.HCENTER|Graphics.BOTTOM);
	}
	//--------------------------------------------------------------------------
	//move to next frame and change return value of isFinished() when last frame is finished.
	private void updateCountdown()
	{
		// Column 6 is the frame duration in ms. Since waitElapsed starts its timer on the first
		// call, each frame lasts its duration plus at least one update.
		if(waitElapsed(frames[frameIndex][6]))
			frameIndex++;
		if(frameIndex>=frames.length)
		{
			// State 4 is set in the same call that moves frameIndex past the last row, so
			// paintLogoAnimation never indexes frames out of range.
			setState((byte)4);
			//give back memory
			restoreDisplayMode();//restore the saved frame time
			releaseImages();
		}
	}
	
	//draw some frames from loaded splash-screen animation
	private void paintLogoAnimation(Graphics g)
	{
		ResourceLoader.clearScreen(g);
		//zone of background image
		g.drawImage(bgImage,centerX ,centerY ,Graphics.HCENTER|Graphics.VCENTER);
		//draw animation frames
		drawLogoFrames(g);		
	}
	//draws frames of animation
	private void drawLogoFrames(Graphics g)
	{
		int y = layoutRect.centerY();		
		// 3 is HCENTER|VCENTER, so each image is centred on its point.
		int anchor = 3;
		int [] add={0,0,0};			
		for(int index=0;index<3;index++)
		{
			// Centre of the slot's third of the logo area, e.g. x 26 and width 156 give 52, 104
			// and 156.
			int x=layoutRect.x+layoutRect.w/6+index*(layoutRect.w/3);
			//could have unused image zone
			if(frames[frameIndex][index*2]!=-1) //-1 for unused image,5 for a frame with a marker
			{
				// Even columns hold the image index, odd columns the y offset added to the area
				// centre. -1 leaves the slot empty.
				if (frames[frameIndex][index*2]==5)
				{						
					// For image 5 the second column is a marker compared by value, not an offset.
					// yOffsets[0] draws okImage, [1] the logo5 image, [2] backImage and [3]
					// nothing. The four yOffsets values must stay distinct.
					if(frames[frameIndex][index*2+1] == yOffsets[0])				
						g.drawImage(okImage,x+add[index],y,anchor);						
				    else if(frames[frameIndex][index*2+1] == yOffsets[1])						
						g.drawImage(logoFrameImages[frames[frameIndex][index*2]],x,y,anchor);					 
					else if(frames[frameIndex][index*2+1] == yOffsets[2])				
						g.drawImage(backImage,x+add[index],y,anchor);																		
				}
				else					
				g.drawImage(logoFrameImages[frames[frameIndex][index*2]],x,frames[frameIndex][index*2+1]+y,anchor);
			}	
		}
	}
	
	public boolean isFinished()
	{
		if(state==4) return true;
		else return false;
	}
		
}
